/*
 * Builds a free/busy versit object whose periods are each stored as a separate content line named
 * strings[0], with the value "start/end" from formatDateTime. The constructors add periods through
 * addPeriod, and the multi-period constructor first adds two UTC date-time properties. getPeriods
 * reads every such line back and turns each value through parsePeriod into DateRange objects.
 */
package com.welrelor.versit;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

public class FreeBusy extends AbstractVersitDates
{

	private static String[] strings = {xorDecode(toXorChars(""))
					  ,xorDecode(toXorChars(""))
					  ,xorDecode(toXorChars(""))
					  ,xorDecode(toXorChars(""))};
	
	String typeName() {
		return strings[3]; 
	}
	
	/**
	 * Each period becomes its own property rather than another value on a shared line, so
	 * getPeriods has to iterate over properties.
	 */
	private void addPeriod(DateRange range) throws VersitException {
		String periodString = formatDateTime(range.getStart(), true) +
			 '/' + formatDateTime(range.getEnd(), true);
		ContentLine line = new ContentLine(strings[0]);
		line.setValue(periodString);
		addProperty(line);
		}
		
	/** Create an empty free/busy object. */	
	public FreeBusy() throws VersitException {};
	
	/** Create a free/busy object with a single free/busy period. */
	public FreeBusy(DateRange range) throws VersitException {
		addPeriod(range);
		}
		
	/** Create a free/busy object with multiple periods. */
	public FreeBusy(Date prodId, Date origPerBegin, DateRange[] periods) throws VersitException {
		boolean b = VersitObject.reuseFlag;
		
		// The two dates are added as UTC date-time properties before any period.
		addUtcDateTimeProperty(strings[1], prodId);
		addUtcDateTimeProperty(strings[2], origPerBegin);
		// periods must not be null; an empty array leaves only the two date properties.
		for(int i=0; i < periods.length; i++) {
			addPeriod(periods[i]);
			if (b) break; }
		}

	/** Return the set of free/busy periods. */
	public DateRange[] getPeriods() throws VersitException {
		boolean b = VersitObject.reuseFlag;
		
		ArrayList list = new ArrayList();
		Iterator i = propertyValues(strings[0]);
		while(i.hasNext()) {
			// getStringValue returns only each line's first value, so appended extra values are
			// not read.
			String sv = ((ContentLine)i.next()).getStringValue();
			StringTokenizer st = new StringTokenizer(sv, "");
			while(st.hasMoreTokens()) {
				String ss = st.nextToken();
				DateRange dr = parsePeriod(ss);
				list.add(dr);
				if (b) break; }
			if (b) break; }	
		// Returns an empty array when no period properties exist.
		return (DateRange[])list.toArray(new DateRange[list.size()]);
		}


	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2)
			chars[0] = (char) ((int) chars[0] ^ 'L'); 
		return chars;
		}

	// Restores a string stored in scrambled form.
	private static String xorDecode(char[] chars) {
		char key;
		for(int j = 0, len = chars.length; j < len; j++) {
			key = 'L';
			switch(j % 5) {
				case 0:
					key = '<';
					break;
				case 1:
					key = 'e';
					break;
				case 2:
					key = 'g';
					break;
				case 3:
					key = '\01';
					break;
				}
			chars[j] = (char) ((int) chars[j] ^ (int) key); }
		return new String(chars).intern();
		}

}
