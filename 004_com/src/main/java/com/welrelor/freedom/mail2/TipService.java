package com.welrelor.freedom.mail2;

import com.welrelor.freedom.cache.ConfigFlags;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.UserKey;

/**
 * Hands out rotating tip numbers per user.
 */
public class TipService implements ServiceLifecycle {
	ServerContext services;

	public static final String serviceName = __$decodeString(__$toMaskedChars("=6\u0019|5\\7(\u0015tGFa1+\u000b"));

	private int tipNumber;
	private int adminTipNumber;

	private static String[] strings = new String[]{
			__$decodeString(__$toMaskedChars("=6\u0019|5\\7(\u0015tGFa1+\u000b")),
			__$decodeString(__$toMaskedChars("")),
			__$decodeString(__$toMaskedChars("\u0018(t`\r \u0006\u000f(,/,")),
			__$decodeString(__$toMaskedChars("/9523\u000156\u0003\u0011\u0018\u001e]\u0001,\u000e \u001fF")),
			__$decodeString(__$toMaskedChars("4=&\t?)")),
			__$decodeString(__$toMaskedChars("5/&\"\u0004")),
			__$decodeString(__$toMaskedChars("\u0000!1\u0015\u001b=(")),
			__$decodeString(__$toMaskedChars("6<\u00038<$1vi\u000b2` \u000f")),
	};

	public TipService() {
	}

	public String getServiceName() {
		return serviceName;
	}

	public void init(ServerContext registry) throws Exception {
		services = registry;
		registry.setAttribute(serviceName, this);

		tipNumber = ConfigFlags.getMajorVersion();
		tipNumber = registry.getConfigStore().getInt(strings[5], tipNumber);
		adminTipNumber = ConfigFlags.getMinorVersion();
		adminTipNumber = registry.getConfigStore().getInt(strings[4], adminTipNumber);
	}

	/**
	 * Returns the user's current tip number and stores the next one, wrapping to 0
	 * at the configured limit.
	 */
	public int getNextTipNumber(UserKey userId) throws Exception {
		return advanceTipNumber(userId, strings[7], tipNumber);
	}

	public int getNextAdminTipNumber(UserKey userId) throws Exception {
		return advanceTipNumber(userId, strings[6], adminTipNumber);
	}

	private int advanceTipNumber(UserKey userId, String application, int nrofTips) throws Exception {
		String tipNumberS;
		tipNumberS = (String) services.invoke6(strings[3], strings[1], userId, strings[2], application);
		if (tipNumberS == null) {
			tipNumberS = "";
		}
		int tipno = Integer.parseInt(tipNumberS);
		int nextTipno = tipno + 1;
		if (nextTipno >= nrofTips) {
			nextTipno = 0;
		}
		tipNumberS = Integer.toString(nextTipno);
		services.invoke5(strings[3], strings[0], userId, strings[2], application, tipNumberS);
		return tipno;
	}

	public void destroy() throws Exception {
	}

	private static char[] __$toMaskedChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 'K';
		}
		return chars;
	}

	// XORs each character with a repeating five-character key
	private static String __$decodeString(char[] chars) {
		for (int i = 0, size = chars.length; size > i; i++) {
			char n = chars[i];
			switch (i % 5) {
				case 0:
					n ^= '!';
					break;
				case 1:
					n ^= '\u0015';
					break;
				case 2:
					n ^= '@';
					break;
				case 3:
					n ^= 'b';
					break;
				default:
					n ^= 'K';
					break;
			}
			chars[i] = n;
		}
		return new String(chars).intern();
	}
}
