package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.MailingListACLDatum;

/**
* A JSP bean wrapper around the ACL of a mailing list
*/
public class MailingListACLBean extends ACLBean {

    public void setSourceBean(MailingListACLDatum acl) throws Exception {
        super.setSourceBean(acl);
    }
}
