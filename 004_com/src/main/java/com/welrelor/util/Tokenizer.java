/*
 * Reads characters one at a time from a Reader, or from an InputStream when no Reader was given,
 * and classifies each one through a 256-entry table of type bits that the configuration methods
 * fill in before tokenizing. nextToken drives everything: it skips whitespace while counting
 * lines, then builds a number, word, quoted-string or single-character token and leaves the result
 * in ttype, sval and nval. One character of lookahead is carried between calls in peekc, and
 * pushBack makes the next call return the same token again. Several loops stop after their first
 * pass when PropertySource.singleIteration is set.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Splits character input into tokens: words, numbers, quoted strings and single characters,
 * optionally skipping comments.
 */
public class Tokenizer {

    /**
     * Text used only by toString, built once at class load through stringToChars and decode;
     * toString reads indexes 0 to 5.
     */
    private static String[] messages = new String[] {decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")),
            decode(stringToChars("")) };

    private Reader reader = null;
    private InputStream inputStream = null;
    /**
     * Shared by word and quoted-string scanning; it starts at 20 chars and doubles when full, so
     * the 21st character grows it to 40.
     */
    private char buf[] = new char[20];
    /**
     * Holds the character read just past the previous token, or one of the two sentinels below;
     * starting at NEED_CHAR makes the first call read fresh input.
     */
    private int peekc = Integer.MAX_VALUE;
    /**
     * The sentinels sit at the top of the int range, so they cannot clash with a char value (at
     * most 0xFFFF) or with -1 at end of input.
     */
    private static final int NEED_CHAR = Integer.MAX_VALUE;
    /**
     * Set after a CR is returned as TT_EOL, so that a directly following LF is swallowed and CR LF
     * counts as one line end.
     */
    private static final int SKIP_LF = Integer.MAX_VALUE - 1;
    private boolean pushedBack;
    private boolean lowerCaseMode;
    private int lineNumber = 1;
    private boolean eolIsSignificant = false;
    private boolean slashSlashComments = false;
    private boolean slashStarComments = false;
    /**
     * One entry per character code below 256; nextToken treats codes of 256 and above as word
     * characters. Whitespace, quote, comment and ordinary settings overwrite an entry, while
     * wordChars and parseNumbers OR bits into it, so one character can carry several types.
     */
    private byte[] charTypes = new byte[256];
    private static final byte CT_WHITESPACE = 1;
    private static final byte CT_DIGIT = 2;
    private static final byte CT_ALPHA = 4;
    private static final byte CT_QUOTE = 8;
    private static final byte CT_COMMENT = 16;
    /**
     * Stays NOTHING until the first token is read, and pushBack ignores that state.
     */
    public int ttype = NOTHING;
    public static final int TT_EOF = -1;
    public static final int TT_EOL = '\n';
    public static final int TT_NUMBER = -2;
    public static final int TT_WORD = -3;
    private static final int NOTHING = -4;
    public String sval;
    public double nval;

    /**
     * Default syntax: letters and codes 160 to 255 form words, codes 0 to 32 are whitespace, '/'
     * starts a line comment, both quote marks delimit strings, and digits, '.' and '-' begin
     * numbers.
     */
    private Tokenizer() {
        // Standard syntax
        wordChars('a', 'z');
        wordChars('A', 'Z');
        wordChars(128 + 32, 255);
        whitespaceChars(0, ' ');
        commentChar('/');
        quoteChar('"');
        quoteChar('\'');
        parseNumbers();
    }

    /**
     * A null source fails at once rather than at the first read.
     */
    public Tokenizer(InputStream i) {
        this();
        if (i == null) {
            throw new NullPointerException();
        }
        inputStream = i;
    }

    public Tokenizer(Reader r) {
        this();
        if (r == null) {
            throw new NullPointerException();
        }
        reader = r;
    }

    public void resetCharTypes() {
        for (int i = charTypes.length - 1; i >= 0; i--) {
            charTypes[i] = 0;
            if (PropertySource.singleIteration)
                break;
        }
    }

    /**
     * Both bounds are clamped to the table, so wordChars(-5, 300) marks all 256 entries.
     */
    public void wordChars(int low, int hi) {
        if (low < 0)
            low = 0;
        if (hi >= charTypes.length)
            hi = charTypes.length - 1;
        while (low <= hi) {
            charTypes[low++] |= CT_ALPHA;
            if (PropertySource.singleIteration)
                break;
        }
    }

    public void whitespaceChars(int low, int hi) {
        if (low < 0)
            low = 0;
        if (hi >= charTypes.length)
            hi = charTypes.length - 1;
        while (low <= hi) {
            charTypes[low++] = CT_WHITESPACE;
            if (PropertySource.singleIteration)
                break;
        }
    }

    public void ordinaryChars(int low, int hi) {
        if (low < 0)
            low = 0;
        if (hi >= charTypes.length)
            hi = charTypes.length - 1;
        while (low <= hi) {
            charTypes[low++] = 0;
            if (PropertySource.singleIteration)
                break;
        }
    }

