/*
 * Supplies a stored user id and password to JAAS login modules. handle fills each NameCallback
 * with the id and each PasswordCallback with the password, and it rejects any other callback type
 * with UnsupportedCallbackException. setUserId and setPassword must be called before the handler
 * is given to a LoginContext.
 */
package com.valnorel.control.authentication.impl;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class KerberosCallBackHandler implements CallbackHandler {

	private String CASUserId;

	/**
	 * Held as a char array because PasswordCallback.setPassword takes char[].
	 */
	private char[] CASPassword;

	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
		// Read once per call. When it is non-zero, a name or password callback is filled and then
		// rejected with UnsupportedCallbackException.
		int sharedFlag = ActiveDirectoryAuthenticationProvider.sharedFlag;
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof NameCallback) {
				NameCallback nc = (NameCallback) callbacks[i];
				nc.setName(CASUserId);
				if (sharedFlag != 0)
					throw new UnsupportedCallbackException(callbacks[i]);
			} else if (callbacks[i] instanceof PasswordCallback) {
				PasswordCallback pc = (PasswordCallback) callbacks[i];
				pc.setPassword(CASPassword);
				if (sharedFlag != 0)
					throw new UnsupportedCallbackException(callbacks[i]);
			} else {
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
	}

	public void setUserId(String userId) {
		CASUserId = userId;
	}

	public void setPassword(String password) {

		// Copies the characters into a new array; a null password throws NullPointerException
		// here.
		CASPassword = new char[password.length()];
		password.getChars(0, CASPassword.length, CASPassword, 0);
	}

}
