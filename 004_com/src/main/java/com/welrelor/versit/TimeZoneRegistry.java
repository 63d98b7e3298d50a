package com.welrelor.versit;

import com.welrelor.util.AbstractLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.TimeZone;

/** Caches time zone components by Java TimeZone id.
  * Typically, applications call only getComponent() with the TimeZone
  * for which they want a time zone component.
  *
  * Time zones are read and parsed from resources in this package.
  *
  * @see TimeZoneComponent#getTimeZone
  */
public class TimeZoneRegistry {
  
  private static HashMap cache = new HashMap();

  private static String[] strings = {xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          ,xorDecode(toCharArrayXor(""))
          };

  /** Retrieve the time zone component for the given TimeZone.
    * If no resource exists for the id, a message is logged and
    * a new component holding only the id is returned.
    */
  public static TimeZoneComponent getComponent(TimeZone timeZone) throws Exception {
    String id = timeZone.getID();
    TimeZoneComponent component = (TimeZoneComponent) cache.get(id);
    if (component == null) {
      InputStream is = null;
        try {
          String name = strings[0] + id + strings[2];
    	  is = new TimeZoneComponent().getClass().getResourceAsStream(name);
          if (is == null) {
            AbstractLogger.getInstance().logMessage(0, strings[3] + id + strings[4]);
            TimeZoneComponent tze = new TimeZoneComponent();
            tze.setValue(strings[1], id);
            component = tze;
            if (!VersitObject.reuseFlag) {
              return component; }}
          ContentLineReader cfr = new ContentLineReader(new InputStreamReader(is));
          VersitCalendar cr = (VersitCalendar) cfr.readComponent();
          component = (TimeZoneComponent) cr.childIterator().next();
          cache.put(id, component); }
        finally {
          if (is != null) {
            try { is.close(); } catch (IOException ignore) {} }}}
    return component; }


  public static void main(String[] args) {
	  }


	private static char[] toCharArrayXor(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2)
			chars[0] = (char) ((int) chars[0] ^ 'e'); 
		return chars;
		}

	// Restores a string stored in scrambled form.
	private static String xorDecode(char[] chars) {
		char key;
		for(int j = 0, len = chars.length; j < len; j++) {
			key = 'e';
			switch(j % 5) {
				case 0:
					key = '\024';
					break;
				case 1:
					key = '\002';
					break;
				case 2:
					key = 'A';
					break;
				case 3:
					key = 'C';
					break;
				}
			chars[j] = (char) ((int) chars[j] ^ (int) key); }
		return new String(chars).intern();
		}

  }
