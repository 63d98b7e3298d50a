package com.welrelor.versit;

import java.util.TimeZone;

/** Time zone component. */
public class TimeZoneComponent extends VersitObject {

   TimeZone timeZone;
  
   private static String[] strings = {xorDecode(toXorChars(""))
        ,xorDecode(toXorChars(""))
        ,xorDecode(toXorChars(""))
        ,xorDecode(toXorChars(""))
        ,xorDecode(toXorChars(""))
        ,xorDecode(toXorChars(""))};
   String typeName() {
      return strings[0]; }

   /** Construct a new, empty time zone component. */
   public TimeZoneComponent() throws VersitException {};

   /** Retrieve the value of the time zone id property. */
   public String getTimeZoneId() {
      return getValue(strings[1]); }

   /** Return the java.util.TimeZone for this component.
     * Only the time zone id is taken from the parsed component.
     */
   public TimeZone getTimeZone() throws VersitException {
      String id;
      if (timeZone == null) {
         VersitObject child = findChild(strings[4]);
         if (child == null)
            return null;
         ContentLine cl = child.getProperty(strings[5]);
         if (cl == null)
            throw new VersitException(strings[3]);
         id = cl.getStringValue();
         if (id.length() > 0 && Character.isDigit(id.charAt(0)))
            id = "" + id;

         timeZone = TimeZone.getTimeZone(strings[2] + id); }
      return timeZone; }


	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2)
			chars[0] = (char) ((int) chars[0] ^ '1'); 
		return chars;
		}

	// Restores a string stored in scrambled form.
	private static String xorDecode(char[] chars) {
		char key;
		for(int j = 0, len = chars.length; j < len; j++) {
			key = '1';
			switch(j % 5) {
				case 0:
					key = 'E';
					break;
				case 1:
					key = 'Y';
					break;
				case 2:
					key = '\030';
					break;
				case 3:
					key = '3';
					break;
				}
			chars[j] = (char) ((int) chars[j] ^ (int) key); }
		return new String(chars).intern();
		}


 }
