/*
 * Maps language abbreviations to lists of lexicon names and keeps each user's own lexicon in a
 * store that it reaches through ServerContext calls. init must run first: it saves the context in
 * a static field, registers this object as a handler and makes fourteen registerLexicon calls into
 * a static map keyed by lower-cased abbreviation. getMainLexiconNames asks the context for the
 * user's language and falls back to DEFAULT_LEXICONS when nothing matches. The user-lexicon
 * methods read, write and reset one store entry, converting bytes to and from Base64 text.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class LexiconService
		implements Service {

	public String getServiceName() {
		return SERVICE_NAME;
	}

	public void init(ServerContext serverContext)
			throws Exception {
		context = serverContext;

		context.registerHandler(SERVICE_NAME, this);

		registerLexicon(strings[21], strings[5]);
		registerLexicon(strings[14], strings[22]);
		registerLexicon(strings[17], strings[10]);
		registerLexicon(strings[25], strings[16]);
		registerLexicon(strings[12], strings[20]);
		registerLexicon(strings[18], strings[29]);
		registerLexicon(strings[7], strings[3]);
		registerLexicon(strings[11], strings[30]);
		registerLexicon(strings[27], strings[15]);
		registerLexicon(strings[19], strings[24]);
		registerLexicon(strings[23], strings[9]);
		registerLexicon(strings[4], strings[13]);
		registerLexicon(strings[8], strings[26]);
		registerLexicon(strings[28], strings[6]);
	}

	private void registerLexicon(String pLangAbbrev, String pLexicon) {
		// A nonzero MailService.flag makes the loop below stop after collecting the first token.
		int i = MailService.flag;

		// When this boolean property is true (the default is false), an extra suffix string is
		// appended before the text is split.
		if (context.getProperties().getBoolean(strings[32], false))
			pLexicon = (new StringBuilder(pLexicon)).append(strings[31]).toString();

		StringTokenizer st = new StringTokenizer(pLexicon, "");
		ArrayList links = new ArrayList();
		do {
			if (!st.hasMoreTokens())
				break;
			links.add(st.nextToken());

			if (i != 0)
				break;
		} while (true);

		// A typed String[] is stored so that getMainLexiconNames can cast the map value straight
		// back.
		String lexicon[] = (String[]) links.toArray(new String[links.size()]);

		// The key is lower-cased here and in getMainLexiconNames, so lookups ignore case; a
		// repeated abbreviation replaces the earlier list.
		lexicons.put(pLangAbbrev.toLowerCase(), ((Object) (lexicon)));
	}

	public void destroy()
			throws Exception {
	}

	public String[] getMainLexiconNames(UserKey pUserKey)
			throws Exception {
		// The language comes from a five-argument context call; a null result would throw
		// NullPointerException at toLowerCase below.
		String langAbbrev = (String) context.invokeWithFiveArgs(strings[2], strings[35], pUserKey, STORE_NAME, strings[34], strings[36], strings[21]);

		String ret[] = null;
		ret = (String[]) lexicons.get(langAbbrev.toLowerCase());
		// Unknown languages get the shared DEFAULT_LEXICONS array, and known ones get the array
		// held in the map, so callers must not modify what is returned.
		if (ret == null)
			ret = DEFAULT_LEXICONS;

		return ret;
	}

	public byte[] getUserLexicon(UserKey pUserKey)
			throws Exception {
		String lexicon = (String) context.invokeWithThreeArgs(strings[2], strings[37], pUserKey, STORE_NAME, strings[0]);

		// Null or empty stored text means the user has no lexicon, and that is reported as null
		// rather than as an empty array.
		if (lexicon == null || lexicon.length() == 0)
			return null;
		else
			return Base64.decode(lexicon);
	}

	public void setUserLexicon(UserKey pUserKey, byte userLexicon[])
			throws Exception {
		// The bytes are written as Base64 text to the same store entry that getUserLexicon reads;
		// the result of the call is not used.
		String lexicon = Base64.encode(userLexicon);
		String doit = (String) context.invokeWithFourArgs(strings[2], strings[33], pUserKey, STORE_NAME, strings[0], lexicon);
	}

	public void resetUserLexicon(UserKey pUserKey)
			throws Exception {
		String resetit = (String) context.invokeWithThreeArgs(strings[2], strings[1], pUserKey, STORE_NAME, strings[0]);
	}

	private static char[] prepare(String s) {
		char c[] = s.toCharArray();
		if (c.length < 2)
			c[0] = (char) (c[0] ^ 99);
		return c;
	}

	private static String decode(char c[]) {
		for (int i = 0; i < c.length; i++) {
			char c1 = c[i];
			int j;
			switch (i % 5) {
			case 0:
				j = 86;
				break;

			case 1:
				j = 100;
				break;

			case 2:
				j = 84;
				break;

			case 3:
				j = 77;
				break;

			default:
				j = 99;
				break;
			}
			c[i] = (char) (c1 ^ j);
		}

		return (new String(c)).intern();
	}

	public static final String SERVICE_NAME;
	public static final String STORE_NAME;
	public static final String DEFAULT_LEXICONS[];
	/**
	 * Static and set only by init, so all instances share one context, and calls made before init
	 * throw NullPointerException.
	 */
	static ServerContext context;
	/**
	 * Filled only during init and read afterwards by getMainLexiconNames.
	 */
	private static HashMap lexicons = new HashMap();
	private static String strings[];

	static {
		String as[] = new String[38];
		SERVICE_NAME = decode(prepare(""));
		STORE_NAME = decode(prepare(""));
		as[0] = decode(prepare(""));
		as[1] = decode(prepare(""));
		as[2] = decode(prepare(""));
		as[3] = decode(prepare(""));
		as[4] = decode(prepare(""));
		as[5] = decode(prepare(""));
		as[6] = decode(prepare(""));
		as[7] = decode(prepare(""));
		as[8] = decode(prepare(""));
		as[9] = decode(prepare(""));
		as[10] = decode(prepare(""));
		as[11] = decode(prepare(""));
		as[12] = decode(prepare(""));
		as[13] = decode(prepare(""));
		as[14] = decode(prepare(""));
		as[15] = decode(prepare(""));
		as[16] = decode(prepare(""));
		as[17] = decode(prepare(""));
		as[18] = decode(prepare(""));
		as[19] = decode(prepare(""));
		as[20] = decode(prepare(""));
		as[21] = decode(prepare(""));
		as[22] = decode(prepare(""));
		as[23] = decode(prepare(""));
		as[24] = decode(prepare(""));
		as[25] = decode(prepare(""));
		as[26] = decode(prepare(""));
		as[27] = decode(prepare(""));
		as[28] = decode(prepare(""));
		as[29] = decode(prepare(""));
		as[30] = decode(prepare(""));
		as[31] = decode(prepare(""));
		as[32] = decode(prepare(""));
		as[33] = decode(prepare(""));
		as[34] = decode(prepare(""));
		as[35] = decode(prepare(""));
		as[36] = decode(prepare(""));
		as[37] = decode(prepare(""));
		strings = as;
		DEFAULT_LEXICONS = (new String[] {
				decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))
		});
	}
}
