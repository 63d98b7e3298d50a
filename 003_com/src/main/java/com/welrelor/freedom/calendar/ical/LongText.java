package com.welrelor.freedom.calendar.ical;

public class LongText {
	public static String fromLongA(long code) {
		return fromLong(code, 4, 97, 5);
	}
	public static String fromLongB(long code) {
		return fromLong(code, 4, 0, 7);
	}

	public static String fromLongC(long code) {
		return fromLong(code, 4, 45, 7);
	}

	/** The callers' one-argument form names no code layout: it decodes nothing and gives the number back as text. */
	public static String fromLong(long code) {
		return Long.toString(code);
	}

	public static String fromLong(long code, int codeParts, int startCode, int bits) {
		boolean test = DatabaseType.testMode;
		StringBuffer msg = new StringBuffer();
		for (int i = 0; code >>> (64 - codeParts) > i; i++) {
			msg.append((char) (startCode + ((code >> (i * bits)) & ((1L << bits) - 1))));
			if (test)
				break;
		}
		return msg.toString();
	}
}
