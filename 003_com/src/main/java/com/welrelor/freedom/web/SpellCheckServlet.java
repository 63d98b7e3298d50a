/*
 * Spell-checks text submitted by a user and keeps a per-user word list that the user can add to.
 * Each request creates a handler that dispatches on the selection to checkSpelling or saveLexicon.
 * Checking reuses or builds a PropSpellingSession stored in the HTTP session and clones it. It
 * attaches the user's stored lexicon as the clone's temporary lexicon, then walks the words and
 * writes one result entry per flagged word into a string for a template. Saving loads the same
 * user lexicon, adds one word and stores it back. initialize sets the license key and registers a
 * notifier that strips a session attribute from all of a user's sessions; every constant text is
 * rebuilt at class load by the XOR routines.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.UserNotifier;
import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.StringUtils;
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
 * Servlet providing spell checking for plain text and HTML. <br>
 *
 * A spelling session with its lexicons is kept in each user's session.
 */

public class SpellCheckServlet extends BaseServlet {
	/**
	 * Static, so it holds the name from whichever instance of this servlet ran initialize last.
	 */
	public static String servletName;

    /**
     * Called by the base servlet to get a handler; the inner class is non-static, so each handler
     * reads and writes this servlet's shared settings field.
     */
    @Override
    protected RequestHandler createHandler ()
    {
        return new SpellCheckHandler();
    }

    /**
     * Holds no state of its own; the spelling session lives in the HTTP session and the options
     * live in the outer servlet's settings.
     */
    class SpellCheckHandler extends RequestHandler
    {
        /**
         * Only two selections are served; any other value ends the request with a
         * LocalizedException carrying the selection text.
         */
        @Override
        protected void dispatch (String selection) throws Exception
        {
            if (selection.equals(strings[2])) {
                checkSpelling();
                return;
            }
            if (selection.equals(strings[3])) {
                saveLexicon();
                return;
            }

            throw new LocalizedException(1, selection);
        }


        /**
         * Saves the personal dictionary by adding the current word to it.
         */
        protected void saveLexicon () throws Exception
        {
            // Starts from the user's stored lexicon (or an empty one when nothing is stored), so
            // words added before are kept.
            StreamTextLexicon lexicon = loadUserLexicon();

            // The word comes from a request parameter and is added as given.
            String newWord = getLocalizedString(strings[41]);
            lexicon.addWord(newWord);

            // The lexicon is written to memory first so the store call receives one complete byte
            // array for this user.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            lexicon.save(bos);
            bos.close();

            // Stores the bytes under a name for the current user key; checkSpelling does not see
            // the new word until a later call to loadUserLexicon reads it back.
            appContext.store(strings[4], strings[38], getUserKey(),
                    bos.toByteArray());

            // Echoes the added word back to the template as a result value.
            setResult(strings[40], newWord);
            setTemplate(strings[39]);
        }


