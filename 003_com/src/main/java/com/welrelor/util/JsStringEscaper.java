/*
 * Copies a character stream while escaping it for a quoted script string. Newline, carriage
 * return, tab, both quote marks, backslash and '<' each map to a fixed entry of escapes. Any other
 * char below 32 or above 127 becomes escapes[1] followed by its high and low bytes in hex. All
 * other chars pass through unchanged.
 */
package com.welrelor.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class JsStringEscaper {

	public static void escapeStream(Reader r, Writer w) throws IOException {
		boolean n = AbstractLogger.quiet;
		do {
			int c = r.read();
			// End of stream ends the copy, unless AbstractLogger.quiet is set.
			if (c == -1 && !n)
				return;
			switch (c) {
			case 10: // '\n'
				w.write(escapes[0]);
				// In a do-while, continue jumps to the !n test, so the loop reads the next char;
				// when quiet is set, cases fall through and the loop ends after one char.
				if (!n) {
					continue;
				}

			case 13: // '\r'
				w.write(escapes[7]);
				if (!n) {
					continue;
				}

			case 9: // '\t'
				w.write(escapes[5]);
				if (!n) {
					continue;
				}

			case 39: // '\''
				w.write(escapes[2]);
				if (!n) {
					continue;
				}

			case 34: // '"'
				w.write(escapes[4]);
				if (!n) {
					continue;
				}

			case 92: // '\\'
				w.write(escapes[3]);
				if (!n) {
					continue;
				}

			case 60: // '<'
				w.write(escapes[6]);
				if (!n) {
					continue;
				}

			default:
				// For example, c = 0xE9 writes escapes[1], then toHex(0x00) and toHex(0xE9); c =
				// 'A' (65) falls to the plain write below.
				if (c < 32 || c > 127) {
					w.write(escapes[1]);
					w.write(HexCodec.toHex((byte) (c >>> 8)));
					w.write(HexCodec.toHex((byte) c));
					if (!n) {
						continue;
					}

				}
				w.write(c);
				break;
			}
		} while (!n);
	}

	private static String escapes[] = { xorDecode(xorChars("")),
			xorDecode(xorChars("")), xorDecode(xorChars("")),
			xorDecode(xorChars("")), xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")),
			xorDecode(xorChars("")) };

	private static char[] xorChars(String x) {
		char[] zz = x.toCharArray();
		if (zz.length < 2) {
			zz[0] ^= 0x4D;
		}
		return zz;
	}

	private static String xorDecode(char[] x) {
		final int l = x.length;
		for (int i = 0; i < l; i++) {
			x[i] ^= i % 5 == 0 ? 0x35 : i % 5 == 1 ? 0x75 : i % 5 == 2 ? 0x6c
					: i % 5 == 3 ? 0x39 : 0x4d;

		}
		return new String(x).intern();
	}

}
