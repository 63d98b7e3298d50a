/*
 * Extends ServiceLifecycle with a start method that may throw any Exception.
 */
package com.welrelor.freedom.cache;

public interface Startable extends ServiceLifecycle
{
    public void start() throws Exception;
}
