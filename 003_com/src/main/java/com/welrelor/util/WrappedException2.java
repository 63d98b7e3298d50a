/*
 * Wraps any Throwable in an unchecked exception that forwards its message, string form and stack
 * trace printing to the wrapped one, so output shows the wrapped throwable's details, not the
 * wrapper's.
 */
package com.welrelor.util;

import java.io.PrintStream;
import java.io.PrintWriter;

public class WrappedException2 extends RuntimeException implements ErrorSource {

    /**
     * No cause is passed to the superclass, so getCause returns null; getThrowable is the only way
     * to reach the wrapped throwable.
     */
    public WrappedException2(Throwable ee) {
      wrapped = ee;
    }

    public String getMessage() {
	return wrapped.getMessage();
    }

    public String getLocalizedMessage() {
	return wrapped.getLocalizedMessage();
    }

    public String toString() {
	return wrapped.toString();
    }

    public void printStackTrace() {
	wrapped.printStackTrace();
    }

    public void printStackTrace(PrintStream stream) {
	wrapped.printStackTrace(stream);
    }

    public void printStackTrace(PrintWriter writer) {
	wrapped.printStackTrace(writer);
    }

    public Throwable getThrowable() {
      return wrapped;
    }

    private Throwable wrapped;
}
