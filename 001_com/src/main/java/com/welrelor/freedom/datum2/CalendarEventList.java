package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;

/**
 * A mail folder of the kind that receives mail: the inbox, "deleted", "spam" and the user's own
 * folders (DATUM type 13). Its subfolders are of the same kind.
 */
public class CalendarEventList extends MailFolder {
    public CalendarEventList(com.welrelor.freedom.model.MailFolder node, UserAccount session)
        throws Exception {
        super(node, session);
    }

    public CalendarEventList() {
        super();
    }

    protected int getType() {
        return 13;
    }
}
