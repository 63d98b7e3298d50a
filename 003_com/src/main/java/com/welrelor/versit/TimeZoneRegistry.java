/*
 * Finds the time-zone component for a Java TimeZone by its ID and keeps found components in a
 * static map keyed by that ID. On a cache miss it builds a resource path around the ID and opens
 * that resource through the class loader. If the resource is present, it reads the resource as a
 * calendar and takes its first child. If the resource is absent, it logs the miss and returns a
 * component that holds only the ID. The stream is closed in a finally block.
 */
package com.welrelor.versit;

import com.welrelor.util.AbstractLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * The Class TimeZoneRegistry.
 */
public class TimeZoneRegistry {

	/** The cache. */
	private static HashMap cache = new HashMap();
	private static String[] strings = {
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode("")),
		decode(decode(""))
	};

	/**
	 * Load time zone.
	 *
	 * @param tz the tz
	 * @return the time zone component
	 * @throws Exception the exception
	 */
	public static TimeZoneComponent loadTimeZone(TimeZone tz) throws Exception {
		String tzKey = tz.getID();
		TimeZoneComponent calendar = (TimeZoneComponent)cache.get(tzKey);
		if (calendar == null) {
			InputStream in = null;
			try {
				String filename = strings[3] + tzKey + strings[0];
				in = new TimeZoneComponent().getClass().getResourceAsStream(filename);
				// The fallback component is never put in the cache, so every later call for the
				// same ID searches for the resource and logs again.
				if (in == null) {
					AbstractLogger.getInstance().logMessageAt(0, strings[1] + tzKey + strings[2]);
					calendar = new TimeZoneComponent();
					calendar.setProperty(strings[4], tzKey);
				} else {
					VersitReader cReader = new VersitReader(new InputStreamReader(in));
					VCalendarComponent cal = (VCalendarComponent)cReader.readRootComponent();
					Iterator it = cal.children();
					// Only the first child of the parsed calendar is kept. The resource must have
					// a time-zone component in that position, or the cast throws
					// ClassCastException.
					calendar = (TimeZoneComponent)it.next();
					cache.put(tzKey, calendar);
				}
			} finally {
				if (in != null) {
					try {
						// A close failure is ignored so it cannot replace the result or an
						// exception thrown in the try block.
						in.close();
					} catch (IOException ioe) { }
				}
			}
		}
		return calendar;
	}

	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {
	}

	private static char[] decode(String str){
		char[] chars = str.toCharArray();
		if(chars.length<2){
			chars[0]^=83;
		}
		return chars;
	}

	private static String decode(char[] chars){
		int length = chars.length;
		char[] str=chars;
		for(int x=0;x<length;x++){
			str[x]=(char)(str[x]^(x%5==0?84:x%5==1?120:x%5==2?96:x%5==3?38:83));
			length=length;
		}
		return new String(str).intern();
	}
}
