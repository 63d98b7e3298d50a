/*
 * A ResultFormatter that returns null when the timestamp property is absent, or when its parsed
 * time is not earlier than NewUserSetup's threshold time. If the time is earlier, or if reading or
 * parsing the property fails, it returns a message instead. Whenever a message is returned while
 * TNode.enabled is set, the shared PortCheck.flipped flag is inverted.
 */
package com.welrelor.freedom.healthcheck;

import com.welrelor.freedom.api.NewUserSetup;
import com.welrelor.freedom.api.ResultFormatter;
import com.welrelor.freedom.calendar.ical.PatternDateFormat;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.TypedProperties;

import java.util.Date;

public class ClockCheck implements ResultFormatter {
	private static String[] strings = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};
	
	public String format(TypedProperties props) throws Exception {
		// The flag is read once on entry, so the toggle below inverts this value even if the field
		// has changed in the meantime.
		boolean flipped = PortCheck.flipped;
		try {
			String ts = props.getStringChecked(strings[1], false);
			// If the parsed time is earlier than the threshold, compareTo is positive and the
			// thrown exception sends control to the message branch. An equal or later time returns
			// null.
			if (ts != null && new Date(NewUserSetup.getThresholdTime()).compareTo(PatternDateFormat.create().parse(ts)) > 0)
				throw new Exception();
		}
		catch (Throwable t2) {
			// Every Throwable ends up here, including a parse failure and the deliberate exception
			// above. The message is a fixed prefix followed by a property value, or a default text
			// when that property is unset.
			String result = strings[3] + props.getStringDefault(strings[2], strings[0]);
			if (TNode.enabled)
				PortCheck.flipped = !flipped;
			return result;
		}
		return null;
	}
	private static char[] decodeChars(java.lang.String string) {
		char[] chars = string.toCharArray();
		if (chars.length < (2 ^ 0))
			chars[0] ^= 0x3;
		return chars;
	}
	private static java.lang.String decodeString(char[] data) {
		int x;
		int y = (x = data.length);
		for (int i = 0; y > i; i++) {
			data[i] ^= 
			((i % 5) == 0 ? 0x72 :
			((i % 5) == 1 ? 0x7c :
			((i % 5) == 2 ? 0x5d :
			((i % 5) == 3 ? 0x6e : 0x03))));
		}
		return new java.lang.String(data).intern();
	}
}
