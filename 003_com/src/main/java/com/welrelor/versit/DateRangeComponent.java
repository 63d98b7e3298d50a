/*
 * Reads and writes a component's start and end date-times, each stored as a property under a key
 * from the strings table. The getters look up the property and parse its text with parseDateTime.
 * The setters store a Date through addDateTime under the same keys. getDtEnd reuses the end-date
 * getter.
 */
package com.welrelor.versit;

import java.util.Date;

public class DateRangeComponent extends VEvent{
	
	private static String[] strings = {
		decode(decode("")),
		decode(decode("")),
		decode(decode(""))
	};
	
	@Override
	String getName() {
		return strings[1];
	}
	
	public Date getStartDate() throws VersitException {
		Property property = this.getProperty(strings[0]);
		// An absent property yields the epoch Date(0) rather than null, so a caller cannot tell a
		// missing start from one set to the epoch.
		if(property == null)
			return new Date(0);
		return parseDateTime(property.getStringValue());
	}
	
	public Date getEndDate() throws VersitException {
		Property property = this.getProperty(strings[2]);
		if(property == null)
			return new Date(0);
		return parseDateTime(property.getStringValue());
	}
	
	public void setStartDate(Date date) throws VersitException {
		addDateTime(strings[0], date);
	}
	
	public void setEndDate(Date date) throws VersitException {
		addDateTime(strings[2], date);
	}

	/**
	 * Routed to the same property that setEndDate writes, so both end-date accessors always agree.
	 */
	@Override
	public Date getDtEnd() throws VersitException {
		return getEndDate();
	}

	private static char[] decode(String str){
		char[] chars = str.toCharArray();
		if(chars.length<2){
			chars[0]^=63;
		}
		return chars;
	}

	private static String decode(char[] chars){
		int length = chars.length;
		char[] str=chars;
		for(int x=0;x<length;x++){
			str[x]=(char)(str[x]^(x%5==0?77:x%5==1?101:x%5==2?46:x%5==3?47:63));
			length=length;
		}
		return new String(str).intern();
	}
}
