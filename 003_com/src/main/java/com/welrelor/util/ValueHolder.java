package com.welrelor.util;

/**
 * Esta clase mantiene un valor, y permite que otro thread lo espere cuando 
 * tiene el valor inicial.
 */
public class ValueHolder {

	private Object value;
	private Object initialValue;

	public ValueHolder() {}

	public ValueHolder(Object initialValue) {
		this.initialValue = initialValue;
	}

	public synchronized void set(Object value) {
		this.value = value;
		notifyAll();
	}

	public synchronized void reset() {
		value = initialValue;
	}

	public synchronized Object awaitValue(long timeout) {
		if (value != initialValue) {
			return value;
		}
		try {
			wait(timeout);
		} catch (InterruptedException e) {
			return initialValue;
		}
		return value;
	}
	
	// Si no hay valor, espera hasta que tenga uno.
	public Object get() {
		return awaitValue(0);
	}
}
