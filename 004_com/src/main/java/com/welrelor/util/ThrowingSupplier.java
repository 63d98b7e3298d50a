package com.welrelor.util;

/**
 * A supplier which may throw an exception when called.
 */
public interface ThrowingSupplier
{
   public Object get() throws Exception;
}
