/*
 * Represents a time-zone component and derives a Java TimeZone from an offset property on one of
 * its child components. getTimeZoneId reads the identifier property directly. getTimeZone builds
 * the zone on its first successful call and caches it in the timeZone field.
 */
package com.welrelor.versit;

import java.util.TimeZone;

public class TimeZoneComponent extends VersitComponent {
	
	TimeZone timeZone;
	
	private static String[] strings = {
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode(""))
	};
	

	@Override
	String getName() {
		return strings[4];
	}

	public TimeZoneComponent() throws VersitException{
	}
	
	public String getTimeZoneId() {
		return getPropertyValue(strings[5]);
	}

	public TimeZone getTimeZone() throws VersitException {
		// Only a built zone is cached; when there is no child the method returns null without
		// caching, so each later call searches again.
		if (timeZone == null) {
			VersitComponent observance = this.findChild(strings[2]);
			if(observance == null)return null;
			Property offsetFrom = observance.getProperty(strings[0]);
			if(offsetFrom == null) 
				throw new VersitException(strings[1]);
			String tzId = offsetFrom.getStringValue();
			if(tzId.length() > 0 && Character.isDigit(tzId.charAt(0)))
				tzId = "" + tzId;
			// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so a
			// malformed offset gives GMT rather than an exception.
			timeZone = TimeZone.getTimeZone(strings[3] + tzId);
		}
		return timeZone;		
	}	

	private static char[] decode(String str){
		char[] chars = str.toCharArray();
		if(chars.length<2){
			chars[0]^=48;
		}
		return chars;
	}

	private static String decode(char[] chars){
		int length = chars.length;
		char[] str=chars;
		for(int x=0;x<length;x++){
			str[x]=(char)(str[x]^(x%5==0?52:x%5==1?19:x%5==2?73:x%5==3?38:48));
			length=length;
		}
		return new String(str).intern();
	}
}
