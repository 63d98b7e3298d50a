package com.welrelor.freedom.context;

import javax.naming.NamingException;

/**
 * A NamingException that carries the exception that made a naming operation of the file
 * context fail, and whether the failure is worth reporting (a client that went away is not).
 */
public class FreedomNamingException extends NamingException {
	private final boolean reportable;

	public FreedomNamingException(String message, Throwable cause, boolean reportable) {
		super(message);
		setRootCause(cause);
		this.reportable = reportable;
	}

	public FreedomNamingException(String message, Throwable cause) {
		this(message, cause, true);
	}

	public FreedomNamingException(Throwable cause) {
		this(cause.getMessage(), cause, true);
	}

	public boolean isReportable() {
		return reportable;
	}
}
