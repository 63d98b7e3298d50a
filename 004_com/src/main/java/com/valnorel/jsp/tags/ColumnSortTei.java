/*
 * Declares the four scripting variables the column sort tag exposes, a sorting value and three
 * link URLs, each new and NESTED and named by constants decoded at class load. SORTING_NONE,
 * SORTING_ASC and SORTING_DESC are defined here but are not in vinfo. getVariableInfo returns the
 * one static table for any TagData.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public
class ColumnSortTei
extends TagExtraInfo
implements TeiClasses
{
/*------------------
 /  Definitions
 /-----------------*/

static final String SORTING =decodeKeyedString(toKeyedChars(""));
static final String LINKSORTASC =decodeKeyedString(toKeyedChars(""));
static final String LINKSORTDESC =decodeKeyedString(toKeyedChars(""));
static final String LINKTOGGLESORTING =decodeKeyedString(toKeyedChars(""));
static final String SORTING_NONE =decodeKeyedString(toKeyedChars(""));
static final String SORTING_ASC =decodeKeyedString(toKeyedChars(""));
static final String SORTING_DESC =decodeKeyedString(toKeyedChars(""));	

public
VariableInfo
[] getVariableInfo(TagData t)
{
	return vinfo;
}

/*----------------
 /  Private members
 /----------------*/

private static final String nameBase  = decodeKeyedString(toKeyedChars(""));

/**
 * Declared after the name constants because static fields initialize in source order and these
 * entries read them.
 */
private static final VariableInfo[] vinfo =
{
		
		new VariableInfo(SORTING, decodeKeyedString(toKeyedChars("")),   true, VariableInfo.NESTED),
		new VariableInfo(LINKSORTASC, decodeKeyedString(toKeyedChars("")),   true, VariableInfo.NESTED),
		new VariableInfo(LINKSORTDESC, decodeKeyedString(toKeyedChars("")),   true, VariableInfo.NESTED),
		new VariableInfo(LINKTOGGLESORTING, decodeKeyedString(toKeyedChars("")),   true, VariableInfo.NESTED),
	};

//{{DECODE_INSERT_START}}
//Decode Utility Methods
private static char [] toKeyedChars(String s)
{
	char [] c = s.toCharArray();
	// 5 % 0x40 is 5, the same value decodeKeyedString applies at every fifth position.
	if(c.length < 2) c[0] = (char)(c[0] ^ (5 % 0x40));
    return c;
}

private static String decodeKeyedString(char [] c)
{
	String s="";
	final int N = c.length;
	for ( int i=0; i < N; i++)
	{
		int b = 0;
		switch(i%5)
		{
			case 0: b = 0x74  ; break;
			case 1: b = 0x9  ; break;
			case 2: b = 0x50  ; break;
			case 3: b = 0x2d  ; break;
			default: b = 0x5;
		}
		c[i] = (char)(c[i] ^ b);
	}

	s = new String(c);


	return s.intern();
}
//{{DECODE_INSERT_END}}

}
