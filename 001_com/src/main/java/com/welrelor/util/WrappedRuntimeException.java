package com.welrelor.util;

/**
 * An unchecked exception that carries another throwable and passes its message, string form and
 * stack-trace printing to it. A checked cause can therefore cross methods that declare no
 * exceptions.
 */
public class WrappedRuntimeException extends RuntimeException implements ThrowableHolder
{
    private Throwable wrapped; 
    public java.lang.Throwable getThrowable()
    {
        return wrapped;
    }
    public void printStackTrace(java.io.PrintWriter s)
    {
        wrapped.printStackTrace(s);
    }
    public void printStackTrace(java.io.PrintStream s)
    {
        wrapped.printStackTrace(s);
    }
    public void printStackTrace()
    {
        wrapped.printStackTrace();
    }
    public String toString() { return wrapped.toString(); }
    public java.lang.String getLocalizedMessage() { return wrapped.getLocalizedMessage(); }
    public java.lang.String getMessage() { return wrapped.getMessage(); }
    
    public WrappedRuntimeException(java.lang.Throwable wrapped_)
    {
        // super() leaves this exception's own message empty. wrapped_ must be non-null, since
        // every delegating method dereferences it.
        super();
        wrapped = wrapped_;
    }
}
