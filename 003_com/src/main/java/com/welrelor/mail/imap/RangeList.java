/*
 * Union of comma-separated NumberRange pieces, each trimmed before parsing. "1:3,7" matches 2 and
 * 7 but not 5, and an empty string matches nothing.
 */
package com.welrelor.mail.imap;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class RangeList implements Range {
	private List ranges;
	private int count;

	public RangeList(String range) {
		this.ranges = new ArrayList();
		StringTokenizer t = new StringTokenizer(range, ",");
		while (t.hasMoreTokens()) {
			String token = t.nextToken().trim();
			NumberRange nr = new NumberRange(token);
			ranges.add(nr);
		}
		// count is fixed here, so entries added later through getRanges are not seen by matches.
		count = ranges.size();
	}

	public boolean matches(long value) {
		int i = 0;
		while (i < count) {
			NumberRange range = (NumberRange) ranges.get(i);
			if (range.matches(value))
				return true;
			i++;
		}
		return false;
	}
	
	public boolean matches(int value) {
		return matches((long) value);
	}
	
	public List getRanges() {
		return ranges;
	}
}