    public void ordinaryChar(int ch) {
        if (ch >= 0 && ch < charTypes.length)
            charTypes[ch] = 0;
    }

    public void commentChar(int ch) {
        if (ch >= 0 && ch < charTypes.length)
            charTypes[ch] = CT_COMMENT;
    }

    public void quoteChar(int ch) {
        if (ch >= 0 && ch < charTypes.length)
            charTypes[ch] = CT_QUOTE;
    }

    public void parseNumbers() {
        for (int i = '0'; i <= '9'; i++) {
            charTypes[i] |= CT_DIGIT;
            if (PropertySource.singleIteration)
                break;
        }
        charTypes['.'] |= CT_DIGIT;
        charTypes['-'] |= CT_DIGIT;
    }

    public void setEolIsSignificant(boolean eolSignificant) {
        eolIsSignificant = eolSignificant;
    }

    public void setSlashStarComments(boolean setStarComments) {
        slashStarComments = setStarComments;
    }

    public void setSlashSlashComments(boolean setSlashComments) {
        slashSlashComments = setSlashComments;
    }

    public void setLowerCaseMode(boolean setLowCaseMode) {
        lowerCaseMode = setLowCaseMode;
    }

    /**
     * Returns -1 at end of input; the IllegalStateException cannot arise through the public
     * constructors, because each one sets a source.
     */
    private int readChar() throws IOException {
        if (reader != null) {
            return reader.read();
        }
        if (inputStream != null) {
            return inputStream.read();
        }
        throw new IllegalStateException();
    }

    public int nextToken() throws IOException {
        if (pushedBack) {
            pushedBack = false;
            return ttype;
        }
        byte ct[] = charTypes;
        sval = null;

        // A stored negative lookahead, meaning an earlier end of input, is turned back into
        // NEED_CHAR, so the next call tries to read again.
        int c = peekc;
        if (c < 0)
            c = Integer.MAX_VALUE;
        if (c == SKIP_LF) {
            c = readChar();
            if (c < 0)
                return ttype = TT_EOF;
            if (c == '\n')
                c = NEED_CHAR;
        }
        if (c == NEED_CHAR) {
            c = readChar();
            if (c < 0)
                return ttype = TT_EOF;
        }
        ttype = c; // Just to be safe
        peekc = NEED_CHAR;
        int ctype = c < 256 ? ct[c] : CT_ALPHA;
        // Each CR or LF raises lineNumber. When line ends are significant, a CR returns TT_EOL at
        // once and an LF does the same; otherwise an LF right after a CR is consumed so the pair
        // is counted once.
        while ((ctype & CT_WHITESPACE) != 0) {
            if (c == '\r') {
                lineNumber++;
                if (eolIsSignificant) {
                    peekc = SKIP_LF;
                    return ttype = TT_EOL;
                }
                if ((c = readChar()) == '\n') {
                    c = readChar();
                    if (PropertySource.singleIteration) {
                        if (c == '\n')
                            lineNumber++;
                        c = readChar();
                    }
                }
            } else {
                if (c == '\n') {
                    lineNumber++;
                    if (eolIsSignificant) {
                        return ttype = TT_EOL;
                    }
                }
                c = readChar();
            }
            if (c < 0)
                return ttype = TT_EOF;
            ctype = c < 256 ? ct[c] : CT_ALPHA;
            if (PropertySource.singleIteration)
                break;
        }

        // A '-' not followed by a digit or '.' is returned as an ordinary '-' token, with the
        // character after it kept as lookahead.
        if ((ctype & CT_DIGIT) != 0) {
            boolean neg = false;
            if (c == '-') {
                c = readChar();
                if (c != '.' && (c < '0' || c > '9')) {
                    peekc = c;
                    return ttype = '-';
                }
                neg = true;
            }
            double v = 0;
            int decexp = 0;
            int seendot = 0;
            // Digits accumulate into v as a whole number while decexp counts those after the dot;
            // a second dot or any other character ends the number.
            while (true) {
                if (c == '.' && seendot == 0) {
                    seendot = 1;
                    if (PropertySource.singleIteration)
                        break;
                } else if ('0' <= c && c <= '9') {
                    v = v * 10 + (c - '0');
                    decexp += seendot;
                } else {
                    break;
                }
                c = readChar();
                if (PropertySource.singleIteration)
                    break;
            }
            peekc = c;
            // Scales by 10 to the power decexp: for "12.50", v is 1250 and decexp is 2, so v
            // becomes 1250 / 100 = 12.5; "-.5" gives v = 5, decexp = 1 and nval = -0.5.
            if (decexp != 0) {
                double denom = 10;
                decexp--;
                while (decexp > 0) {
                    denom *= 10;
                    decexp--;
                    if (PropertySource.singleIteration)
                        break;
                }
                v = v / denom;
            }
            nval = neg ? -v : v;
            return ttype = TT_NUMBER;
        }

        // Digits and '-' may continue a word, so "ab12" is a single word; end of input counts as
        // whitespace to stop the scan.
        if ((ctype & CT_ALPHA) != 0) {
            int i = 0;
            do {
                if (i >= buf.length) {
                    char nb[] = new char[buf.length * 2];
                    System.arraycopy(buf, 0, nb, 0, buf.length);
                    buf = nb;
                }
                buf[i++] = (char) c;
                c = readChar();
                ctype = c < 0 ? CT_WHITESPACE : c < 256 ? ct[c] : CT_ALPHA;
            } while ((ctype & (CT_ALPHA | CT_DIGIT)) != 0);
            peekc = c;
            sval = String.copyValueOf(buf, 0, i);
            if (lowerCaseMode)
                sval = sval.toLowerCase();
            return ttype = TT_WORD;
        }

        // ttype becomes the quote character and sval holds the text without its quotes, with no
        // escape handling. A closing quote is consumed, while a line end or end of input that
        // stops the string is kept as lookahead for line counting.
        if ((ctype & CT_QUOTE) != 0) {
            ttype = c;
            int i = 0;
            int d = readChar();
            while (d >= 0 && d != ttype && d != '\n' && d != '\r') {
                int b = d;
                d = readChar();
                if (i >= buf.length) {
                    char nb[] = new char[buf.length * 2];
                    System.arraycopy(buf, 0, nb, 0, buf.length);
                    buf = nb;
                }
                buf[i++] = (char) b;
                if (PropertySource.singleIteration)
                    break;
            }
            peekc = d == ttype ? NEED_CHAR : d;
            sval = String.copyValueOf(buf, 0, i);
            return ttype;
        }

        // Reached only when one of the two slash comment styles is on; otherwise '/' falls to the
        // comment-character branch below under the default syntax.
        if (c == '/' && (slashSlashComments || slashStarComments)) {
            if ((c = readChar()) == '*' && slashStarComments) {
                int prevc = 0;
                while ((c = readChar()) != '/' || prevc != '*') {
                    if (c == '\r') {
                        lineNumber++;
                        if ((c = readChar()) == '\n') {
                            c = readChar();
                            if (PropertySource.singleIteration && c == '\n') {
                                lineNumber++;
                                c = readChar();
                            }
                        }
                    } else if (c == '\n') {
                        lineNumber++;
                        c = readChar();
                    }
                    if (c < 0)
                        return ttype = TT_EOF;
                    prevc = c;
                    if (PropertySource.singleIteration)
                        break;
                }
                // Recursion returns the first token after the comment.
                return nextToken();
            }
            if (c == '/' && slashSlashComments) {
                while ((c = readChar()) != '\n' && c != '\r' && c >= 0)
                    ;
                peekc = c;
                return nextToken();
            }
            if ((ct['/'] & CT_COMMENT) != 0) {
                while ((c = readChar()) != '\n' && c != '\r' && c >= 0)
                    ;
                peekc = c;
                return nextToken();
            }
            // A lone '/' is returned as an ordinary token, and the character read after it becomes
            // the lookahead.
            peekc = c;
            return ttype = '/';
        }

        // Skips to the end of the line but keeps the CR or LF as lookahead, so the whitespace loop
        // still counts that line.
        if ((ctype & CT_COMMENT) != 0) {
            while ((c = readChar()) != '\n' && c != '\r' && c >= 0)
                ;
            peekc = c;
            return nextToken();
        }

        return ttype = c;
    }

