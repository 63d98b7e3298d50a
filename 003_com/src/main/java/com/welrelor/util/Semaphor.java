package com.welrelor.util;

/**
 * Esta clase implementa un semaforo donde un thread espera hasta que otro
 * setea su verde.
 */
public class Semaphor {
	private boolean green;

	public Semaphor() {
		this(false);
	}

	public Semaphor(boolean green) {
		this.green = green;
	}

	public synchronized void setGreen() {
		green = true;
		notifyAll();
	}

	public synchronized void setRed() {
		green = false;
	}

	public synchronized boolean waitGreen(long waitMillis) {
		if (green) {
			return true;
		}

		try {
			wait(waitMillis);
		} catch (InterruptedException e) {
			return false;
		}

		return green;
	}

	public boolean waitGreen() {
		return waitGreen(0L);
	}
	
	public boolean isGreen() {
		return green;
	}
}
