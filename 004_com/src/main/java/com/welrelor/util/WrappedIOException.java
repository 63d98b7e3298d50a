/*
 * An IOException that carries another Throwable. Every message, string form and stack-trace method
 * delegates to the wrapped object, so the exception reports the wrapped failure rather than its
 * own. getThrowable returns the wrapped object itself.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This class wraps a throwable object in an IOException.
 */

public class WrappedIOException extends IOException implements ErrorSource
{
    /**
     * Neither passed to the IOException superclass as its cause nor as its message; it is
     * reachable only through these overrides and getThrowable.
     */
    private Throwable wrappedObject = null;

    public WrappedIOException( Throwable object )
    {
        // A null argument is accepted here, but later calls to getMessage, toString or
        // printStackTrace then throw NullPointerException.
        this.wrappedObject = object;
    }

    public String getMessage()
    {
        return wrappedObject.getMessage();
    }

    public String getLocalizedMessage()
    {
        return wrappedObject.getLocalizedMessage();
    }

    public String toString()
    {
        return wrappedObject.toString();
    }

    public void printStackTrace()
    {
        wrappedObject.printStackTrace();
    }

    public void printStackTrace( PrintStream printStream)
    {
        wrappedObject.printStackTrace( printStream );
    }

    public void printStackTrace( PrintWriter printWriter)
    {
        wrappedObject.printStackTrace( printWriter );
    }

    public Throwable getThrowable()
    {
        return wrappedObject;
    }
}
