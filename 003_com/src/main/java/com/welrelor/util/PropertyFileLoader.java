/*
 * Parses a key/value file into this TypedProperties through put, one pair per entry. A
 * TokenReader, set up so that any run of non-space chars or a double-quoted string is one token,
 * feeds a loop that expects a key token then a value token. Line ends are counted so that errors
 * can report the location. Any other token shape stops the load with an IOException.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class PropertyFileLoader extends TypedProperties {

	private Hashtable entries = new Hashtable();
	private int lineNumber;

	@Override
	public void load(InputStream is) throws IOException {

		// When AbstractLogger.quiet is set, the cases below fall through and the loop runs one
		// pass only.
		boolean lx = AbstractLogger.quiet;

		entries.clear();
		lineNumber = 1;

		InputStreamReader ir = new InputStreamReader(is, messages[3]);
		TokenReader tr = new TokenReader(ir);
		// Chars 0 to 32 separate tokens, '!' to 0xFF form words, '#' starts a comment, line ends
		// come back as tokens, and '"' quotes a value with spaces.
		tr.resetCharTypes();
		tr.setWhitespaceChars('\000', ' ');
		tr.setWordChars('!', '\377');
		tr.commentChar('#');
		tr.setEolIsSignificant(true);
		tr.quoteChar('\"');

		boolean populated = false;

		while (!populated) {
			int t;
			// -1 is end of input, 10 a line end and -3 a word; a quoted string reports the quote
			// char itself as its type.
			tokens: switch (t = tr.nextToken()) {

			case -1: // end of input
				populated = true;
				if (!lx) {
					break;
				}

			case 10: // end of line
				lineNumber++;
				if (!lx) {
					break;
				}

			case -3: // word
			case '\"':
				String key = tr.sval;
				// The value must follow the key on the same line. For `name "John"`, the pair name
				// -> John is stored. For a key alone on a line, the next token is 10, which throws
				// with type 10 and the line number.
				switch (t = tr.nextToken()) {
				case -1:
					throw new IOException(messages[2] + describeLocation());

				case -3:
				case '\"':
					this.put(key, tr.sval);
					if (!lx) {
						break tokens;
					}

				default:
					throw new IOException(messages[4] + t
							+ describeLocation());
				}

			default:
				throw new IOException(messages[1] + t + describeLocation());
			}
			if (lx) {
				break;
			}
		}

		ir.close();
	}

	static private final char quoteChar = '\"';

	static private String messages[] = {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")) };

	protected int getLineNumber() {
		return lineNumber;
	}

	/**
	 * Uses the current lineNumber, so it names the line where the bad token was read.
	 */
	protected String describeLocation() {
		return messages[0] + getLineNumber();
	}

	private static char[] toXorChars(String x) {
		char[] zz = x.toCharArray();
		if (zz.length < 2) {
			zz[0] ^= 0x2f;
		}
		return zz;
	}

	private static String xorDecode(char[] x) {
		final int l = x.length;
		for (int i = 0; i < l; i++) {
			x[i] ^= i % 5 == 0 ? 0x15 : i % 5 == 1 ? 0x6d : i % 5 == 2 ? 0x34
					: i % 5 == 3 ? 0x3c : 0x2f;

		}
		return new String(x).intern();
	}

}
