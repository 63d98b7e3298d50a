/*
 * Stores time-zone offset rules as properties and reads them back. Each OffsetPair passed in is
 * formatted with formatOffset and added as its own property. The three-argument constructor first
 * adds a UTC start and end date-time. getRules collects every property under the rule key, splits
 * each value into tokens and parses each token with parseOffsetPair.
 */
package com.welrelor.versit;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

public class TimeZoneObservance extends VersitDateBase {

	private static String[] strings = {
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode(""))
	};

		
	@Override
	String getName() {
		return strings[3];
	}
	
	private void addRule(OffsetPair rule) throws VersitException {
		// The property value joins both formatted offsets with a slash, with the from offset first
		// and the same formatOffset flag for both.
		String value = formatOffset(rule.getFrom(), true) + '/' + formatOffset(rule.getTo(), true);
		Property p = new Property(strings[0]);
		p.setValue(value);
		addProperty(p);
	}
	
	public TimeZoneObservance() throws VersitException {
		super();
	}
	
	public TimeZoneObservance(OffsetPair rule) throws VersitException {
		this();
		addRule(rule);
	}
	
	public TimeZoneObservance(Date start, Date end, OffsetPair[] rules) throws VersitException {
		super();
		addUtcDateTime(strings[2], start);
		addUtcDateTime(strings[1], end);
		// Start and end are added before any rule. A null rules array throws NullPointerException
		// after both dates are already stored. An empty array adds no rule properties.
		for(int i=0; i<rules.length; i++) {
			addRule(rules[i]);
		}
	}
	
	public OffsetPair[] getRules() throws VersitException {
		ArrayList list = new ArrayList();
		Iterator it = propertyIterator(strings[0]);
		while(it.hasNext()) {
			String text = ((Property)it.next()).getStringValue();
			StringTokenizer st = new StringTokenizer(text, "");
			while(st.hasMoreTokens()) {
				OffsetPair pair = parseOffsetPair(st.nextToken());
				list.add(pair);
			}
		}
		// With no rule properties the list stays empty, so the result is an empty array and never
		// null.
		return (OffsetPair[])list.toArray(new OffsetPair[list.size()]);
	}

	private static char[] decode(String str){
		char[] chars = str.toCharArray();
		if(chars.length<2){
			chars[0]^=89;
		}
		return chars;
	}

	private static String decode(char[] chars){
		int length = chars.length;
		char[] str=chars;
		for(int x=0;x<length;x++){
			str[x]=(char)(str[x]^(x%5==0?82:x%5==1?120:x%5==2?51:x%5==3?65:89));
			length=length;
		}
		return new String(str).intern();
	}
}
