package com.welrelor.util;

import java.io.IOException;
import java.io.Reader;

/**
 * A tokenizer with the syntax calls of <code>java.io.StreamTokenizer</code>, except that a
 * backslash in a quoted string is kept as it is (so "C:\data" stays C:\data). It reads words,
 * quoted strings, comments to the end of the line and, when asked, ends of line ("\r", "\n" or
 * "\r\n" give one TT_EOL). Numbers are not parsed: digits are what the syntax makes them.
 */
public class NoEscapeStreamTokenizer {

	public static final int TT_EOF = -1;
	public static final int TT_EOL = '\n';
	public static final int TT_WORD = -3;

	private static final byte CT_WHITESPACE = 1;
	private static final byte CT_ALPHA = 2;
	private static final byte CT_QUOTE = 4;
	private static final byte CT_COMMENT = 8;

	public int ttype;
	public String sval;

	private Reader reader;
	private byte[] ctype = new byte[256];
	private boolean eolIsSignificant;
	// a character read ahead, or -2 when none
	private int peek = -2;

	public NoEscapeStreamTokenizer(Reader reader) {
		this.reader = reader;
	}

	/** Makes every character ordinary. */
	public void resetSyntax() {
		for (int i = 0; i < ctype.length; i++)
			ctype[i] = 0;
	}

	public void whitespaceChars(int low, int hi) {
		setType(low, hi, CT_WHITESPACE);
	}

	public void wordChars(int low, int hi) {
		setType(low, hi, CT_ALPHA);
	}

	public void commentChar(int ch) {
		setType(ch, ch, CT_COMMENT);
	}

	public void quoteChar(int ch) {
		setType(ch, ch, CT_QUOTE);
	}

	public void eolIsSignificant(boolean flag) {
		eolIsSignificant = flag;
	}

	private void setType(int low, int hi, byte type) {
		if (low < 0) low = 0;
		if (hi >= ctype.length) hi = ctype.length - 1;
		for (int i = low; i <= hi; i++)
			ctype[i] = type;
	}

	private int read() throws IOException {
		if (peek != -2) {
			int c = peek;
			peek = -2;
			return c;
		}
		return reader.read();
	}

	// characters above the table are word characters, as in StreamTokenizer
	private byte typeOf(int c) {
		return c < 256 ? ctype[c] : CT_ALPHA;
	}

	/** Reads the next token; its type is returned and left in ttype, its text in sval. */
	public int nextToken() throws IOException {
		sval = null;
		int c = read();
		while (true) {
			if (c == -1)
				return ttype = TT_EOF;
			if (c == '\r' || c == '\n') {
				if (c == '\r') {
					int next = read();
					if (next != '\n')
						peek = next;
				}
				if (eolIsSignificant)
					return ttype = TT_EOL;
				c = read();
				continue;
			}
			byte t = typeOf(c);
			if (t == CT_WHITESPACE) {
				c = read();
			} else if (t == CT_COMMENT) {
				while (c != -1 && c != '\r' && c != '\n')
					c = read();
			} else {
				break;
			}
		}
		byte t = typeOf(c);
		StringBuffer buf = new StringBuffer();
		if (t == CT_ALPHA) {
			while (c != -1 && typeOf(c) == CT_ALPHA) {
				buf.append((char) c);
				c = read();
			}
			peek = c;
			sval = buf.toString();
			return ttype = TT_WORD;
		}
		if (t == CT_QUOTE) {
			int quote = c;
			// as in StreamTokenizer, a string ends at its quote or at the end of the line
			c = read();
			while (c != -1 && c != quote && c != '\r' && c != '\n') {
				buf.append((char) c);
				c = read();
			}
			if (c != quote)
				peek = c;
			sval = buf.toString();
			return ttype = quote;
		}
		return ttype = c;
	}
}
