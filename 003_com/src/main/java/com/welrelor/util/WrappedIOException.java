/*
 * An IOException that stands in for another throwable: message, string form and all stack-trace
 * printing are forwarded to the wrapped one, so it prints as that throwable.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

public class WrappedIOException extends IOException implements
		ErrorSource {

	/**
	 * Kept in a private field and not passed to the superclass, so getThrowable is how callers
	 * reach it; a null here makes the forwarding methods throw NullPointerException.
	 */
	private Throwable cause;

	public WrappedIOException(Throwable x) {
		this.cause = x;
	}

	@Override
	public String getMessage() {
		return cause.getMessage();
	}

	@Override
	public String getLocalizedMessage() {
		return cause.getLocalizedMessage();
	}

	@Override
	public String toString() {
		return cause.toString();
	}

	@Override
	public void printStackTrace() {
		cause.printStackTrace();
	}

	@Override
	public void printStackTrace(PrintStream s) {
		cause.printStackTrace(s);
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		cause.printStackTrace(s);
	}

	public Throwable getThrowable() {
		return cause;
	}
}
