/*
 * Outgoing mail folder: a LocalMailFolder with type code 14, whose iterateOutgoingItems lists its
 * own children of type code 14.
 */
package com.welrelor.freedom.query;

import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MailOutFolderDatum;
import com.welrelor.freedom.user.UserAccount;

import java.util.Iterator;

public class MailOutFolder extends LocalMailFolder {
    public MailOutFolder() {
    }

    public MailOutFolder(MailFolderDatum df, UserAccount ac) throws Exception {
        super(df, ac);
    }

    private MailFolderDatum createOutFolderDatum() {
        // Builds a MailOutFolderDatum that carries only the folder name, with no id.
        return new MailOutFolderDatum(this.getName());
    }

    public Iterator iterateOutgoingItems() throws Exception {
        return this.getChildrenOfType(14);
    }

    @Override
    protected int getTypeCode() {
        return 14;
    }
}
