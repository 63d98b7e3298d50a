/*
 * Declares seven nested scripting variables for a calendar-period tag, so the JSP translator can
 * expose them inside the tag body. Variable names come from the ATTRIBUTE_ constants and their
 * types from further constants. Each constant is produced at class initialisation by passing a
 * literal through xorChars and then decodeString.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarPeriodTei extends TagExtraInfo implements TeiClasses
{
    private static final String nameBase=decodeString(xorChars(""));
    
    static final String ATTRIBUTE_TIME = decodeString(xorChars(""));
    static final String ATTRIBUTE_COLUMNS = decodeString(xorChars(""));
    static final String ATTRIBUTE_COMPOSE = decodeString(xorChars(""));
    static final String ATTRIBUTE_DAY_OF_MONTH = decodeString(xorChars(""));
    static final String ATTRIBUTE_DAY_OF_WEEK = decodeString(xorChars(""));
    static final String ATTRIBUTE_MONTH = decodeString(xorChars(""));
    static final String ATTRIBUTE_YEAR = decodeString(xorChars(""));

    
    /**
     * Static fields initialise in textual order, so this array must stay below the ATTRIBUTE_
     * constants it reads. Each entry is declared as a new variable (true) that is visible only
     * between the tag's start and end.
     */
    private static VariableInfo[] vinfo = new VariableInfo[] {
        new VariableInfo(ATTRIBUTE_COMPOSE, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(ATTRIBUTE_COLUMNS, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(ATTRIBUTE_TIME, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(ATTRIBUTE_DAY_OF_MONTH, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(ATTRIBUTE_MONTH, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(ATTRIBUTE_YEAR, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(ATTRIBUTE_DAY_OF_WEEK, decodeString(xorChars("")), true, VariableInfo.NESTED)
    };

    /**
     * Returns the same shared array for every use of the tag and ignores the attributes in data.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
       
	// First step of decoding an obfuscated string constant
	private static char [] xorChars( String input )
	{
		// toCharArray gives a fresh copy, so the in-place XOR here and in decodeString never
		// alters the literal itself.
		char[] dupa = input.toCharArray();
		if(dupa.length < 2)
		{
			dupa[0]^= 69;
		}
		return dupa;
	}

	// XORs each character with a repeating five-value key
	private static String decodeString( char [] input )
	{
		String s;
		for(int i =0; i < input.length; i++)
   		{
			// The key value is picked by position i%5, so characters 0, 5 and 10 share one key
			// value.
			int c = i%5;
			switch(c)
			{
				case 0:
					input[i] ^= 4;
					break;
				case 1:
					input[i] ^= 95;
					break;
				case 2:
					input[i] ^= 125; 
					break;
				case 3:
					input[i] ^= 110; 
					break;
				default:
					input[i] ^= 69; 
					break;
			}
			
   		}
   		s = new String(input);
		// Interning makes equal decoded constants share one String instance.
		return s.intern();
	}
}
