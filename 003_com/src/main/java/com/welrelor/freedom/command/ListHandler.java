/*
 * Answers one request type from a connection in state 4 with a fixed reply. The request's query
 * element is linked to a new reply stanza that keeps the request's tertiary value and connection.
 * Five child elements are then attached to the query before the reply is queued on the connection.
 * Other request types are logged, and connections in other states get status 401.
 */
package com.welrelor.freedom.command;

import com.welrelor.freedom.server.StatusException;
import com.welrelor.freedom.attributes.Handler;
import com.welrelor.freedom.attributes.Message2;
import com.welrelor.util.AbstractLogger;

public class ListHandler implements Handler {
	private static String[] strings = new String[]{decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

	public void handle(Message2 stanza) throws Exception {
		// State 4 is set by AuthHandler after a successful login.
		if (stanza.getContext().getState() == 4) {
			if (stanza.getSecondary().equals(strings[3])) {
				Message2 query = stanza.findChild(strings[6]);
				Message2 reply = new Message2(strings[1]);
				reply.setTertiary(stanza.getTertiary());
				reply.setContext(stanza.getContext());
				reply.setSecondary(strings[2]);
				reply.attachTo(query);
				// The first child carries three attributes; the other four share one element name
				// and one attribute name and differ only in that attribute's value.
				Message2 item0 = new Message2(strings[17]);
				item0.setAttribute(strings[5], strings[11]);
				item0.setAttribute(strings[9], strings[16]);
				item0.setAttribute(strings[14], strings[15]);
				query.attachTo(item0);
				Message2 item1 = new Message2(strings[4]);
				item1.setAttribute(strings[13], strings[12]);
				query.attachTo(item1);
				Message2 item2 = new Message2(strings[4]);
				item2.setAttribute(strings[13], strings[0]);
				query.attachTo(item2);
				Message2 item3 = new Message2(strings[4]);
				item3.setAttribute(strings[13], strings[7]);
				query.attachTo(item3);
				Message2 item4 = new Message2(strings[4]);
				item4.setAttribute(strings[13], strings[1]);
				query.attachTo(item4);
				reply.attachToContext();
				if (Config.mode == 0) {
					return;
				}
			}
			// Unmatched request types are logged at level 16 with the whole stanza, and no reply
			// is sent.
			AbstractLogger.getLogger().logMessageAt(16, strings[10] + stanza.toString());
			return;
		}
		throw new StatusException(401, strings[8]);
	}

	// Decodes the obfuscated string constants
	private static char[] decodeChars(String input) {
		// A single-character input has its char XORed with 119 first.
		char[] cs = input.toCharArray();
		if (cs.length < 2) {
			cs[0] = (char) (cs[0] ^ 119);
		}
		return cs;
	}

	/**
	 * The keys by index modulo 5 are 13, 58, 106, 78 and 119; index 6 gives 6 % 5 = 1, key 58.
	 */
	private static String decodeString(char[] cs) {
		int p = 0;
		int q = cs.length;
		while (q > p) {
			char c = cs[p];
			int x;
			switch (p % 5) {
				case 0:
					x = 13;
					break;
				case 1:
					x = 58;
					break;
				case 2:
					x = 106;
					break;
				case 3:
					x = 78;
					break;
				default:
					x = 119;
					break;
			}
			cs[p] = (char) (c ^ x);
			p++;
		}
		return new String(cs).intern();
	}
}
