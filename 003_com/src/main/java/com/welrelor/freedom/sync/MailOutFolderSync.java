/*
 * Outgoing mail folder built on MailFolder. iterateEntries walks only its children of type 14, and
 * newFolderDatum wraps the folder name in a MailOutFolderDatum.
 */
package com.welrelor.freedom.sync;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MailOutFolderDatum;

import java.util.Iterator;

public class MailOutFolderSync extends MailFolder {

	public MailOutFolderSync() {
	}

	public MailOutFolderSync(MailFolderDatum folder, UserAccount context) throws Exception {
		super(folder, context);
	}
	private MailFolderDatum newFolderDatum() {
		return new MailOutFolderDatum(getName());
	}
	public Iterator iterateEntries() throws Exception {
		return iterateChildrenOfType(14);
	}
	@Override
	protected int schemaVersion() {
		return 14;
	}
}
