/*
 * Declares a start and stop pair for components that have a running phase.
 */
package com.welrelor.util;

public interface Lifecycle {
	void start();
	void stop();
};
