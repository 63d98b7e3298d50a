/*
 * Callback that receives two objects at once and returns nothing.
 */
package com.welrelor.oldutil;

public interface PairCallback {
	public void invoke(Object first, Object second);
}
