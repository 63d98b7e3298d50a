/*
 * Lets one thread publish a value and others wait for it. A value counts as changed only when it
 * is a different reference from the initial one, which reset restores.
 */
package com.welrelor.util;

public class BlockingValue {
	private Object value;
	private Object initial;
	public BlockingValue() {
	}
	public BlockingValue(Object _initial) {
		initial=_initial;
	}
	public synchronized void setValue(Object _value) {
		value=_value;
		notifyAll();
	}
	public synchronized void reset() {
		value=initial;
	}
	public synchronized Object awaitChange(long timeout) {
		// A timeout of zero waits without limit, and an interrupt returns the initial value.
		if (value!=initial) return value;
		try {
			wait(timeout);
		} catch (InterruptedException ie) {
			return initial;
		}
		return value;
	}
	// Waits as long as necessary.
	public Object getValue() {
		return awaitChange(0);
	}
}
