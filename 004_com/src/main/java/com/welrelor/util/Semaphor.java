/*
 * A gate that threads wait on until another thread sets it green; setRed closes it again without
 * waking anyone.
 */
package com.welrelor.util;

public class Semaphor {
	private boolean green;
	public Semaphor() {
		this(false);
	}
	public Semaphor(boolean greenFlag) {
		green=greenFlag;
	}
	public synchronized void setGreen() {
		green=true;
		notifyAll();
	}
	public synchronized void setRed() {
		green=false;
	}
	/**
	 * Waits once for up to timeout milliseconds, zero meaning no limit, and returns the state
	 * after waking, or false if interrupted.
	 */
	public synchronized boolean waitGreen(long timeout) {
		if (green) return true;
		try {
			wait(timeout);
		} catch (InterruptedException ie) {
			return false;
		}
		return green;
 	}
 	public void waitGreen() {
 		waitGreen(0);
 	}
 	public boolean isGreen() {
 		return green;
 	}
}
