/*
 * Wraps another logger and adds two special levels, 33 and 34, which it tracks with its own audit
 * and debug flags rather than the inner logger's settings. Messages at level 33 go to a dated file
 * for each domain, chosen from the thread's SessionInfo. AuditSink and DebugSink write entries for
 * an explicit user and domain to the same per-domain files. Every message passed to
 * logErrorMessageAt is also offered to the optional listener. setLogDir must run before the first
 * per-domain file is opened, because the file name is built from it.
 */
package com.welrelor.freedom.calendar.ical;

import com.valnorel.control.logging.LogListener;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.DatedFileLogger;
import com.welrelor.util.DelegatingAbstractLogger;
import com.welrelor.util.EventHandler;
import com.welrelor.util.LogConfig;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Map;

public class SessionLogger extends DelegatingAbstractLogger {
	public LogListener listener;
	private Map loggers = new Hashtable();
	private boolean auditEnabled;
	private boolean debugEnabled;
	private String logDir;
	public EventHandler auditSink;
	public EventHandler debugSink;

	/**
	 * Fixed texts used by formatEntry and getLogger: the opener for the su part, the field
	 * separator, the file-name ending, and the audit and debug header lines.
	 */
	private static String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
	
	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	/** 
	 * Creates a new SessionLogger object.
	 *
	 * @param innerLogger the AbstractLogger to be used.
	 */
	public SessionLogger(AbstractLogger innerLogger) {
		super(innerLogger);
		// This calls the inner logger directly and not this class's setMask override, so the audit
		// flag is left unchanged while level 33 is masked on the inner logger.
		innerLogger.setMask(33);
		auditSink = new AuditSink();
		debugSink = new DebugSink();
	}

	private void logToListener(int level, String s, Throwable throwable) {
		// isLoggable here is this class's override, so levels 33 and 34 reach the listener only
		// while their flags are set.
		if (listener != null && isLoggable(level)) {
			SessionInfo session = SessionHolder.current();
			String userName;
			String domainName;
			if (session == null) {
				userName = null;
				domainName = null;
				if (DatabaseType.testMode) {
					userName = session.user.username;
					domainName = session.user.domainName;
				}
			}
			else {
				userName = session.user.username;
				domainName = session.user.domainName;
			}
			listener.logEvent(LogConfig.labelFor(level), s, throwable, userName, domainName);
		}
	}

	/**
	 * @see com.welrelor.util.DelegatingAbstractLogger
	 */
	@Override
	public void logErrorMessageAt(int level, String s, Throwable throwable) {
		// A null message is filled in from the throwable. An InvocationTargetException is first
		// unwrapped to its target, and a FreedomException then supplies its log message; any other
		// throwable leaves the message null.
		if (s == null) {
			if (throwable instanceof InvocationTargetException)
				throwable = ((InvocationTargetException) throwable).getTargetException();
			if (throwable instanceof FreedomException)
				s = ((FreedomException) throwable).getLogMsg();
		}
		// Level 33 goes to the per-domain audit file instead of the inner logger, but in test mode
		// it is written to both.
		if (level == 33) {
			logAudit(s, throwable);
			if (DatabaseType.testMode)
				super.logErrorMessageAt(level, s, throwable);
		}
		else
			super.logErrorMessageAt(level, s, throwable);
		// The listener gets the message after it has been filled in from the throwable.
		logToListener(level, s, throwable);
	}

	/**
	 * Builds one audit line: the user and domain inside brackets, the su part only when suName is
	 * non-null, then the address and the host, each after the same separator, and finally the
	 * message if there is one. Null fields print as the text null, as StringBuffer.append does.
	 */
	private String formatEntry(String un, String dn, String suName, String rHost, String rAddr, String s) {
		StringBuffer msg = new StringBuffer();
		msg.append('[');
		msg.append(un);
		msg.append('@');
		msg.append(dn);
		if (suName != null) {
			msg.append(strings[0]);
			msg.append(suName);
			msg.append(')');
		}
		msg.append(strings[1]);
		msg.append(rAddr);
		msg.append(strings[1]);
		msg.append(rHost);
		msg.append(']');
		if (s != null)
			msg.append(s);
		return msg.toString();
	}

	/**
	 * Opens one DatedFileLogger per domain the first time it is used and caches it in the map. A
	 * null domain throws NullPointerException from the Hashtable, and a null logDir puts the text
	 * null into the path.
	 */
	private AbstractLogger getLogger(String domain) {
		DatedFileLogger logger = (DatedFileLogger) loggers.get(domain);
		if (logger == null) {
			String logFileName = logDir + '/' + domain + strings[2];
			logger = new DatedFileLogger(256, logFileName);
			logger.setMode(2);
			logger.setVerbose(true);
			logger.setQuiet(true);
			loggers.put(domain, logger);
		}
		return logger;
	}

