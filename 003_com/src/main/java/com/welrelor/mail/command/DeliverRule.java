/*
 * Leaves the selected mailbox: runs the mailbox's session check when it is selectable, hands the
 * mailbox back to the session listener under the user name, clears the selection and replies OK.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapResult;
import com.welrelor.mail.imap.ImapSession;
import com.welrelor.mail.imap.Mailbox;

import java.util.List;

class DeliverRule extends StateRule { 
	@Override
	protected boolean apply(CommandContext context, ImapSession session, List list) throws Exception {
		if (session.getSelectedMailbox().isSelectable()) {
			session.getSelectedMailbox().checkSession(session);
		}
		session.getListener().putFolder(session.getUserName(), session.getSelectedMailbox());
		// Moving to NO means StateRule subclasses, this one included, stop accepting, while
		// ReplyRule subclasses still accept.
		session.setState(ImapResult.NO);
		session.setSelectedMailbox((Mailbox) null);
		session.sendOk(this);
		return true;
	}

	@Override
	public boolean isRepeatable() {
		return false;
	}
}