        // Checks the submitted text for spelling errors
        protected void checkSpelling() throws Exception
        {
            // A clone is used so the user's temporary lexicon is set on a per-request copy rather
            // than on the object kept in the HTTP session.
            PropSpellingSession psession = cloneSessionWithTemp();
            // sb accumulates the whole response text: a fixed header, the usage string and the
            // escaped input, then one entry per flagged word, then a fixed footer.
            StringBuffer sb = new StringBuffer(strings[54]);
            sb.append(strings[43]);


            // One SuggestionSet is reused for every flagged word and emptied after each use.
            SuggestionSet suggestions = new SuggestionSet(16);
            StringBuffer replaceWith = new StringBuffer();
            StringBuffer suggestionsbuffer = new StringBuffer();


            // The usage string and the submitted text are read from localized request values; the
            // text defaults to an empty string, and carriage returns are removed before parsing.
            String usage = getLocalizedString(strings[63]);
            // Get the text and remove carriage returns
            String text =
                    StringUtils.replaceAll2(getLocalizedString(strings[52], ""), "\r", "");


            sb.append(strings[50]);
            sb.append(strings[44]);
            sb.append("" + usage + strings[62]);
            // The input is escaped by escapeForJson first, then every occurrence of one constant
            // is swapped for another in the escaped text.
            String escapedIdioms = StringUtils.replaceAll2(escapeForJson(text), strings[65], strings[48]);
            sb.append("" + escapedIdioms + strings[53]);


            sb.append(strings[42]);


            StringWordParser parser;

            if (hasOption(strings[56]))
            {
                parser = new HTMLStringWordParser(text, false);
            }
            else
            {
                parser = new StringWordParser(text, false);
            }

            // Drains the first parser only to print each token to standard output.
            while (parser.hasMoreElements())
            {
                System.out.println(parser.nextElement());
            }

            parser = new HTMLStringWordParser(text, false);


            int debugcounter = 0;

            int status;
            // Each check call returns a status bit mask and may fill replaceWith; the loop runs
            // until check returns exactly 8.
            while ((status = psession.check(parser, replaceWith)) != 8)
            {
                int action;


                // Bits are tested in a fixed order, so when several are set the first match wins:
                // a status of 0x82 has both 0x80 and 2 set and yields 'U', and a status with none
                // of the tested bits set yields 'M'.
                if ((status & 0x80) != 0)
                    action = 'U';
                else if ((status & 2) != 0)
                    action = 'C';
                else if ((status & 4) != 0)
                    action = 'D';
                else if ((status & 1) != 0)
                    action = 'R';
                else
                    action = 'M';

                RuntimeState.checkpoint(27);


                // Find replacements for unknown words
                suggestionsbuffer.setLength(0);
                // Suggestions are produced only for 'U' and 'M'. They are joined as quoted,
                // comma-separated words, so two suggestions foo and bar give "foo","bar", and no
                // trailing comma is written after the last one.
                if (action == 'U' || action == 'M')
                {
                    // Uses the session's own minimum depth and comparator, so suggestion quality
                    // follows the options set in getSpellSession.
                    psession.suggest(parser.getWord(), psession.getMinSuggestDepth(),
                            psession.getComparator(), suggestions);
                    for (int i = 0; i < suggestions.size(); i++)
                    {
                        suggestions.wordAt(i);
                        suggestionsbuffer.append('\"').append(suggestions.wordAt(i)).append('\"');
                        if (i < suggestions.size() - 1)
                            suggestionsbuffer.append(',');
                    }
                    // Clearing here keeps one word's suggestions from leaking into the next word's
                    // list.
                    suggestions.clear();
                }
                // Delete actions do not replace with anything.
                if (action == 'D')
                    replaceWith.setLength(0);

                // The counter is used to write a separator before every entry except the first.
                if (debugcounter > 0)
                    sb.append(strings[57]);
                sb.append(strings[58]);
                // Each entry holds the action letter, the parser cursor position, the word, the
                // replacement text and the suggestion list, joined by constant delimiters.
                sb.append("" + (char) action + strings[62]);
                sb.append(parser.getCursor() + strings[51]);
                sb.append("" + parser.getWord() + strings[62]);
                sb.append("" + replaceWith + strings[49]);
                sb.append(strings[60] + suggestionsbuffer + strings[59]);
                debugcounter++;

                // Moves the parser past the reported word before the next check call.
                parser.nextWord();

            }

            sb.append('\n');
            sb.append(strings[61]);
            sb.append(strings[45]);
            sb.append('\n');
            sb.append(strings[64]);
            sb.append(strings[55]);
            // The finished text goes to the template through a request attribute instead of being
            // written to the response directly.
            String s = sb.toString();

            request.setAttribute(strings[47], s);


            setTemplate(strings[46]);
        }


        /**
         * Escape a string so it's not syntactically incorrect for snippets.
         */
        private String escapeForJson (String text)
        {
            // Walks the text one char at a time: a backslash and a newline are each replaced by a
            // constant, a double quote gets a backslash before it, a carriage return is dropped
            // and any other char is copied. For example a"b followed by CR LF becomes a\"b
            // followed by the newline constant.
            StringBuffer out = new StringBuffer();


            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);

