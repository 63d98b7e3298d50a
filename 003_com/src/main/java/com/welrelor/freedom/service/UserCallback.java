/*
 * Wraps a user id and a CalendarService as a Task. When execute runs, it passes the id, boxed as a
 * Long, to the calendar's session together with four fixed strings that are built once when the
 * class loads.
 */
package com.welrelor.freedom.service;

import com.welrelor.util.Task;

class UserCallback implements Task {

    final long userId;
    final CalendarService calendar;
    /**
     * Built once at class load; execute reads all four entries by index.
     */
    private static final String strings[] = { decodeString(decodeChars("")), 
					      decodeString(decodeChars("")),
					      decodeString(decodeChars("")),
						decodeString(decodeChars(""))};

    UserCallback(CalendarService calendarService, long userId) 
	throws Exception 
    {
	this.calendar = calendarService;
	this.userId = userId;
    }

    public void execute() 
	throws Exception
    {
	// The fixed strings go in the order 2, 3, then the id, then 0 and 1; reordering them changes
	// which argument each value lands in.
	calendar.session.invokeWithThreeArgs(
	    UserCallback.strings[2], 
	    UserCallback.strings[3], 
	    new Long(userId), 
	    UserCallback.strings[0], 
	    UserCallback.strings[1]
	);
    }

    private static char[] decodeChars(String str) {
        char[] decoded = str.toCharArray();
        if (decoded.length < 2) {
            decoded[0] ^= 0x3B;
        }
        return decoded;
    }

    /**
     * XORs each char with one of five keys chosen by its position modulo 5, so positions 0 and 5
     * share a key; edits the array in place and returns an interned String.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;

        for (int index=0; length > index; index++) {
            char key;
            switch (index % 5) {
                case 0:
                    key = 0x59; break;
                case 1:
                    key = 0x64; break;
                case 2:
                    key = 0x41; break;
                case 3:
                    key = 0x01; break;
                case 4:
                default:
                    key = 0x3B; break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
