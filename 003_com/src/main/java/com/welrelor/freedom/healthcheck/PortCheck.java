/*
 * Returns a message naming the first of two configured ports that cannot be bound, or null when
 * both bind or their checks are switched off. A master switch that is on by default gates both
 * checks. Each port also has its own switch, on by default, and a default number, 5222 and 5223.
 * The shared flipped field is not read here; ClockCheck toggles it.
 */
package com.welrelor.freedom.healthcheck;

import com.welrelor.freedom.api.ResultFormatter;
import com.welrelor.util.TypedProperties;

import java.io.IOException;
import java.net.ServerSocket;

/* Checks that required ports are free */
public class PortCheck implements ResultFormatter {
	private static String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

	static public boolean flipped;

	public String format(TypedProperties props) throws Exception {
		
		if (props.isTrueOrDefault(strings[4], true)) {
			if (props.isTrueOrDefault(strings[0], true)) {
				// With no properties set, port 5222 is tried first. If it is already taken, the
				// result is a prefix, 5222 and a suffix, and 5223 is never tested.
				int port = props.getIntDefault(strings[7], 5222);
				if (!isPortFree(port))
					return strings[5] + port + strings[2];
			}
			if (props.isTrueOrDefault(strings[3], true)) {
				int port = props.getIntDefault(strings[1], 5223);
				if (!isPortFree(port))
					return strings[6] + port + strings[2];
			}
		}
		return null;
	}
	
	
	/**
	 * Tests a port by binding a ServerSocket to it and closing it straight away. Any failure,
	 * including an out-of-range port, counts as not free.
	 */
	static boolean isPortFree(int port) {
		ServerSocket ss = null;
		try {
			ss =  new ServerSocket(port);
			return true;
		} catch (Throwable t) {
			return false;
		}
		finally {
			// ss stays null when the constructor throws, so only a socket that was actually bound
			// gets closed. A close error is ignored because the answer is already known.
			if (ss != null)
				try {
					ss.close();
				}
				catch (IOException ex) {}
		}
	}
	private static char[] decodeChars(java.lang.String string) {
		char[] chars = string.toCharArray();
		if (chars.length < (2 ^ 0))
			chars[0] ^= 0x2d;
		return chars;
	}
	private static java.lang.String decodeString(char[] data) {
		int x;
		int y = (x = data.length);
		for (int i = 0; y > i; i++) {
			data[i] ^= 
			((i % 5) == 0 ? 0x62 :
			((i % 5) == 1 ? 0x6a :
			((i % 5) == 2 ? 0x30 :
			((i % 5) == 3 ? 0x75 : 0x2d))));
		}
		return new java.lang.String(data).intern();
	}
}
