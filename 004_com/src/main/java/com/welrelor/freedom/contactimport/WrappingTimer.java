/*
 * Timer whose six scheduling overloads each wrap the task in a LoggingTimerTask before delegating,
 * so every scheduled run gets logging and error recovery. The daemon flag passes straight to
 * Timer.
 */
package com.welrelor.freedom.contactimport;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class WrappingTimer extends Timer {
    public WrappingTimer(boolean isDaemon) {
        super(isDaemon);
    }

    public void schedule(TimerTask task, Date when, long period) {
        // Each call makes a new wrapper, so scheduling the same task twice does not trip Timer's
        // check for a task that is already scheduled.
        super.schedule(new LoggingTimerTask(task), when, period);
    }

    public void schedule(TimerTask task, Date when) {
        super.schedule(new LoggingTimerTask(task), when);
    }

    public void schedule(TimerTask task, long delay) {
        super.schedule(new LoggingTimerTask(task), delay);
    }

    public void schedule(TimerTask task, long delay, long period) {
        super.schedule(new LoggingTimerTask(task), delay, period);
    }

    public void scheduleAtFixedRate(TimerTask task, Date when, long period) {
        super.scheduleAtFixedRate(new LoggingTimerTask(task), when, period);
    }

    public void scheduleAtFixedRate(TimerTask task, long delay, long period) {
        super.scheduleAtFixedRate(new LoggingTimerTask(task), delay, period);
    }
}
