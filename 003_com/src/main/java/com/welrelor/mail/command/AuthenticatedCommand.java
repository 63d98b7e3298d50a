/*
 * Base for commands that accept only a result identical to ImapResult.OK.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.ImapResult;

abstract class AuthenticatedCommand extends ListRule {
	@Override
	public boolean accepts(ImapResult r) { return r == ImapResult.OK; }
}
