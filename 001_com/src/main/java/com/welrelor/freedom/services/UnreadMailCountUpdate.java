/*
 * Counts the mail records under one parent datum whose read flag equals a given value, bound as
 * the statement's first and second parameters.
 */
package com.welrelor.freedom.services;

public class UnreadMailCountUpdate extends com.welrelor.freedom.store.SqlUpdateBase {

    protected String createStatement() {
        return "SELECT COUNT(*) FROM MAILDATUM AS MD INNER JOIN DATUM AS D ON MD.ID=D.ID WHERE D.IDparent=? AND MD.fread=?";
    }

    private UnreadMailCountUpdate(MailService mailservice) {
    }

    public UnreadMailCountUpdate() {
    }

    UnreadMailCountUpdate(MailService mailservice, MailServer server) {
        this(mailservice);
    }
}
