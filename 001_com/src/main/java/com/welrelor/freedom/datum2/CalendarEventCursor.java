package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;

/**
 * A mail folder of the kind that holds the user's own outgoing mail: "drafts" and "sent" (DATUM
 * type 14). Its subfolders are of the same kind.
 */
public class CalendarEventCursor extends MailFolder {
    public CalendarEventCursor(com.welrelor.freedom.model.MailFolder node, UserAccount session)
        throws Exception {
        super(node, session);
    }

    public CalendarEventCursor() {
        super();
    }

    protected int getType() {
        return 14;
    }
}
