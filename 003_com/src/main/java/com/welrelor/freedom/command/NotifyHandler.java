/*
 * When the public static enabled flag is true, sends a notification on the stanza's connection. A
 * new stanza is linked with the incoming one and with a nested result, hostname and gateway tree,
 * then queued with attachToContext. When the flag is false, handle does nothing.
 */
package com.welrelor.freedom.command;

import com.welrelor.freedom.server.StatusException;
import com.welrelor.freedom.attributes.Handler;
import com.welrelor.freedom.attributes.Message2;

public class NotifyHandler implements Handler {
	/**
	 * Static and shared by every instance; Java's default leaves it false until some code sets it.
	 */
	public static boolean enabled;
	private static String[] strings = new String[]{decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

	public void handle(Message2 stanza) throws StatusException {
		if (enabled) {
			Message2 notify = new Message2(strings[6]);
			notify.setContext(stanza.getContext());
			notify.setSecondary(strings[2]);
			// Unlike the other handlers, no tertiary value is copied from the request.
			notify.attachTo(stanza);
			Message2 result = new Message2(strings[2]);
			result.setAttribute(strings[3], strings[5]);
			Message2 hostname = new Message2(strings[0]);
			hostname.setKey(strings[1]);
			Message2 gateway = new Message2(strings[4]);
			// Each attachTo call links its argument to the receiver: gateway to hostname, hostname
			// to result, and result to notify.
			hostname.attachTo(gateway);
			result.attachTo(hostname);
			notify.attachTo(result);
			notify.attachToContext();
		}
	}

	// Decodes the obfuscated string constants
	private static char[] decodeChars(String input) {
		char[] cs = input.toCharArray();
		if (cs.length < 2) {
			cs[0] = (char) (cs[0] ^ 41);
		}
		return cs;
	}

	/**
	 * The XOR keys by index modulo 5 are 87, 51, 82, 52 and 41; a one-char input was first XORed
	 * with 41 in decodeChars.
	 */
	private static String decodeString(char[] cs) {
		int p = 0;
		int q = cs.length;
		while (q > p) {
			char c = cs[p];
			int x;
			switch (p % 5) {
				case 0:
					x = 87;
					break;
				case 1:
					x = 51;
					break;
				case 2:
					x = 82;
					break;
				case 3:
					x = 52;
					break;
				default:
					x = 41;
					break;
			}
			cs[p] = (char) (c ^ x);
			p++;
		}
		return new String(cs).intern();
	}
}
