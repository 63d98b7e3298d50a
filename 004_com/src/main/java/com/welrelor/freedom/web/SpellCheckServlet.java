/*
 * Serves two spell-check commands: checking a passage of request text and adding a word to the
 * user's own word list. The handler builds a spelling session once per HTTP session from word
 * lists named by serverContext.invoke and stores it there. For each check it attaches the user's
 * stored word list to a clone, walks the text word by word and builds one response string with a
 * record and suggestions for each reported word, then forwards it as a request attribute. init
 * registers a user event listener that removes an attribute from every session of the affected
 * user.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.cache.UserEventListener;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.util.CodedException;
import com.welrelor.util.TextUtils;
import com.wintertree.ssce.CompressedLexicon;
import com.wintertree.ssce.HTMLStringWordParser;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.LicenseKey;
import com.wintertree.ssce.PropSpellingSession;
import com.wintertree.ssce.StreamTextLexicon;
import com.wintertree.ssce.StringWordParser;
import com.wintertree.ssce.SuggestionSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

/**
 * Spell check servlet for spell checking text and adding words to the
 * user's own word list.
 * <P>
 * The spelling session is only created on the first access and is then
 * kept in the HTTP session.
 * </P>
 */
public class SpellCheckServlet extends BaseServlet {
   /**
    * Replaced with a fresh Properties by loadSession each time a spelling session is built; the
    * new session is constructed from it.
    */
   Properties settings = null;
   /**
    * Static, so it holds the name from the last init of any instance of this servlet.
    */
   public static String servletName;
   
   /**
    * Handler for this servlet
    */
   class SpellCheckHandler extends BaseHandler {
	/**
	 * Command names, parameter and attribute names, settings and response fragments are looked up
	 * by index; the indices used here run up to 62, and each entry is built once when the class
	 * loads.
	 */
	private static String[] strings = {
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
		decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};


       /**
	* Dispatch the request to its handler.
	*/
	protected void dispatch(String command) throws Exception {
		// Only two commands are recognised; anything else raises CodedException code 1 carrying
		// the command text.
		if (command.equals(strings[1])) {
			checkSpelling();
			return;
		}
		if (command.equals(strings[0])) {
			addUserWord();
			return;
		}
		throw new CodedException(1, command);
	}

        /**
	 * Add user word to user lexicon.
	 * @exception Exception on error
	 */
         protected void addUserWord() throws Exception {
		// The whole stored list is loaded, extended and written back as bytes, so the store always
		// receives the complete list, not just the new word.
		StreamTextLexicon userLex = loadUserLexicon();
		String word = getString(strings[60]);
		userLex.addWord(word);
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		userLex.save(bs);
		bs.close();
		      // Stored under currentKey, the same key loadUserLexicon reads, so the next check by
		      // this user counts the word as known.
		      serverContext.invoke(strings[54], strings[62], currentKey(), bs.toByteArray());
		      // Echoes the added word to the page the request is forwarded to.
		      request.setAttribute(strings[59], word);
		forward(strings[61]);
	}


