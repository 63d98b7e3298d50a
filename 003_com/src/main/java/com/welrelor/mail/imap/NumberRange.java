/*
 * Inclusive numeric range parsed from "n", "n:m", "*" or "n:*". A lone "*" spans 0 to
 * Long.MAX_VALUE, and a trailing "*" leaves the top open. For example, "3:5" matches 3, 4 and 5,
 * while "5:3" matches nothing.
 */
package com.welrelor.mail.imap;

import com.welrelor.util.StringUtils;

public class NumberRange implements Range {
	private long min;
	private long max;

	public NumberRange(String range) {
		String[] pair = StringUtils.splitAtFirstIndex(range, ':');
		pair[0] = pair[0].trim();
		if (pair[0].equals("*")) {
			min = 0;
			max = Long.MAX_VALUE;
			return;
		}
		// Non-numeric text makes Long.parseLong throw NumberFormatException.
		min = Long.parseLong(pair[0]);
		// With no colon, the range is a single value, so "4" matches only 4.
		if (pair[1] == null) {
			max = min;
			return;
		}
		pair[1] = pair[1].trim();
		if (pair[1].equals("*")) {
			max = Long.MAX_VALUE;
			return;
		}
		max = Long.parseLong(pair[1]);
	}

	public boolean matches(long value) {
		return value >= min && value <= max;
	}
	
	public boolean matches(int value) {
		return matches((long) value);
	}
	
	public long getMin() {
		return min;
	}

	public long getMax() {
		return max;
	}
}
