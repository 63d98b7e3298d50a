/*
 * Ends a connection: it creates a Command for the connection with a fixed text constant, then
 * closes the connection.
 */
package com.welrelor.freedom.command;

import com.welrelor.freedom.server.Connection2;
import com.welrelor.freedom.attributes.Command;
import com.welrelor.freedom.attributes.Handler;
import com.welrelor.freedom.attributes.Message2;

public class LogoutHandler implements Handler {
	private static String target = decodeString(decodeChars(""));

	public void handle(Message2 data) {
		Connection2 context = data.getContext();
		// The Command is not stored, and handle keeps no reference to it.
		new Command(context, target);
		// Any Throwable from close is swallowed, so handle never reports a failed close.
		try {
			context.close();
		} catch (Throwable th) {
		}
	}

	// Decodes the obfuscated string constant
	private static char[] decodeChars(String input) {
		char[] cs = input.toCharArray();
		if (cs.length < 2) {
			cs[0] = (char) (cs[0] ^ 78);
		}
		return cs;
	}

	/**
	 * The XOR keys by index modulo 5 are 35, 1, 123, 48 and 78.
	 */
	private static String decodeString(char[] cs) {
		int p = 0;
		int q = cs.length;
		while (q > p) {
			char c = cs[p];
			int x;
			switch (p % 5) {
				case 0:
					x = 35;
					break;
				case 1:
					x = 1;
					break;
				case 2:
					x = 123;
					break;
				case 3:
					x = 48;
					break;
				default:
					x = 78;
					break;
			}
			cs[p] = (char) (c ^ x);
			p++;
		}
		return new String(cs).intern();
	}
}
