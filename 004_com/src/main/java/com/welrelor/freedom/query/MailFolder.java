/*
 * A LocalMailFolder variant that changes only the type code, to 13; both constructors pass
 * straight through to the superclass.
 */
package com.welrelor.freedom.query;

import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.user.UserAccount;

public class MailFolder extends LocalMailFolder {
    public MailFolder() {
    }

    public MailFolder(MailFolderDatum df, UserAccount ac) throws Exception {
        super(df, ac);
    }

    @Override
    protected int getTypeCode() {
        return 13;
    }
}