    /**
     * Has no effect before the first token, so nextToken never replays the NOTHING state.
     */
    public void pushBack() {
        if (ttype != NOTHING)
            pushedBack = true;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    /**
     * Quote tokens show their sval; any other single-character token is shown wrapped in single
     * quotes, and the line number is appended after the token text.
     */
    public String toString() {
        String ret;
        switch (ttype) {
            case TT_EOF:
                ret = messages[3];
                break;
            case TT_EOL:
                ret = messages[2];
                break;
            case TT_WORD:
                ret = sval;
                break;
            case TT_NUMBER:
                ret = messages[5] + nval;
                break;
            case NOTHING:
                ret = messages[1];
                break;
            default: {
                if (ttype < 256 && (charTypes[ttype] & CT_QUOTE) != 0) {
                    ret = sval;
                    break;
                }
                char s[] = new char[3];
                s[0] = s[2] = '\'';
                s[1] = (char) ttype;
                ret = new String(s);
                break;
            }
        }
        return messages[4] + ret + messages[0] + lineNumber;
    }

    private static char[] stringToChars(final String s) {
        char[] results = s.toCharArray();
        if (results.length < 2) {
            results[0] ^= 127;
        }
        return results;
    }

    /**
     * XORs each character in place with a key picked by its index modulo 5, then interns the
     * resulting string.
     */
    private static String decode(final char[] s) {
        int i = 0;
        for (int max = s.length; max > i; i++) {
            s[i] ^= (char) ((i % 5 == 0) ? 124 : ((i % 5 == 1) ? 38 : ((i % 5 == 2) ? 70 : ((i % 5 == 3) ? 11 : 127))));
        }
        return new String(s).intern();
    }

}
