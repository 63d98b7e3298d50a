package com.welrelor.freedom.common;

/**
 * Interface for classes that need to be notified when a new job is waiting for the processor to deal with it.
 */
public interface JobListener
{
    public void jobAvailable();
}
