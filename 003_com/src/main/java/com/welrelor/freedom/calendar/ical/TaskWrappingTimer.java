/*
 * A java.util.Timer whose scheduling overrides each wrap the given task in a new SafeTimerTask,
 * then pass it with unchanged timing arguments to the matching Timer method.
 */
package com.welrelor.freedom.calendar.ical;

public class TaskWrappingTimer extends java.util.Timer {
	
	/**
	 * Timer runs tasks on its own thread; a true isDaemon keeps that thread from holding the JVM
	 * open.
	 */
	public TaskWrappingTimer(boolean isDaemon) {
		super(isDaemon);
	}
	
	@Override
	public void schedule(java.util.TimerTask t, java.util.Date first, long period) {
		super.schedule(new SafeTimerTask(t), first, period);
	}
	
	@Override
	public void schedule(java.util.TimerTask t, java.util.Date first) {
		super.schedule(new SafeTimerTask(t), first);
	}
	
	@Override
	public void schedule(java.util.TimerTask t, long delay) {
		super.schedule(new SafeTimerTask(t), delay);
	}
	
	/**
	 * Both values are milliseconds; each period counts from the previous run's actual start.
	 */
	@Override
	public void schedule(java.util.TimerTask t, long firstDelay, long subsequentDelay) {
		super.schedule(new SafeTimerTask(t), firstDelay, subsequentDelay);
	}
	
	@Override
	public void scheduleAtFixedRate(java.util.TimerTask t, java.util.Date first, long period) {
		super.scheduleAtFixedRate(new SafeTimerTask(t), first, period);
	}
	
	/**
	 * Fixed-rate runs are timed from the first start, so late runs may fire back-to-back to catch
	 * up.
	 */
	@Override
	public void scheduleAtFixedRate(java.util.TimerTask t, long firstDelay, long subsequentDelay) {
		super.scheduleAtFixedRate(new SafeTimerTask(t), firstDelay, subsequentDelay);
	}
}