	/**
	 * Spell check a passage and store the errors in the request.
	 * @exception Exception on error
	 */
    protected void checkSpelling() throws Exception {
		// A per-request clone that carries the user's word list, so words the user added are
		// accepted.
		PropSpellingSession	session = createSession();
                StringBuffer result = new StringBuffer(strings[8]);
		result.append(strings[22]);
                // One set with capacity 16 is reused for every word and cleared after each use.
                SuggestionSet	sugSet = new SuggestionSet(16);
			StringBuffer	suggestions = new StringBuffer();
			StringBuffer	word = new StringBuffer();
		      String id = getString(strings[12]);
		      String text = TextUtils.replace(getStringOr(strings[2], ""), "\r", "");
		result.append(strings[3]);
		result.append(strings[21]);
		result.append(escapeJs(String.valueOf(id)) + strings[11]);
		result.append(escapeJs(text) + strings[14]);
		result.append(strings[16]);
			StringWordParser	parser;
			int	numErrors = 0;

			// check if input is HTML mode
			if (hasParam(strings[9])) {
				// The HTML parser is chosen only when the flag parameter is present; otherwise the
				// text is parsed as plain words.
				parser = new HTMLStringWordParser(text, false);
			} else {
				parser = new StringWordParser(text, false);
			}

			// Check words
			for (;;) {
				char	spellFlags;
				// The result is a set of bit flags, and only exactly 8 ends the loop. Other bits
				// are tested in the order 128, 2, 4, 1, so c = 130 yields 'U', c = 5 yields 'D'
				// and c = 0 yields 'M'. check also fills word, which is written into the record.
				int	c = session.check(parser, word);

				// Stop when no more words are reported
				if (c == 8)
					break;
                                  else if ((((c & 128) != 0)))
					spellFlags = ('U');
                                  else if ((((c & 2) != 0)))
					spellFlags = ('C');
                                  else if ((((c & 4) != 0)))
					spellFlags = ('D');
                                  else
					spellFlags = ((((c & 1) != 0))? ('R') : ('M'));

				RuntimeContext.shiftRight3(27);

				// Set up suggestions for the word
				suggestions.setLength(0);
				// Suggestions are built only for 'U' and 'M'; every other record gets an empty
				// list. With two suggestions a and b the list reads "a","b", because a comma goes
				// only between items.
				if (spellFlags == 'U' || spellFlags == 'M') {
					session.suggest(parser.getWord(), session.getMinSuggestDepth(), session.getComparator(), sugSet);
					for (int i = 0; i < sugSet.size(); i++) {
						sugSet.wordAt(i);
						suggestions.append('"');
						suggestions.append(escapeJs(String.valueOf(sugSet.wordAt(i))));
						suggestions.append('"');
						if (i < (sugSet.size() - 1))
							suggestions.append(',');
					}
					sugSet.clear();
				}

				// Clear the replacement word for a 'D' result
				if (spellFlags == 'D')
					word.setLength(0);

				// The separator is written only before the second and later records, so a single
				// reported word produces no separator.
				if (numErrors > 0)
					result.append(strings[10]);
				result.append(strings[19]);
			result.append("" + spellFlags + strings[11]);
			// The record holds the parser's cursor, then the reported word and the escaped
			// contents of word, which are emptied for 'D'.
			result.append(parser.getCursor() + strings[5]);
			result.append("" + escapeJs(String.valueOf(parser.getWord())) + strings[11]);
			result.append("" + escapeJs(word.toString()) + strings[4]);
			result.append(strings[13] + suggestions + strings[23]);
				numErrors++;
				parser.nextWord();
			}

		// Closing fragments are appended after the loop ends; the finished string becomes a
		// request attribute for the forwarded page.
		result.append('\n');
		result.append(strings[15]);
		result.append(strings[7]);
		result.append('\n');
		result.append(strings[20]);
		result.append(strings[6]);
                  String response = result.toString();
		request.setAttribute(strings[18], response);
		forward(strings[17]);
	}

