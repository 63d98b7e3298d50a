/*
 * Carries another throwable as an unchecked exception and forwards message, text and stack traces
 * to it, so it prints as the wrapped one.
 */
package com.welrelor.util;

import java.io.PrintStream;
import java.io.PrintWriter;

public class WrapperRuntimeException extends RuntimeException implements WrapperException {
    private Throwable internal;

    public WrapperRuntimeException(Throwable internal) {
	this.internal = internal;
    }

    public String getMessage() {
	return internal.getMessage();
    }

    public String getLocalizedMessage() {
	return internal.getLocalizedMessage();
    }

    /**
     * Gives the wrapped exception's text, not this class's name.
     */
    public String toString() {
	return internal.toString();
    }

    public void printStackTrace() {
	internal.printStackTrace();
    }

    public void printStackTrace(PrintStream s) {
	internal.printStackTrace(s);
    }

    public void printStackTrace(PrintWriter s) {
	internal.printStackTrace(s);
    }

    public Throwable getInternalException() {
	return internal;
    }

}
