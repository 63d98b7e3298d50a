package com.welrelor.freedom.mail2;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.util.ByteEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class LexiconService implements ServiceLifecycle {
	static ServerContext serviceRegistry;
	public static final String serviceName = __$decodeString(__$toMaskedChars(":0,\'\u001aA?$1w"));
	public static final String lexiconCategory = __$decodeString(__$toMaskedChars("hisV_KaFMGXXRS\u001a"));
	// returned when no lexicon is registered for the user's locale
	public static final String[] defaultNames = new String[]{
			__$decodeString(__$toMaskedChars("dBl")),
			__$decodeString(__$toMaskedChars("*\u001e*")),
			__$decodeString(__$toMaskedChars("5\u001bl")),
			__$decodeString(__$toMaskedChars("!57&)")),
	};

	private static String[] strings = new String[]{
			__$decodeString(__$toMaskedChars("hisV_KaF92$\"%")),
			__$decodeString(__$toMaskedChars("\u001b~p\u001f\u00160\\R^+\"4o?4#")),
			__$decodeString(__$toMaskedChars(",##83")),
			__$decodeString(__$toMaskedChars("5\u001bl")),
			__$decodeString(__$toMaskedChars("\'$\u001d\u001ec")),
			__$decodeString(__$toMaskedChars("\'nz")),
			__$decodeString(__$toMaskedChars("!57&)")),
			__$decodeString(__$toMaskedChars("*\u001e*")),
			__$decodeString(__$toMaskedChars("-")),
			__$decodeString(__$toMaskedChars("&")),
			__$decodeString(__$toMaskedChars(":0,\'\u001aA?$1w")),
			__$decodeString(__$toMaskedChars("dBl")),
			__$decodeString(__$toMaskedChars("cnC\'a")),
			__$decodeString(__$toMaskedChars("`\u001a.\u0000")),
			__$decodeString(__$toMaskedChars("PDP")),
			__$decodeString(__$toMaskedChars("Xe_o0J")),
			__$decodeString(__$toMaskedChars("{ZHj")),
			__$decodeString(__$toMaskedChars("gNc,M")),
			__$decodeString(__$toMaskedChars("<k\u001d.T")),
			__$decodeString(__$toMaskedChars("&\u0016O-1")),
			__$decodeString(__$toMaskedChars("*.lk|")),
			__$decodeString(__$toMaskedChars("{\u001fe")),
			__$decodeString(__$toMaskedChars("A\b+\u000b6")),
			__$decodeString(__$toMaskedChars("*\u0001w")),
			__$decodeString(__$toMaskedChars("xV'<")),
			__$decodeString(__$toMaskedChars("p#]\r")),
			__$decodeString(__$toMaskedChars("0\u0014{p*")),
			__$decodeString(__$toMaskedChars("IdJ")),
			__$decodeString(__$toMaskedChars("y/\u000456")),
			__$decodeString(__$toMaskedChars("*")),
			__$decodeString(__$toMaskedChars("hisv_KaF1%05\"")),
			__$decodeString(__$toMaskedChars("C\u0014F")),
			__$decodeString(__$toMaskedChars("v%F<|,i\"~}")),
			__$decodeString(__$toMaskedChars("R\u0000e%\"")),
			__$decodeString(__$toMaskedChars("Z=`\u001ei 6")),
			__$decodeString(__$toMaskedChars("]OUC,\u00140r:=ty\'H\\y/\"wc2V^")),
			__$decodeString(__$toMaskedChars("_Ra!")),
			__$decodeString(__$toMaskedChars("sqkki\u00176-"))};
	private static HashMap lexicons;

	public String getServiceName() {
		return serviceName;
	}

	public void init(ServerContext registry) throws Exception {
		serviceRegistry = registry;
		serviceRegistry.setAttribute(serviceName, this);
		// each call maps a locale key to its list of lexicon names
		registerLexicon(strings[5], strings[27]);
		registerLexicon(strings[29], strings[19]);
		registerLexicon(strings[15], strings[9]);
		registerLexicon(strings[12], strings[14]);
		registerLexicon(strings[13], strings[11]);
		registerLexicon(strings[30], strings[31]);
		registerLexicon(strings[32], strings[16]);
		registerLexicon(strings[22], strings[10]);
		registerLexicon(strings[23], strings[24]);
		registerLexicon(strings[34], strings[20]);
		registerLexicon(strings[18], strings[33]);
		registerLexicon(strings[28], strings[21]);
		registerLexicon(strings[17], strings[26]);
		registerLexicon(strings[25], strings[8]);
	}

	private void registerLexicon(String name, String synonyms) {
		// an extra name is appended when the configuration flag is set
		if (serviceRegistry.getConfigStore().getBoolean(strings[37], false)) {
			synonyms += strings[36];
		}
		StringTokenizer st = new StringTokenizer(synonyms, "");
		ArrayList tokens = new ArrayList();
		while (st.hasMoreTokens()) {
			tokens.add(st.nextToken());
			if (ConfigFlags.enabled) {
				break;
			}
		}
		String[] names = (String[]) tokens.toArray(new String[tokens.size()]);
		lexicons.put(name.toLowerCase(), names);
	}

	public void destroy() throws Exception {
	}

	/**
	 * Returns the lexicon names registered for the user's locale, or the default names
	 * if none are registered.
	 */
	public String[] getMainLexiconNames(UserKey userId) throws Exception {
		String locale = (String) serviceRegistry.invoke4(strings[1], strings[7], userId, lexiconCategory, strings[6], strings[4], strings[5]);
		// keys are stored in lower case
		String[] lexiconName = (String[]) lexicons.get(locale.toLowerCase());
		if (lexiconName == null) {
			return defaultNames;
		} else {
			return lexiconName;
		}
	}

	/**
	 * Returns the user's stored lexicon, or null if none is stored.
	 */
	public byte[] getUserLexicon(UserKey userId) throws Exception {
		String contents = (String) serviceRegistry.invoke6(strings[1], strings[3], userId, lexiconCategory, strings[2]);
		if (contents == null || contents.length() == 0) {
			return null;
		} else {
			return ByteEncoder.decode(contents);
		}
	}

	public void setUserLexicon(UserKey userId, byte[] lexicon) throws Exception {
		String lexString = ByteEncoder.encode(lexicon);
		String res = (String) serviceRegistry.invoke5(strings[1], strings[0], userId, lexiconCategory, strings[2], lexString);
	}

	public void resetUserLexicon(UserKey userId) throws Exception {
		String res = (String) serviceRegistry.invoke6(strings[1], strings[35], userId, lexiconCategory, strings[2]);
	}

	static {
		lexicons = new HashMap();
	}

	private static char[] __$toMaskedChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 'H';
		}
		return chars;
	}

	// XORs each character with a repeating five-character key
	private static String __$decodeString(char[] chars) {
		for (int i = 0, size = chars.length; size > i; i++) {
			char n = chars[i];
			switch (i % 5) {
				case 0:
					n ^= 'V';
					break;
				case 1:
					n ^= 'D';
					break;
				case 2:
					n ^= '4';
					break;
				case 3:
					n ^= '~';
					break;
				default:
					n ^= 'H';
					break;
			}
			chars[i] = n;
		}
		return new String(chars).intern();
	}
}
