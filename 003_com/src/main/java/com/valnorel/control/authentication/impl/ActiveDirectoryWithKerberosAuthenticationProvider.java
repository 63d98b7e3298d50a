/*
 * Authenticates users through a Kerberos login and looks up their account details while logged in
 * as a configured administrator account. init must run before the other methods: it calls the
 * parent's init, sets the authentication mechanisms field, and copies two configured values into
 * JVM-wide system properties. Both authenticate and getAccount log in through getLoginContext.
 * getAccount then runs the inherited directory lookup inside the administrator's Subject through
 * GetAccountAction.
 */
package com.valnorel.control.authentication.impl;

import com.valnorel.control.authentication.AccountInfo;
import com.valnorel.control.authentication.AccountInfoProvider;
import com.valnorel.control.authentication.AuthenticationProvider;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;
import com.welrelor.util.WrappedException2;

import java.security.PrivilegedAction;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

public class ActiveDirectoryWithKerberosAuthenticationProvider extends
		ActiveDirectoryAuthenticationProvider implements
		AuthenticationProvider, AccountInfoProvider {

	/**
	 * Runs the parent class's getAccount under whatever Subject Subject.doAs supplies. Any
	 * Throwable is returned instead of thrown, because run cannot throw checked exceptions;
	 * getAccount sorts the returned object by its type.
	 */
	private class GetAccountAction implements PrivilegedAction {

		String username;

		String domain;

		GetAccountAction(String username, String domain) {

			this.username = username;

			this.domain = domain;
		}

		public Object run() {
			try {
				return ActiveDirectoryWithKerberosAuthenticationProvider.super
						.getAccount(username, domain);
			} catch (Throwable t) {
				return t;
			}
		}
	}

	/**
	 * Built once at class load by passing each literal through toXorChars and then decodeString;
	 * methods pick entries by index.
	 */
	private static String[] lookupStrings = { decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};

	@Override
	public void init(Properties properties) throws Exception {

		super.init(properties);

		authenticationMechanisms = lookupStrings[9];

		// System properties are shared by the whole JVM, so these values apply to every later
		// login in the process, not only to this provider.
		System.getProperties().put(lookupStrings[8], prop.getString(lookupStrings[7]));

		System.getProperties().put(lookupStrings[5], prop.getString(lookupStrings[6]));

	}

	private LoginContext getLoginContext(String username, String domain,
			String password) throws Exception {

		// Kerberos login
		LoginContext ctx = null;

		String userPrincipal = username + '@' + domain.toUpperCase();

		KerberosCallBackHandler lcb = new KerberosCallBackHandler();

		lcb.setUserId(userPrincipal);

		lcb.setPassword(password);

		// The JAAS configuration entry is looked up by the handler's fully qualified class name,
		// so the login configuration needs an entry with that name.
		ctx = new LoginContext(KerberosCallBackHandler.class.getName(), lcb);

		ctx.login(); // ---- if it fails then throws the LoginException

		return ctx;
	}

	@Override
	public boolean authenticate(String username, String domain, String password)
			throws Exception {

		boolean authenticated = false;

		try {

			// A null or blank password gives false before any login is attempted.
			if (StringUtils.blankToNull(password) == null) {

				return false;

			}

			// The context is not kept; reaching the next line only means the login did not throw.
			getLoginContext(username, domain, password);

			authenticated = true;

		} catch (Throwable t) {

			// Any failure, including a rejected password, is logged and reported as false rather
			// than rethrown.
			AbstractLogger.getInstance().logErrorMessageAt(
					2, lookupStrings[0], t);
		}

		return authenticated;
	}

	@Override
	public AccountInfo getAccount(final String username, final String domain)
			throws Exception {

		String adminUser = prop.getStringChecked(lookupStrings[4], false);

		String password = prop.getStringChecked(lookupStrings[2],
				false);

		// The configured admin value is split on '@'. Element 0 is used as the login name and
		// element 1 as the domain, and both must be non-empty.
		String components[] = StringUtils.splitAtLastIndex(adminUser, '@');

		String upnSuffix = components[0];

		String domainName = components[1];

		if (StringUtils.nullToEmpty(upnSuffix).length() == 0
				|| StringUtils.nullToEmpty(domainName).length() == 0) {

			throw new Exception(lookupStrings[1] + adminUser);

		}

		Object rs = null;

		try {

			LoginContext ctx = getLoginContext(upnSuffix, domainName, password);

			// The inherited lookup runs inside the admin's Kerberos Subject. The action hands back
			// an AccountInfo, null, or the Throwable it caught.
			rs = Subject.doAs(ctx.getSubject(), new GetAccountAction(username,
					domain));

			if (rs == null) {

				return null;

			}

			if (rs instanceof AccountInfo) {

				return (AccountInfo) rs;
			}

			// These throws are caught by the surrounding catch, which logs and returns null. Only
			// the admin-account check above reaches the caller as an exception.
			if (rs instanceof Exception) {

				throw (Exception) rs;

			}

			throw new WrappedException2((Throwable) rs);

		} catch (Throwable t) {

			AbstractLogger.getInstance().logErrorMessageAt(
					2, lookupStrings[3], t);
		}

		return null;
	}

	/**
	 * A one-character string has its character XORed with 9; a longer string passes through
	 * unchanged as a char array.
	 */
	private static char[] toXorChars(String str) {
		char[] crs = str.toCharArray();
		if (crs.length < 2)
			crs[0] ^= 9;
		return crs;
	}

	/**
	 * XORs each character in place with a key chosen by its position modulo 5 (115, 86, 34, 6, 9).
	 * For example, index 7 gives 7 % 5 = 2 and so key 34. The result is interned.
	 */
	private static String decodeString(char[] crs) {
		for (int i = 0; i < crs.length; i++) {
			int mod = i % 5;
			int xorChar = 9;
			switch (mod) {
			case 0:
				xorChar = 115;
				break;
			case 1:
				xorChar = 86;
				break;
			case 2:
				xorChar = 34;
				break;
			case 3:
				xorChar = 6;
				break;
			case 4:
				xorChar = 9;
				break;
			}
			crs[i] = (char) ((int) crs[i] ^ xorChar);
		}
		return new String(crs).intern();
	}

}
