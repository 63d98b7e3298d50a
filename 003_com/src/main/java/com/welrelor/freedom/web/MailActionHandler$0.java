/*
 * orders Datum objects by ascending id, comparing with > and < so no subtraction can overflow; the
 * enclosing handler is kept in this$1
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.Datum;

import java.util.Comparator;

 class MailActionHandler$0 implements Comparator
 {
    final MailServlet.MailActionHandler this$1;

    MailActionHandler$0(MailServlet.MailActionHandler x0) {
        this.this$1 = x0;
    }

    public int compare(Object a, Object b) {
        Datum da = (Datum) a;
        Datum db = (Datum) b;
        if (da.getId() > db.getId())
             return 1;
        if (da.getId() < db.getId())
             return -1;
        return 0;
    }
 }
