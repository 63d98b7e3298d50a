/*
 * Base for list-parsed rules that accept a session only in the BAD state.
 */
package com.welrelor.mail.command;

import com.welrelor.mail.imap.ImapResult;

abstract class StateRule extends ListRule {
	@Override
	public boolean accepts(ImapResult result) {
		return result == ImapResult.BAD;
	}
}
