/*
 * For a connection in state 4, answers one request type by linking its transport child into a
 * reply that keeps the request's tertiary value and connection, then queues the reply. Other
 * request types are logged at level 16, and connections not in state 4 are refused with 401.
 */
package com.welrelor.freedom.command;

import com.welrelor.freedom.server.StatusException;
import com.welrelor.freedom.attributes.Handler;
import com.welrelor.freedom.attributes.Message2;
import com.welrelor.util.AbstractLogger;

public class RelayHandler implements Handler {
	private static String[] strings = new String[]{decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars(""))};

	public void handle(Message2 stanza) throws Exception {
		// State 4 is the state AuthHandler sets after a successful login.
		if (stanza.getContext().getState() == 4) {
			if (stanza.getSecondary().equals(strings[1])) {
				// The reply carries back the request's own transport element rather than building
				// a new one.
				Message2 transportElement = stanza.findChild(strings[2]);
				Message2 reply = new Message2(strings[4]);
				reply.setTertiary(stanza.getTertiary());
				reply.setContext(stanza.getContext());
				reply.setSecondary(strings[3]);
				reply.attachTo(transportElement);
				reply.attachToContext();
				if (Config.mode == 0) {
					return;
				}
			}
			// Unmatched request types are only logged, together with the full stanza.
			AbstractLogger.getLogger().logMessageAt(16, strings[0] + stanza.toString());
			return;
		}
		throw new StatusException(401, strings[5]);
	}

	// Decodes the obfuscated string constants
	private static char[] decodeChars(String input) {
		char[] cs = input.toCharArray();
		if (cs.length < 2) {
			cs[0] = (char) (cs[0] ^ 118);
		}
		return cs;
	}

	/**
	 * The keys by index modulo 5 are 115, 114, 34, 123 and 118; index 9 gives 9 % 5 = 4, key 118,
	 * the same key decodeChars uses for a single char.
	 */
	private static String decodeString(char[] cs) {
		int p = 0;
		int q = cs.length;
		while (q > p) {
			char c = cs[p];
			int x;
			switch (p % 5) {
				case 0:
					x = 115;
					break;
				case 1:
					x = 114;
					break;
				case 2:
					x = 34;
					break;
				case 3:
					x = 123;
					break;
				default:
					x = 118;
					break;
			}
			cs[p] = (char) (c ^ x);
			p++;
		}
		return new String(cs).intern();
	}
}