                if (c == '\\')
                {
                    out.append(strings[1]);
                }
                else if (c == '"')
                {
                    out.append('\\').append(c);
                }
                else if (c == '\n')
                {
                    out.append(strings[0]);
                }
                else if (c != '\r')
                {
                    out.append(c);
                }

            }
            return out.toString();
        }


        /**
         * Writes into the outer servlet's settings, which getSpellSession must have replaced with
         * a fresh Properties before calling this.
         */
        private void setSetting (String key, String value) throws Exception
        {
            settings.setProperty(key, value);
        }


        /**
         * Returns the session's cached spelling session, building and caching one when none is
         * stored. Any exception from the lookup is swallowed and treated the same as a missing
         * value.
         */
        private PropSpellingSession getSpellSession () throws Exception
        {
            // Get persistent object from session.

            PropSpellingSession psession = null;
            try
            {
                psession = (PropSpellingSession) getSessionValue(strings[21], false);
            }
            catch (Exception e)
            {
            }

            if (psession == null)
            {
                // A new Properties replaces the field on the servlet instance, so the options
                // built here are shared state for every handler of this servlet.
                SpellCheckServlet.this.settings = new Properties();


                // Configure the session options
                setSetting(strings[20], strings[8]);
                setSetting(strings[11], strings[37]);
                setSetting(strings[16], strings[37]);
                setSetting(strings[27], strings[8]);
                setSetting(strings[29], strings[37]);
                setSetting(strings[23], strings[37]);
                setSetting(strings[25], strings[37]);
                setSetting(strings[12], strings[8]);
                setSetting(strings[36], strings[22]);
                setSetting(strings[19], strings[8]);
                setSetting(strings[9], strings[8]);
                setSetting(strings[35], strings[7]);
                setSetting(strings[6], strings[37]);
                setSetting(strings[24], strings[8]);
                setSetting(strings[14], strings[37]);
                setSetting(strings[15], strings[8]);
                setSetting(strings[28], strings[8]);
                setSetting(strings[30], strings[37]);
                setSetting(strings[17], strings[37]);
                setSetting(strings[33], strings[8]);


                // Load the configured lexicon files
                String[] lexFileNames = (String[]) appContext.load(strings[4], strings[26], getUserKey());
                // One Lexicon per configured file name, in the stored order; an empty name list
                // gives a session with no lexicons.
                Lexicon[] lexicons = new Lexicon[lexFileNames.length];
                for (int i = 0; i < lexFileNames.length; i++)
                {
                    InputStream lexFile = null;
                    try
                    {
                        // Files are read as resources of the servlet context under a fixed path
                        // prefix.
                        lexFile = appContext.getContext().getResourceAsStream(strings[13] + lexFileNames[i]);
                        String extension = CommonUtil.extractFileExtension(lexFileNames[i]);
                        Lexicon l;
                        // The file extension, compared ignoring case, selects a text lexicon or a
                        // compressed one; any other extension aborts the whole build with an
                        // exception naming the extension, and nothing is cached.
                        if (extension.equalsIgnoreCase(strings[34]))
                            l = new StreamTextLexicon(lexFile);
                        else
                            if (extension.equalsIgnoreCase(strings[10]))
                                l = new CompressedLexicon(lexFile);
                            else
                                throw new Exception(strings[32] + extension);
                        lexicons[i] = l;

                        // This option change must happen before the PropSpellingSession is built,
                        // because the session is created from settings afterwards.
                        if (lexFileNames[i].equals(strings[31]) || lexFileNames[i].equals(strings[18]))
                        {
                            // Some lexicon files change one of the options set above
                            setSetting(strings[17], strings[8]);
                        }
                    }
                    finally
                    {
                        // Runs whether or not the lexicon was built, so each resource stream is
                        // closed even when the extension is rejected.
                        if (lexFile != null)
                        {
                            lexFile.close();
                            lexFile = null;
                        }
                    }
                }


                // Built from the finished settings and lexicons, then cached in the HTTP session
                // so later requests by the same user skip the file loading.
                psession = new PropSpellingSession(settings);
                psession.setLexicons(lexicons);
                setSessionValue(strings[21], psession);

                return psession;
            }
            else
            {
                return psession;
            }
        }


        /**
         * Loads the SpellingSession for this request, creating a
         * transient temporary lexicon from the data stored in the user's
         * persistent lexicon. This lexicon is added to a clone of the
         * spell session returned by getSpellSession().
         */
        private PropSpellingSession cloneSessionWithTemp () throws Exception
        {
            // Cloning can still trigger the first build of the cached session through
            // getSpellSession.
            PropSpellingSession session = (PropSpellingSession)
                    getSpellSession().clone();

            // Add the user's lexicon as a temporary lexicon.
            session.setTempLexicon(loadUserLexicon());

            return session;
        }


        /**
         * Reads the user's stored bytes for a fixed name; when nothing is stored the result is a
         * new, empty StreamTextLexicon instead of null.
         */
        private StreamTextLexicon loadUserLexicon () throws Exception
        {
            // Load the user's lexicon
            byte[] lexiconData = (byte[]) appContext.load(strings[4],
                    strings[5], getUserKey());

            StreamTextLexicon lexicon;
            if (lexiconData == null)
                lexicon = new StreamTextLexicon();
            else
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(lexiconData);
                lexicon = new StreamTextLexicon(bais);
            }

            return lexicon;
        }


        /**
         * Prepares an encoded string for decoding.
         */
        private static char[] toXorChars (String str)
        {
            // Only a one-char array is changed, by XOR of its single char with 0x10; longer arrays
            // are returned as they are.
            char[] chars = str.toCharArray();
            if (chars.length < 2)
                chars[0] ^= 0x10;
            return chars;
        }


        /**
         * Decodes an encoded string.
         */
        private static String xorDecode (char[] chars)
        {
            int count = chars.length;
            for (int i = 0; i < count; i++)
            {
                char nextc = (char) 0;
                switch (i % 5)
                {
                    case 0:
                        nextc = (char) 'x';
                        break;
                    case 1:
                        nextc = (char) 2;
                        break;
                    case 2:
                        nextc = (char) '7';
                        break;
                    case 3:
                        nextc = (char) 'M';
                        break;
                    case 4:
                        nextc = (char) 16;
                        break;
                }
                chars[i] ^= nextc;
            }

            return new String(chars).intern();
        }


        /**
         * Encoded strings used by this handler.
         */
        private static String[] strings = new String[]

                {
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                        xorDecode(toXorChars("")),
                };
    }


    /**
     * Null until the first getSpellSession call on this servlet builds it.
     */
    Properties settings = null;


    /**
     * The base class is initialized first; then the name is recorded, the license key is set, and
     * the notifier is registered.
     */
    @Override
    public void initialize (ServletConfig config) throws ServletException
    {
        super.initialize(config);

        servletName = config.getServletName();


        LicenseKey.setKey(licenseKeyValue);
        try
        {
            // Registration errors are wrapped in a ServletException, so the servlet fails to
            // initialize instead of running without the notifier.
            RuntimeState.getService().register(registrationArgs[0],
                    registrationArgs[1], new UserNotifier()
                    {
                        // Built once when the anonymous class loads, using that class's own XOR
                        // pair below.
                        private static String[] strings = new String[]
                                {
                                        decryptString(decodeString("")),
                                        decryptString(decodeString("")),
                                };

                        public void notifyUserWithDetail (UserKey userKey,
                                                          String appName, String type, String detail)
                        {
                            // Only notifications whose app name equals a fixed constant act; type
                            // and detail are ignored.
                            if (appName.equals(strings[1]))
                            {
                                // Removes one attribute from every HTTP session the session
                                // manager lists for the notified user id.
                                Iterator i = SessionManager.getInstance().
                                        userSessions(userKey.userID);
                                while (i.hasNext())
                                    ((HttpSession) i.next()).
                                            removeAttribute(strings[0]);
                            }
                        }

                        // Notifications without detail are ignored.
                        public void notifyUser (UserKey userKey, String appName, String type)
                        {
                        }

                        // Same one-char rule as toXorChars, with 0x28 as the value.
                        private static char[] decodeString (String str)
                        {
                            char[] chars = str.toCharArray();
                            if (chars.length < 2)
                                chars[0] ^= (char) 0x28;
                            return chars;
                        }

                        // Same five-position XOR scheme as xorDecode, with its own five key
                        // values.
                        private static String decryptString (char[] chars)
                        {
                            int count = chars.length;
                            for (int i = 0; i < count; i++)
                            {
                                char nextc = (char) 0;
                                switch (i % 5)
                                {
                                    case 0:
                                        nextc = (char) 'k';
                                        break;
                                    case 1:
                                        nextc = (char) '<';
                                        break;
                                    case 2:
                                        nextc = (char) '/';
                                        break;
                                    case 3:
                                        nextc = (char) '\'';
                                        break;
                                    case 4:
                                        nextc = (char) '(';
                                        break;
                                }
                                chars[i] ^= nextc;
                            }

                            return new String(chars).intern();
                        }

                    });
        }
        catch (Exception exc)
        {
            throw new ServletException(exc);
        }
    }


    /**
     * Used only by the static constants of the outer class; a one-char array has its char XORed
     * with 0x31, and longer arrays are returned unchanged.
     */
    private static char[] decodeString (String str)
    {
        char[] chars = str.toCharArray();
        if (chars.length < 2)
            chars[0] ^= (char) 0x31;
        return chars;
    }


    /**
     * Five-position cyclic XOR like the handler's xorDecode, but with this class's own key; the
     * result is interned.
     */
    private static String decryptString (char[] chars)
    {
        int count = chars.length;
        for (int i = 0; i < count; i++)
        {
            char nextc = (char) 0;
            switch (i % 5)
            {
                case 0:
                    nextc = (char) 'f';
                    break;
                case 1:
                    nextc = (char) 20;
                    break;
                case 2:
                    nextc = (char) '0';
                    break;
                case 3:
                    nextc = (char) 'm';
                    break;
                case 4:
                    nextc = (char) '1';
                    break;
            }
            chars[i] ^= nextc;
        }

        return new String(chars).intern();
    }


    /**
     * Decoded once during class initialization and fixed afterwards.
     */
    public static final String attributeName = decryptString(
            decodeString(""));
    public static final String lexiconName = decryptString(
            decodeString(""));
    public static final String cacheName = decryptString(
            decodeString(""));
    public static final String dictionaryName = decryptString(
            decodeString(""));


    public static final String keyName = decryptString(decodeString(""));
    public static final String typeName = decryptString(decodeString(""));
    public static final String groupName = decryptString(
            decodeString(""));
    public static final String storeName = decryptString(decodeString(""));
    // Registration parameters.
    private static String[] registrationArgs = new String[]
            {
                    decryptString(decodeString("")),
                    decryptString(decodeString("")),
            };

    // Wintertree SSCE license key (placeholder value)
    private static int licenseKeyValue = 0;
}
