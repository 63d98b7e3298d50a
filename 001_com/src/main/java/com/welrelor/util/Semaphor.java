/*
 * A boolean gate that threads can wait on. setGreen wakes every waiter, and setRed closes the gate
 * again without waking anyone.
 */
package com.welrelor.util;

public class Semaphor
{
    private boolean green;
    
    public boolean isGreen()
    {
        return green;
    }
    public void waitGreen()
    {
        waitGreen(0L);
    }
    public synchronized boolean waitGreen(long timeout_)
    {
        if(green)return true;
        // A timeout of 0 waits until notified. After one wake-up this returns the current state,
        // which may still be red after a timeout. An interrupt returns false.
        try { wait(timeout_); } catch(java.lang.InterruptedException ie) { return false; }
        return green;
    }
    public synchronized void setRed()
    {
        green = false;
    }
    public synchronized void setGreen()
    {
        green = true;
        notifyAll();
    }
    public Semaphor(boolean green_)
    {
        green = green_;
    }
    public Semaphor()
    {
        this(false);
    }
}