	/**
	 * Escape quotes, backslashes and newlines in text and drop carriage returns.
	 *
	 * @param text String
	 */
	private String escapeJs(String text) {
		// Quotes and backslashes get a leading backslash, a newline becomes a table entry and
		// carriage returns are dropped, so a"b\c becomes a\"b\\c.
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			if (c == '"' || c == '\\') {
				sb.append('\\');
				sb.append(c);
			} else if (c == '\n') {
				sb.append(strings[57]);
			} else if (c != '\r') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes into the servlet's settings field, which loadSession replaces before its first call.
	 */
	private void setProperty(String key, String value) throws Exception {
		settings.setProperty(key, value);
	}

	    /**
	     * Get the spelling session from the HTTP session, creating it on first use.
	     * @return PropSpellingSession spelling session for this servlet
	     */
	      private PropSpellingSession loadSession() throws Exception {
		PropSpellingSession session = null;

		try {
			// Any failure reading the attribute is swallowed and treated like a missing session,
			// which causes a rebuild.
			session = (PropSpellingSession)getSessionAttribute(strings[25], false);
		} catch (Exception x) {
		}

		if (session == null) {

			// initialize settings
			settings = new Properties();

			setProperty(strings[46], strings[47]);
			setProperty(strings[45], strings[31]);
			setProperty(strings[48], strings[31]);
			setProperty(strings[49], strings[47]);
			setProperty(strings[43], strings[31]);
			setProperty(strings[30], strings[31]);
			setProperty(strings[27], strings[31]);
			setProperty(strings[35], strings[47]);
			setProperty(strings[51], strings[41]);
			setProperty(strings[42], strings[47]);
			setProperty(strings[34], strings[47]);
			setProperty(strings[36], strings[38]);
			setProperty(strings[26], strings[31]);
			setProperty(strings[29], strings[47]);
			setProperty(strings[37], strings[31]);
			setProperty(strings[44], strings[47]);
			setProperty(strings[55], strings[47]);
			setProperty(strings[40], strings[31]);
			setProperty(strings[28], strings[31]);
			setProperty(strings[33], strings[47]);

			// names of the word list files
			String[] wordLists = (String[]) serverContext.invoke(strings[54], strings[32], currentKey());
			// One slot for each listed name, filled in the same order, so a list of two names
			// gives two lexicons.
			Lexicon[] dicts = new Lexicon[wordLists.length];

			// load word lists
			for (int i = 0; i < wordLists.length; i++) {
				InputStream is = null;

				// The finally block closes the resource stream even when the extension is rejected
				// or the lexicon fails to load.
				try {
					is = serverContext.getServletContext().getResourceAsStream(strings[53] + wordLists[i]);

					// Extensions are compared case-insensitively; any other extension throws, so
					// no session is stored and the request fails.
					String ext = CommonUtil.extractFileExtension(wordLists[i]);

					// create compressed or non-compressed word list
					if (ext.equalsIgnoreCase(strings[56])) {
						dicts[i] = new StreamTextLexicon(is);
					} else if (ext.equalsIgnoreCase(strings[50])) {
						dicts[i] = new CompressedLexicon(is);
					} else
						throw new Exception(strings[52] + ext);

					// these word lists switch on one more setting
					if (wordLists[i].equals(strings[39]) || wordLists[i].equals(strings[24])) {
						// Either of the two named lists switches strings[28] to strings[47], and
						// nothing in this loop switches it back.
						setProperty(strings[28], strings[47]);
					}
				} finally {
					if (is != null) {
						is.close();
						is = null;
					}
				}
			}

			// save spell check session in session
			session = new PropSpellingSession(settings);
			session.setLexicons(dicts);
			// Later requests in this HTTP session reuse the stored session and skip the rebuild
			// until the attribute is removed.
			setSessionAttribute(strings[25], session);
		}
                   return session;
	}

	       private PropSpellingSession createSession() throws Exception {
		      // The user lexicon is set on the clone, and this method never sets it on the session
		      // stored in the HTTP session.
		      PropSpellingSession session = (PropSpellingSession) loadSession().clone();
		session.setTempLexicon(loadUserLexicon());
		return session;
	}

	/**
	 * Read the user lexicon from storage or create a new (empty) one if
	 * one does not exist.
	 */
       private StreamTextLexicon loadUserLexicon() throws Exception {
	      // A null result means nothing is stored yet, so an empty list is returned and the first
	      // added word starts a new list.
	      byte[] userLex = (byte[]) serverContext.invoke(strings[54], strings[58], currentKey());
		if (userLex == null) {
			return new StreamTextLexicon();
		}

		// load user word list
		ByteArrayInputStream bs = new ByteArrayInputStream(userLex);
		return new StreamTextLexicon(bs);
	}
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if(chars.length < 2)
			chars[0] = (char) (((int)chars[0]) ^ (0x17));
		return chars;
	}
	/**
	 * Each character is XORed with a mask picked by its position modulo 5, and the result is
	 * interned, so equal entries share one String instance.
	 */
	private static String decodeString(char[] chars) {
		for(int i = 0, limit = chars.length; i < limit; i++) {
			char mask;
			switch(i % 5) {
			case 0:
				mask = '\''; break;
			case 1:
				mask = '7'; break;
			case 2:
				mask = 'y'; break;
			case 3:
				mask = 'S'; break;
			default:
				mask = 0x17; break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}
    }

    /**
     * Returns a new handler on each call; the handler reaches settings and servletName through its
     * enclosing servlet.
     */
    protected BaseHandler createHandler() {
        return new SpellCheckHandler();
    }

	private static int licenseKey;

	/**
	 * Initialize the servlet.
	 */
	public void init(ServletConfig config) throws ServletException {
		// Runs the BaseServlet setup before the name, key and listener are set here.
		super.init(config);
		servletName = config.getServletName();
		// Passes the key set in the static block to the spelling library before any request can
		// build a spelling session.
		LicenseKey.setKey(licenseKey);
		try {
			// Both registration arguments were filled by the static block when the class loaded,
			// before any instance could run init.
			RuntimeContext.getContext().addListener(registrationArgs[1], registrationArgs[0],
					new UserEventListener() {
				private static String eventToWatch = decodeString(toXorChars(""));
				private static String sessionAttribute = decodeString(toXorChars(""));
				// Plain notifications are ignored; only the detailed form acts.
				public void notifyUser(UserKey key, String eventName, String folder) {
				}
 				public void notifyUserWithDetail(UserKey key, String eventName,
						String folder, String detail) {
					      // For the watched event only, removes the named attribute from every
					      // session that WebSessionRegistry lists for key.userID.
					      if (eventName.equals(eventToWatch)) {
						Iterator sessions = WebSessionRegistry.getInstance().userSessions(key.userID);
						while (sessions.hasNext()) {
							HttpSession session = ((HttpSession) sessions.next());
							session.removeAttribute(sessionAttribute);
						}
					}
			}
			           	private static char[] toXorChars(String s) {
           				char[] chars = s.toCharArray();
           				if(chars.length < 2)
           					chars[0] = (char) (((int)chars[0]) ^ (0x67));
           				return chars;
           			}
           			private static String decodeString(char[] chars) {
           				for(int i = 0, limit = chars.length; i < limit; i++) {
           					char mask;
           					switch(i % 5) {
           					case 0:
           						mask = '\u007f'; break;
           					case 1:
           						mask = 'K'; break;
           					case 2:
           						mask = 'P'; break;
           					case 3:
           						mask = 'B'; break;
           					default:
           						mask = 0x67; break;
           					}
           					chars[i] ^= mask;
           				}
           				return new String(chars).intern();
           			}
			});
		} catch (Exception x) {
			// Any registration failure is wrapped, so init fails instead of running without the
			// listener.
			throw new ServletException(x);
		}
	}
	   /**
	    * Declared before the static block, and static initialisers run in textual order, so the
	    * array exists when the block fills it.
	    */
	   private static String[] registrationArgs = new String[2];
		public static final String configKeyD;
		public static final String configKeyF;
		public static final String configKeyI;
		public static final String configKeyB;
		public static final String configKeyC;
		public static final String configKeyE;
		public static final String configKeyH;
		public static final String configKeyG;
		static {
			configKeyD = decodeString(toXorChars(""));
			configKeyF = decodeString(toXorChars(""));
			configKeyI = decodeString(toXorChars(""));
			configKeyB = decodeString(toXorChars(""));
			configKeyC = decodeString(toXorChars(""));
			configKeyE = decodeString(toXorChars(""));
			configKeyH = decodeString(toXorChars(""));
			configKeyG = decodeString(toXorChars(""));
			registrationArgs[0] = decodeString(toXorChars(""));
			registrationArgs[1] = decodeString(toXorChars(""));
			// licenseKey has no initialiser; it gets its value here, at class load, before init
			// reads it.
			licenseKey = 1120752217;
		}
		private static char[] toXorChars(String s) {
			char[] chars = s.toCharArray();
			if(chars.length < 2)
				chars[0] = (char) (((int)chars[0]) ^ (0x47));
			return chars;
		}
		/**
		 * Uses the same position-based XOR scheme as the handler's decodeString, with its own five
		 * masks, for the static fields above.
		 */
		private static String decodeString(char[] chars) {
			for(int i = 0, limit = chars.length; i < limit; i++) {
				char mask;
				switch(i % 5) {
				case 0:
					mask = 'T'; break;
				case 1:
					mask = 't'; break;
				case 2:
					mask = ':'; break;
				case 3:
					mask = 'p'; break;
				default:
					mask = 0x47; break;
				}
				chars[i] ^= mask;
			}
			return new String(chars).intern();
		}
}
