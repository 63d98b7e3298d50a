package com.welrelor.util;

/**
 * Like a Runnable, but throws an exception.
 */
public interface ThrowingRunnable
{
   public void run() throws Exception;
}