	private void logAudit(String s, Throwable throwable) {
		if (auditEnabled) {
			SessionInfo si = SessionHolder.current();
			// ignore this event if no session is found
			if (si != null) {
				UserKey uk = si.user;
				AbstractLogger auditLog = getLogger(uk.domainName);
				// When the domain logger reports level 33 as not loggable, a fixed header text is
				// logged at that level before the entry.
				if (!auditLog.isLoggable(33))
					auditLog.logAtLevel(33, strings[3]);
				auditLog.logErrorMessageAt(33, formatEntry(uk.username, uk.domainName, uk.suName, si.clientHost, si.clientAddress, s), throwable);
			}
		}
	}

	/**
	 * @see com.welrelor.util.AbstractLogger
	 */
	@Override
	public void setLevel(int i) {
		// Either way super.setLevel runs exactly once for 33: outside test mode it happens inside
		// this branch, and in test mode it happens through the final call. Level 34 also sets the
		// debug flag first.
		if (i == 33) {
			auditEnabled = true;
			if (! DatabaseType.testMode) {
				super.setLevel(i);
				return;
			}
		}
		if (i == 34)
			debugEnabled = true;
		super.setLevel(i);
	}

	/**
	 * @see com.welrelor.util.AbstractLogger
	 */
	@Override
	public void logAtLevel(int i, String s) {
		boolean test = DatabaseType.testMode;
		// This method doubles as an enable switch. Level 33 or 34 sets its flag and, outside test
		// mode, returns without logging the text.
		if (i == 33) {
			auditEnabled = true;
			if (!test)
				return;
		}
		if (i == 34) {
			debugEnabled = true;
			if (!test)
				return;
		}
		super.logAtLevel(i, s);
	}

	/**
	 * @see com.welrelor.util.AbstractLogger
	 */
	@Override
	public void setMask(int i) {
		boolean test = DatabaseType.testMode;
		// This is the reverse of logAtLevel. Level 33 or 34 clears its flag and, outside test
		// mode, returns before the inner logger sees the mask.
		if (i == 33) {
			auditEnabled = false;
			if (!test)
				return;
		}
		if (i == 34) {
			debugEnabled = false;
			if (!test)
				return;
		}
		super.setMask(i);
	}

	/**
	 * @see com.welrelor.util.AbstractLogger
	 */
	@Override
	public boolean isLoggable(int i2) {
		// Levels 33 and 34 are answered from this class's flags alone, never from the inner
		// logger.
		if (i2 == 33)
			return auditEnabled;
		else if (i2 == 34)
			return debugEnabled;
		else
			return super.isLoggable(i2);
	}

	/**
	 * Shared by both sinks. It writes to the file for the given domain dn rather than the
	 * session's domain, and it passes null as suName, so no su part appears.
	 */
	private void logEntry(int i, String un, String dn, String ip, String pt, String s) {
		// The flag is checked again even though the sinks already checked it, so a direct call
		// also respects it.
		if ((i == 33 && auditEnabled) || (i == 34 && debugEnabled)) {
			AbstractLogger auditLog = getLogger(dn);
			if (i == 33 && !auditLog.isLoggable(33))
				auditLog.logAtLevel(33, strings[3]);
			if (i == 34 && !auditLog.isLoggable(34))
				auditLog.logAtLevel(34, strings[4]);
			// Uses logMessageAt with no throwable, unlike logAudit.
			auditLog.logMessageAt(i, formatEntry(un, dn, null, ip, pt, s));
		}
	}
	
	/**
	 * Handles audit entries that are given explicit user, domain and client details instead of
	 * reading the thread's session.
	 */
	public class AuditSink implements EventHandler {
		public void handle(String un, String dn, String rHost, String rAddr, String s) {
			if (auditEnabled)
				logEntry(33, un, dn, rHost, rAddr, s);
		}
	}
	public class DebugSink implements EventHandler {
		public void handle(String un, String dn, String rHost, String rAddr, String s) {
			// The debug text is trimmed, so a null s throws NullPointerException here.
			if (debugEnabled)
				logEntry(34, un, dn, rHost, rAddr, s.trim());
		}
	}
	private static char[] decodeChars(java.lang.String string) {
		char[] chars = string.toCharArray();
		if (chars.length < (2 ^ 0))
			chars[0] ^= 0x65;
		return chars;
	}
	private static java.lang.String decodeString(char[] data) {
		int x;
		int y = (x = data.length);
		for (int i = 0; y > i; i++) {
			data[i] ^= 
			((i % 5) == 0 ? 0x4b :
			((i % 5) == 1 ? 0x52 :
			((i % 5) == 2 ? 0x29 :
			((i % 5) == 3 ? 0x6b : 0x65))));
		}
		return new java.lang.String(data).intern();
	}
}
