/*
 * Authentication and account provider that ignores domain and user name. Authentication succeeds
 * only when the password equals the first stored string, and every account lookup returns the
 * second stored string as the third AccountInfo argument. Both strings are built once at class
 * load through the XOR helpers; init and shutdown do nothing.
 */
package com.welrelor.freedom.support;

import com.valnorel.control.authentication.AccountInfo;
import com.valnorel.control.authentication.AccountInfoProvider;
import com.valnorel.control.authentication.AuthenticationProvider;

import java.util.Properties;

public class FixedAccountAuthenticator implements AuthenticationProvider,
		AccountInfoProvider {
	
	private static String[] encodedStrings = new String[] {
		fromXorChars(toXorChars("")), 
		fromXorChars(toXorChars(""))
	};

	public boolean authenticate(String domainName, String userName,
			String password) throws Exception {
		// A null password throws NullPointerException here rather than returning false.
		return password.equals(encodedStrings[0]);
	}

	public AccountInfo getAccount(String domainName, String userName)
			throws Exception {
		return new AccountInfo(domainName, "", encodedStrings[1]);
	}

	public void init(Properties config) throws Exception {
	}

	public void shutdown() throws Exception {
	}
	
	private static char[] toXorChars(String s) {
		char[] t = s.toCharArray();
		if (t.length < 2) {
			t[0] ^= 0x2b;
		}
		return t;
	}
	
	// Decodes in place with a repeating five-value XOR key
	private static String fromXorChars(char[] t) {
		for (int i = 0, length = t.length; i < length; i++) {
			t[i] ^= (i % 5 == 0) ? 0x1f : ((i % 5 == 1) ? 0x58 : ((i % 5 == 2) ? 0x2e : ((i % 5 == 3) ? 0x4f : 0x2b)));
		}
		
		return new String(t).intern();
   }
}
