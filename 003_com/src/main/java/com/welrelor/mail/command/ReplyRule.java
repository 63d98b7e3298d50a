/*
 * Base for list-parsed rules that accept a session only in the NO or BAD state.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.ImapResult;

abstract class ReplyRule extends ListRule {
	@Override
	public boolean accepts(ImapResult result) {
		return result == ImapResult.NO || result == ImapResult.BAD;
	}
}
