/*
 * Authenticates a user by a JAAS Kerberos login with the principal username@DOMAIN and the given
 * password. init copies two configured values into JVM system properties, and it must run before
 * authenticate. shutdown does nothing. main runs init with empty properties, one authenticate call
 * using fixed table strings, and shutdown.
 */
package com.valnorel.control.authentication.impl;

import com.valnorel.control.authentication.AuthenticationProvider;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TypedProperties;

import java.util.Properties;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/*
 * Authenticates users through a Kerberos login.
 */
public class KerberosAuthenticationProvider implements AuthenticationProvider {

	/**
	 * Filled once at class load by passing each literal through toScrambledChars and
	 * unscrambleToString; methods use entries by index.
	 */
	private static String[] lookupStrings = { unscrambleToString(toScrambledChars("")),
			unscrambleToString(toScrambledChars("")),
			unscrambleToString(toScrambledChars("")),
			unscrambleToString(toScrambledChars("")),
			unscrambleToString(toScrambledChars("")),
			unscrambleToString(toScrambledChars("")),
			unscrambleToString(toScrambledChars("")), unscrambleToString(toScrambledChars("")) };

	public void init(Properties config) throws Exception {

		// Wraps the raw properties so typed getters can read them.
		TypedProperties prop = new TypedProperties(config);

		System.getProperties().put(lookupStrings[3], prop.getString(lookupStrings[6]));

		System.getProperties().put(lookupStrings[4], prop.getString(lookupStrings[5]));

	}

	public void shutdown() throws Exception {
	}

	public boolean authenticate(String username, String domain, String password) throws Exception {

		// A null or blank password returns false without a login attempt.
		if (StringUtils.blankToNull(password) == null) {
			return false;
		}
		LoginContext ctx = null;

		String userPrincipal = username + '@' + domain.toUpperCase();
		try {
			KerberosCallBackHandler lcb = new KerberosCallBackHandler();
			lcb.setUserId(userPrincipal);
			lcb.setPassword(password);
			// The JAAS entry is found by the handler's class name.
			ctx = new LoginContext(KerberosCallBackHandler.class.getName(), lcb);
			ctx.login();
			return true;
		} catch (LoginException e) {
			// Only LoginException becomes a logged false. Other exceptions, including one from
			// building the principal with a null domain, reach the caller.
			AbstractLogger.getInstance().logMessageAt(0,
					lookupStrings[7] + e);
			return false;
		}

	}

	public static void main(String args[]) {
		try {
			KerberosAuthenticationProvider lg = new KerberosAuthenticationProvider();
			lg.init(new Properties());
			lg.authenticate(lookupStrings[2], lookupStrings[0], lookupStrings[1]);
			lg.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A one-character string has its character XORed with 0x16; longer strings pass through
	 * unchanged.
	 */
	private static char[] toScrambledChars(String str) {
		char[] crs = str.toCharArray();
		if (crs.length < 2)
			crs[0] ^= 0x16;
		return crs;
	}

	/**
	 * XORs each character in place with a key picked by index modulo 5 (64, 13, 118, 91, 22). For
	 * example, index 3 uses key 91. The result is interned.
	 */
	private static String unscrambleToString(char[] crs) {
		for (int i = 0; i < crs.length; i++) {
			int mod = i % 5;
			int xorChar = 22;
			switch (mod) {
			case 0:
				xorChar = 64;
				break;
			case 1:
				xorChar = 13;
				break;
			case 2:
				xorChar = 118;
				break;
			case 3:
				xorChar = 91;
				break;
			case 4:
				xorChar = 22;
				break;
			}
			crs[i] = (char) ((int) crs[i] ^ xorChar);
		}
		return new String(crs).intern();
	}
}
