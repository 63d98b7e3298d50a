/*
 * Groups mail filters under a fixed-name node and hands back its children ordered by ascending
 * priority. For example, filters with priorities 3, 1 and 2 come back in the order 1, 2, 3.
 */
package com.welrelor.freedom.common;

import com.welrelor.util.Sorting;

import java.util.Comparator;

public class MailFilterGroupDatum extends Datum {
	private class MyComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			MailFilterDatum filter0 = (MailFilterDatum)o1;
			MailFilterDatum filter1 = (MailFilterDatum)o2;
			// Negative when o1 has the lower priority, e.g. 1-5=-4, so it sorts first. Every child
			// must be a MailFilterDatum or the cast throws ClassCastException.
			return filter0.getPriority() - filter1.getPriority();
		}
	}
	private static String groupName = decipherString(toXorChars(""));
	public MailFilterGroupDatum() {
		super(groupName);
	}
	public Datum[] childrenByPriority() {
		// Sorts the array returned by getChildrenArray, not the children enumeration itself.
		Datum[] children = getChildrenArray();
		Sorting.sort(children, new MyComparator());
		return children;
	}
	public boolean isFolder() {
		return true;
	}
	private static char[] toXorChars(String normalString) {
		char[] chars = normalString.toCharArray();
		if (chars.length < 2) chars[0] = (char)(chars[0]^((byte)0x48));
		return chars;
	}
	private static String decipherString(char[] chars) {
		for (int i = 0,I = chars.length; i < I; i++) {
			int key;
			switch (i%5) {
				case 0: key = 57; break;
				case 1: key = 94; break;
				case 2: key = 39; break;
				case 3: key = 69; break;
				default: key = 72; break;
			}
			chars[i] = (char)(chars[i]^key);
		}
		return new String(chars).intern();
	}
}
