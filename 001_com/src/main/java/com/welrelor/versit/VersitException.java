package com.welrelor.versit;

/**
Standard Exception thrown during parsing and generation of Versit objects.
 */
public class VersitException extends Exception {
	/**
	 * Carries only a message; decoder errors are passed on as their message text.
	 */
	public VersitException(String msg) {
		super(msg);
	}
}
