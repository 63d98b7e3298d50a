/*
 * A SimpleDateFormat that can only be made through create, using one pattern that is computed once
 * from a fixed long.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.util.LongEncoder;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PatternDateFormat extends SimpleDateFormat {
	private static String pattern;
	
	static {
		pattern = LongEncoder.encodeSymbols(-9192167888201439668L);
		// The pattern is prefixed with its own first two characters. A pattern shorter than two
		// characters would throw here while the class loads.
		pattern = pattern.substring(0, 2) + pattern;
	}

	private PatternDateFormat() {
		super(pattern);
	}
	
	public static PatternDateFormat create() {
		return new PatternDateFormat();
	}
	
	public Date parseDate(String text) throws Exception {
		return super.parse(text);
	}
}
