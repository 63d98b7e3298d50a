/*
 * Replies OK when the command context's mailbox is locked and BAD otherwise, without changing
 * session state.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.ImapSession;

import java.util.List;

class ForwardRule extends StateRule {
	@Override
	protected boolean apply(CommandContext context, ImapSession session, List list) throws Exception {
		context.getTokenCount();
		if (context.getMailbox().isLocked()) {
			session.sendOk(this);
			if (!FetchCommand2.DISABLED)
				return true;
		}
		session.sendBad(this);
		return true;
	}
}
