/*
 * A MailDaemon named POP3Parser that uses the Mail.ExternalPOP3 settings and builds a
 * DecodingPoolManager2 receiver sized by the inherited thread count; a second construction throws.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.account.DecodingPoolManager2;
import com.welrelor.mail.WorkerPool;

/**
 * Single-instance POP3 parser daemon.
 */
public class ExternalPop3Parser extends MailDaemon {

	WorkerPool createReceiver() {
		return new DecodingPoolManager2(super.threadCount, getMailContext());
	}

	private static ExternalPop3Parser instance;

	public ExternalPop3Parser() {
		super("POP3Parser", "Mail.ExternalPOP3");

		if (instance != null) {
			throw new RuntimeException("Should not run more than one instance");
		} else {
			instance = this;
		}
	}

	public static ExternalPop3Parser getInstance() {
		return instance;
	}

}
