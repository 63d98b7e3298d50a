/*
 * Checked exception that keeps a wrapped cause and hands it back through getThrowable.
 */
package com.welrelor.util;

public class ChainedException extends java.lang.Exception implements ThrowableHolder
{
    Throwable wrapped;

    public java.lang.Throwable getThrowable()
    {
        return wrapped;
    }
    public ChainedException(String msg_,Throwable ex_)
    {
        // The message is the given text, the cause's class name and the cause's message, separated
        // by "::" line breaks. ex_ must be non-null.
        super(msg_ + "::\n" + ex_.getClass().getName() + "::\n" + ex_.getMessage());
        wrapped = ex_;
    }
}
