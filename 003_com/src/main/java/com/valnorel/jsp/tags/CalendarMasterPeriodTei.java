/*
 * Declares six page scripting variables for the period tag's body. Their names come from the
 * ATTRIBUTE_ constants, and their type strings are decoded the same way. The constants are decoded
 * at class initialization with the same two-step scheme as the other tag-info class, but with keys
 * 63, 62, 92, 74 and 66 for remainders 0 to 4, and 0x42 for the one-char flip. All six are
 * declared as new NESTED variables, visible only inside the tag body.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarMasterPeriodTei extends TagExtraInfo implements TeiClasses {

	private static final String nameBase = decodeString(charsOf(""));

	static final String ATTRIBUTE_YEAR = decodeString(charsOf(""));
	static final String ATTRIBUTE_MONTH = decodeString(charsOf(""));
	static final String ATTRIBUTE_WEEK = decodeString(charsOf(""));
	static final String ATTRIBUTE_DAY = decodeString(charsOf(""));
	static final String ATTRIBUTE_TIME = decodeString(charsOf(""));
	static final String ATTRIBUTE_START = decodeString(charsOf(""));

	

	/**
	 * Must stay below the six constants it reads, since static fields are initialized in textual
	 * order. The entries run year, month, week, day, time and start.
	 */
	private static VariableInfo[] vinfo = {
		// public variables available to rest of the page
		new VariableInfo(CalendarMasterPeriodTei.ATTRIBUTE_YEAR, decodeString(charsOf("")),
				true, VariableInfo.NESTED),
		new VariableInfo(CalendarMasterPeriodTei.ATTRIBUTE_MONTH, decodeString(charsOf("")),
				true, VariableInfo.NESTED),
		new VariableInfo(CalendarMasterPeriodTei.ATTRIBUTE_WEEK, decodeString(charsOf("")),
				true, VariableInfo.NESTED),
		new VariableInfo(CalendarMasterPeriodTei.ATTRIBUTE_DAY, decodeString(charsOf("")),
				true, VariableInfo.NESTED),
		new VariableInfo(CalendarMasterPeriodTei.ATTRIBUTE_TIME, decodeString(charsOf("")),
				true, VariableInfo.NESTED),
		new VariableInfo(CalendarMasterPeriodTei.ATTRIBUTE_START, decodeString(charsOf("")),
				true, VariableInfo.NESTED)
	};

	/**
	 * Ignores the TagData and hands back the same shared array on every call.
	 */
	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
	// Turns an encoded constant into chars; a single char is pre-flipped with its own key.
	private static char[] charsOf(String s) {
		char[] buf = s.toCharArray();
		if (buf.length < 2) {
			// For a one-char input, this 0x42 flip combines with decodeString's index-0 key of 63,
			// so that char is XORed with both.
			buf[0] = (char)(buf[0] ^ 0x42);
		}
		return buf;
	}

	
    // Decodes an encoded constant with a repeating five-value XOR key.
    private static String decodeString(char[] buf)
    {
        int cryptAdvance = 0;

        for(int i = 0, len = buf.length; i < len; i++)
        {
            char c = buf[i];
            // For example, index 3 gives 3 % 5 = 3, so key 74, and index 8 gives 8 % 5 = 3, so key
            // 74 as well.
            switch( i % 5 )
            {
                case 3:     cryptAdvance = 74; break;
                case 2:     cryptAdvance = 92; break;
                case 0:     cryptAdvance = 63; break;
                case 1:     cryptAdvance = 62; break;
                default:    cryptAdvance = 66; break;
            }

            buf[i] = ((char) (c ^ cryptAdvance));
        }

        return new String(buf).intern();
    }
	
}
