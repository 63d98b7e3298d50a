/*
 * Tells the JSP container which scripting variables a calendar tag exposes to the page. Each
 * variable name is a static constant built at class load by passing a literal through toKeyedChars
 * and then decodeKeyedString, and the vinfo table pairs those names with type strings made the
 * same way. getVariableInfo hands back that one table, and every entry is declared new and NESTED,
 * so the variables exist only between the tag's start and end.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public
class CalendarTei extends TagExtraInfo implements TeiClasses
{
/*---------------------
/  Definitions section
/--------------------*/

static final String NUM_CALENDARS          = decodeKeyedString(toKeyedChars(""));
/**
 * These are not compile-time constants, since each value is a method result. They get their values
 * during static initialization in the order written, which is why they sit above vinfo, whose
 * entries read them.
 */
static final String ID                  = decodeKeyedString(toKeyedChars(""));
static final String NAME                     = decodeKeyedString(toKeyedChars(""));
static final String IS_MULTI             = decodeKeyedString(toKeyedChars(""));
static final String CAN_WRITE            = decodeKeyedString(toKeyedChars(""));
static final String CAN_DELETE           = decodeKeyedString(toKeyedChars(""));

static final String IS_HIDING_COMPLETED_TASKS  = decodeKeyedString(toKeyedChars(""));

static final String LINK_VIEW            = decodeKeyedString(toKeyedChars(""));
static final String LINK_VIEW_TASKS         = decodeKeyedString(toKeyedChars(""));
static final String LINK_VIEW_ALL_TASKS     = decodeKeyedString(toKeyedChars(""));
static final String LINK_VIEW_PENDING_TASKS = decodeKeyedString(toKeyedChars(""));

static final String LINK_DELETE_TASKS       = decodeKeyedString(toKeyedChars(""));
static final String LINK_DELETE_EVENTS      = decodeKeyedString(toKeyedChars(""));

static final String LINK_COMPLETE_TASKS     = decodeKeyedString(toKeyedChars(""));
static final String LINK_NOTCOMPLETE_TASKS  = decodeKeyedString(toKeyedChars(""));

static final String LINK_COMPOSE            = decodeKeyedString(toKeyedChars(""));
static final String LINK_COMPOSE_TASK       = decodeKeyedString(toKeyedChars(""));

static final String COLORCODE = decodeKeyedString(toKeyedChars(""));



private static final String nameBase  = decodeKeyedString(toKeyedChars(""));


/*-----------------------
/  Public interface
/---------------------*/

public
VariableInfo
[] getVariableInfo(TagData t)
{
	// TagData is not consulted; each call returns the same array built once at class load.
	return vinfo;
}



/*------------------------------
/  Private data
/--------------------------------*/

private static VariableInfo[] vinfo =
{
	new VariableInfo(ID,               decodeKeyedString(toKeyedChars("")),                 true, VariableInfo.NESTED),
	new VariableInfo(NUM_CALENDARS,            decodeKeyedString(toKeyedChars("")),           true, VariableInfo.NESTED),
	new VariableInfo(LINK_VIEW,    decodeKeyedString(toKeyedChars("")),            true, VariableInfo.NESTED),

	new VariableInfo(LINK_VIEW_TASKS,       decodeKeyedString(toKeyedChars("")), true, VariableInfo.NESTED),
	new VariableInfo(LINK_VIEW_ALL_TASKS,   decodeKeyedString(toKeyedChars("")), true, VariableInfo.NESTED),
	new VariableInfo(LINK_VIEW_PENDING_TASKS, decodeKeyedString(toKeyedChars("")), true, VariableInfo.NESTED),
	new VariableInfo(LINK_DELETE_TASKS,    decodeKeyedString(toKeyedChars("")),  true, VariableInfo.NESTED),
	new VariableInfo(LINK_DELETE_EVENTS,    decodeKeyedString(toKeyedChars("")),  true, VariableInfo.NESTED),

	new VariableInfo(LINK_COMPLETE_TASKS,    decodeKeyedString(toKeyedChars("")),  true, VariableInfo.NESTED),
	new VariableInfo(LINK_NOTCOMPLETE_TASKS,    decodeKeyedString(toKeyedChars("")),  true, VariableInfo.NESTED),

	new VariableInfo(LINK_COMPOSE,    decodeKeyedString(toKeyedChars("")),  true, VariableInfo.NESTED),
	new VariableInfo(LINK_COMPOSE_TASK,    decodeKeyedString(toKeyedChars("")),  true, VariableInfo.NESTED),

	new VariableInfo(CAN_WRITE,        decodeKeyedString(toKeyedChars("")),                   true, VariableInfo.NESTED),
	new VariableInfo(CAN_DELETE,      decodeKeyedString(toKeyedChars("")),             true, VariableInfo.NESTED),
	new VariableInfo(IS_MULTI,       decodeKeyedString(toKeyedChars("")),           true, VariableInfo.NESTED),
	new VariableInfo(IS_HIDING_COMPLETED_TASKS,    decodeKeyedString(toKeyedChars("")),             true, VariableInfo.NESTED),
	new VariableInfo(NAME,             decodeKeyedString(toKeyedChars("")),                  true, VariableInfo.NESTED),
	new VariableInfo(COLORCODE,    decodeKeyedString(toKeyedChars("")),              true, VariableInfo.NESTED),

};

//{{DECODE_INSERT_START}}
//Decode Utility Methods
private static char [] toKeyedChars(String s)
{
	char [] c = s.toCharArray();
	// Input shorter than two chars has its first char XORed with 0x3e, the value decodeKeyedString
	// also uses at positions 4, 9, 14 and so on; longer input comes back as toCharArray gave it.
	if(c.length < 2) c[0] = (char)(c[0] ^ 0x3e);
    return c;
}

/**
 * Rewrites the array in place, XORing each char with one of five values picked by position mod 5
 * (position 7 gives 7 % 5 = 2, so 0x5b), then wraps the result in a String.
 */
private static String decodeKeyedString(char [] c)
{
	String s="";
	final int N = c.length;
	for ( int i=0; i < N; i++)
	{
		int b = 0;
		switch(i%5)
		{
			case 0: b = 0x43  ; break;
			case 1: b = 0x17  ; break;
			case 2: b = 0x5b  ; break;
			case 3: b = 0x2e  ; break;
			default: b = 0x3e;
		}
		c[i] = (char)(c[i] ^ b);
	}
	
	s = new String(c);


	// Interning returns the pool's canonical instance, so equal decoded values share one object
	// and also compare equal with ==.
	return s.intern();
}
//{{DECODE_INSERT_END}}



}
