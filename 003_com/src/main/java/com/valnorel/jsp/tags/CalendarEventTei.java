/*
 * Declares the page scripting variables that a calendar event tag makes available inside its body.
 * getVariableInfo returns one fixed array of 44 VariableInfo entries. Each entry's name is one of
 * the name constants in this class, and every one of those constants except nameBase appears
 * exactly once. Each constant and each type string is built during class initialization. charsOf
 * turns the literal into a char array, and decodeString then XORs each char with a key that
 * repeats every five positions. Every entry is declared as a new variable with NESTED scope, so it
 * exists only between the tag's start and end.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarEventTei extends TagExtraInfo implements TeiClasses{

	/**
	 * Like every string field below, this is computed when the class is initialized. The
	 * initializer is a method call, not a constant expression, so the value is not inlined into
	 * other classes. Reading any of these package-visible fields from elsewhere first triggers
	 * this class's static initialization.
	 */
	static final String nameBase = decodeString(charsOf(""));
	
	/**
	 * The container fills each declared scripting variable from the page attribute with the same
	 * name. So the value of each VI_ constant must equal the attribute name under which the
	 * event's value is stored, or the variable in the body stays unset.
	 */
	static final String VI_ID = decodeString(charsOf(""));

	static final String VI_IDCALENDAR = decodeString(charsOf(""));

	static final String VI_NAMECALENDAR = decodeString(charsOf(""));

	static final String VI_TITLE = decodeString(charsOf(""));

	static final String VI_LOCATION = decodeString(charsOf(""));

	static final String VI_DESCRIPTION = decodeString(charsOf(""));


	/**
	 * The start group here and the end group below are not listed in vinfo in field order: VI_END
	 * comes after VI_ENDTIME there. The array order, not the field order, is what getVariableInfo
	 * reports.
	 */
	static final String VI_START = decodeString(charsOf(""));

	static final String VI_STARTDAY = decodeString(charsOf(""));

	static final String VI_STARTMONTH = decodeString(charsOf(""));

	static final String VI_STARTYEAR = decodeString(charsOf(""));

	static final String VI_STARTHOUR = decodeString(charsOf(""));

	static final String VI_STARTMINUTE = decodeString(charsOf(""));

	static final String VI_STARTDATE = decodeString(charsOf(""));

	static final String VI_STARTTIME = decodeString(charsOf(""));

	
	static final String VI_END = decodeString(charsOf(""));

	static final String VI_ENDDAY = decodeString(charsOf(""));

	static final String VI_ENDMONTH = decodeString(charsOf(""));

	static final String VI_ENDYEAR = decodeString(charsOf(""));

	static final String VI_ENDHOUR = decodeString(charsOf(""));

	static final String VI_ENDMINUTE = decodeString(charsOf(""));

	static final String VI_ENDDATE = decodeString(charsOf(""));

	static final String VI_ENDTIME = decodeString(charsOf(""));

	
	static final String VI_EDIT = decodeString(charsOf(""));

	static final String VI_VIEW = decodeString(charsOf(""));

	static final String VI_DELETE = decodeString(charsOf(""));

	
	static final String VI_ISNEW = decodeString(charsOf(""));

	
	static final String VI_ISFULLDAY = decodeString(charsOf(""));

	static final String VI_LINK_UPDATE = decodeString(charsOf(""));

	/**
	 * CAN_WRITE, CAN_DELETE and INDEX have no VI_ prefix, but they are declared in vinfo exactly
	 * like the VI_ fields.
	 */
	static final String CAN_WRITE = decodeString(charsOf(""));

	static final String CAN_DELETE = decodeString(charsOf(""));

	static final String INDEX = decodeString(charsOf(""));

	static final String VI_START_OUTSIDE = decodeString(charsOf(""));
		
	static final String VI_END_OUTSIDE = decodeString(charsOf(""));
	
	static final String VI_HASLOCATION = decodeString(charsOf(""));

	static final String VI_REMINDERDELTA = decodeString(charsOf(""));

	/**
	 * All nine VI_REC_ constants, from this one through VI_REC_DAYS_OF_WEEK, also have an entry at
	 * the end of vinfo.
	 */
	static final String VI_REC_END_TYPE = decodeString(charsOf(""));
	
	static final String VI_REC_ENDDATE = decodeString(charsOf(""));
	
	static final String VI_REC_TYPE = decodeString(charsOf(""));
	
	static final String VI_REC_INTERVAL = decodeString(charsOf(""));
	
	static final String VI_REC_NUM_OCCURRENCES = decodeString(charsOf(""));
		
	static final String VI_REC_WEEK_SELECT = decodeString(charsOf(""));
	
	static final String VI_REC_MONTH_SELECT = decodeString(charsOf(""));
		
	static final String VI_REC_SELECTED_DAY_OF_WEEK = decodeString(charsOf(""));
		
	static final String VI_REC_DAYS_OF_WEEK = decodeString(charsOf(""));
		
	
	/**
	 * Java runs static initializers in textual order, so this array must stay below every constant
	 * it reads. If it moved above them, each entry would be built with a null name. The second
	 * argument is the variable's class name, decoded the same way. true makes the container
	 * declare a new variable rather than reuse one.
	 */
	private static final VariableInfo[] vinfo = {

		// public variables available to rest of the page
		new VariableInfo(CalendarEventTei.VI_ID, 
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_IDCALENDAR,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_NAMECALENDAR,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_TITLE,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_LOCATION,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_DESCRIPTION,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
					
		new VariableInfo(CalendarEventTei.VI_START,
					decodeString(charsOf("")), true, VariableInfo.NESTED),	
		new VariableInfo(CalendarEventTei.VI_STARTDAY,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_STARTMONTH,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_STARTYEAR,
					decodeString(charsOf("")), true, VariableInfo.NESTED),	
		new VariableInfo(CalendarEventTei.VI_STARTHOUR,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_STARTMINUTE,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_STARTDATE,
					decodeString(charsOf("")), true, VariableInfo.NESTED),	
		new VariableInfo(CalendarEventTei.VI_STARTTIME,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_ENDDAY,
					decodeString(charsOf("")), true, VariableInfo.NESTED),	
		new VariableInfo(CalendarEventTei.VI_ENDMONTH,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_ENDYEAR,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_ENDHOUR,
					decodeString(charsOf("")), true, VariableInfo.NESTED),	
		new VariableInfo(CalendarEventTei.VI_ENDMINUTE,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_ENDDATE,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_ENDTIME,
					decodeString(charsOf("")), true, VariableInfo.NESTED),	
		new VariableInfo(CalendarEventTei.VI_END,
					decodeString(charsOf("")), true, VariableInfo.NESTED),	
		new VariableInfo(CalendarEventTei.VI_EDIT,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_VIEW,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_DELETE,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_LINK_UPDATE,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.CAN_WRITE,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.CAN_DELETE,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.INDEX,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_ISFULLDAY,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_ISNEW,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_START_OUTSIDE,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_END_OUTSIDE,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_HASLOCATION,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_REMINDERDELTA,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_REC_END_TYPE,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_REC_ENDDATE,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_REC_TYPE,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_REC_INTERVAL,
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_REC_NUM_OCCURRENCES, 
					decodeString(charsOf("")), true, VariableInfo.NESTED),	
		new VariableInfo(CalendarEventTei.VI_REC_WEEK_SELECT, 
					decodeString(charsOf("")), true, VariableInfo.NESTED),
		new VariableInfo(CalendarEventTei.VI_REC_MONTH_SELECT,
					decodeString(charsOf("")), true, VariableInfo.NESTED),						
		new VariableInfo(CalendarEventTei.VI_REC_SELECTED_DAY_OF_WEEK,	
					decodeString(charsOf("")), true, VariableInfo.NESTED),						
		new VariableInfo(CalendarEventTei.VI_REC_DAYS_OF_WEEK,	
					decodeString(charsOf("")), true, VariableInfo.NESTED) };

	/**
	 * Ignores the TagData and returns the same array object on every call. The declarations
	 * therefore never depend on the tag's attributes, and any change made to the returned array
	 * would be seen by every later caller.
	 */
	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
	
	// Turns an encoded constant into chars; a single char is pre-flipped with its own key.
	private static char[] charsOf(String s) {
		char[] buf = s.toCharArray();
		// A one-char input takes this branch. The flip here is followed by decodeString's index-0
		// key of 51, so that char ends up XORed with 0x20 ^ 51 = 19 in all.
		if (buf.length < 2) {
			buf[0] = (char)(buf[0] ^ 0x20);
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
            // Keys cycle by position: remainders 0, 1, 2, 3 and 4 give 51, 55, 40, 21 and 32, and
            // the cycle then repeats. For example, index 7 gives 7 % 5 = 2, so key 40. The default
            // branch is reached only for remainder 4.
            switch( i % 5 )
            {
                case 3:     cryptAdvance = 21; break;
                case 2:     cryptAdvance = 40; break;
                case 0:     cryptAdvance = 51; break;
                case 1:     cryptAdvance = 55; break;
                default:    cryptAdvance = 32; break;
            }

            // XOR with the same key is its own inverse, so running this routine on plain text
            // would produce the encoded form. The buffer is overwritten in place; charsOf's
            // toCharArray supplies a fresh array, so no shared data is changed.
            buf[i] = ((char) (c ^ cryptAdvance));
        }

        // intern returns the pooled canonical instance, so equal decoded names share one String
        // object.
        return new String(buf).intern();
    }

}
