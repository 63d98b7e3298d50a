/*
 * Declares the scripting variables that the text pager tag exposes to the JSP container. There are
 * six variables, and each is declared as newly created and nested, so it exists only inside the
 * tag body. The names and Java type names are resolved once, when the class loads, through the two
 * private helpers at the end. They are gathered into one static VariableInfo array that
 * getVariableInfo returns for every use of the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
*
*  Defines the script vars of the text pager tag.
*
**/
public class TextPagerTei
    extends TagExtraInfo implements TeiClasses
{
    // Script var names
    static final String HAS_PREV;
    static final String HAS_NEXT;
    static final String LINK_PREV = decodeString(decodeChars(""));
    static final String LINK_NEXT;
    static final String PAGE_STRING;
    static final String TOTAL_LENGTH;

    private static final String nameBase;

    private static VariableInfo[] vinfo;

    /**
     * Static initializers run in source order, so LINK_PREV is already set from its own
     * declaration when this block runs. Each remaining final name is assigned here, before vinfo
     * reads it.
     */
    static
    {
        HAS_NEXT = decodeString(decodeChars(""));
        LINK_NEXT = decodeString(decodeChars(""));
        nameBase = decodeString(decodeChars(""));
        TOTAL_LENGTH = decodeString(decodeChars(""));
        HAS_PREV = decodeString(decodeChars(""));
        PAGE_STRING = decodeString(decodeChars(""));
        // Each entry gives the variable name, its Java type name, true to mark the variable as
        // newly declared, and NESTED scope, so it is visible only between the tag's start and end.
        vinfo = new VariableInfo[]{
            new VariableInfo(HAS_NEXT,
                             decodeString(decodeChars("")),
                             true,
                             VariableInfo.NESTED),
            new VariableInfo(HAS_PREV,
                             decodeString(decodeChars("")),
                             true,
                             VariableInfo.NESTED),
            new VariableInfo(LINK_NEXT,
                             decodeString(decodeChars("")),
                             true,
                             VariableInfo.NESTED),
            new VariableInfo(LINK_PREV,
                             decodeString(decodeChars("")),
                             true,
                             VariableInfo.NESTED),
            new VariableInfo(PAGE_STRING,
                             decodeString(decodeChars("")),
                             true,
                             VariableInfo.NESTED),
            new VariableInfo(TOTAL_LENGTH,
                             decodeString(decodeChars("")),
                             true,
                             VariableInfo.NESTED)
        };
    }

    /**
     * The TagData argument is ignored, so every use of the tag gets the same variables, and all
     * callers share this one array instance.
     */
    public VariableInfo[] getVariableInfo(TagData data)
    {
        return vinfo;
    }
    
    /*==========================================================================
     *  String decoding packages
     *==========================================================================*/
    
    /**
     *  Returns the chars of the input string; the char of a one-char
     *  string is XORed with a fixed value.
     */
    private static char[] decodeChars
    (
      String input
    )
    {
        char[] chars = input.toCharArray();
        if(chars.length < 2) chars[0] ^= 50;
        return chars;
    }
    
    /**
     *  XORs each char with a five-value repeating key and returns the
     *  interned result.
     */
    private static String decodeString
    (
      char[] base
    )
    {
        for(int i = 0, len = base.length; i < len; i++)
        {
            // The key index cycles through i % 5, so the seventh char (i = 6) is XORed with the
            // second key value, 0x54.
            base[i] ^= new int[]{0x2A,0x54,0x4A,0x1D,0x32}[ i % 5 ];
        }
        return new String(base).intern();
    }
}
