/*
 * Tells the JSP translator which scripting variables the account tag introduces. There are sixteen
 * VariableInfo entries, each declared as a new variable with NESTED scope, so each variable exists
 * only between the tag's start and end. Variable and class names are decoded once when the class
 * loads, by the same scheme as the tag class but with different keys. getVariableInfo returns that
 * fixed table for every use of the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailAccountTei extends TagExtraInfo implements TeiClasses {

    /**
     * Variable names are kept as package-visible constants, each decoded once at class load; the
     * table below refers to them by name.
     */
    final static String VI_ID = decodeString(xorChars(""));
    final static String VI_IS_NEW = decodeString(xorChars(""));
    final static String VI_USER_NAME = decodeString(xorChars(""));
    final static String VI_PASSWORD = decodeString(xorChars(""));
    final static String VI_SERVER_NAME = decodeString(xorChars(""));
    final static String VI_PORT = decodeString(xorChars(""));
    final static String VI_TO_FOLDER = decodeString(xorChars(""));
    final static String VI_LEAVE_ON_SERVER = decodeString(xorChars(""));
    final static String VI_AS_DAEMON = decodeString(xorChars(""));
    final static String VI_ON_LOGIN = decodeString(xorChars(""));
    final static String VI_SSL = decodeString(xorChars(""));
    final static String VI_LINKEDIT = decodeString(xorChars(""));
    final static String VI_LINKDELETE = decodeString(xorChars(""));
    final static String VI_LINKCHECK = decodeString(xorChars(""));
    final static String VI_LINKPOST = decodeString(xorChars(""));


    /**
     * This field is initialised after the VI_ constants in textual order, so every constant it
     * reads is already set; moving it above them would give null names. The entries are not in the
     * same order as the constants, and one name is decoded inline. The second argument of each
     * entry is the variable's class name.
     */
    private static VariableInfo [] vinfo = new VariableInfo[] {
        new VariableInfo(VI_ID, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_USER_NAME, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_PASSWORD, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_SERVER_NAME, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_PORT, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_TO_FOLDER, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_IS_NEW, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LEAVE_ON_SERVER, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_AS_DAEMON, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_ON_LOGIN, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_SSL, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKEDIT, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKDELETE, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKCHECK, decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(decodeString(xorChars("")), decodeString(xorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKPOST, decodeString(xorChars("")), true, VariableInfo.NESTED),
    };

    /**
     * tagData is ignored, so every tag occurrence gets the same shared array; callers must not
     * modify it.
     */
    public VariableInfo[] getVariableInfo(TagData tagData) {
        return vinfo;
    }


    /**
     * Flips only the first character, with 0x37, and only for input shorter than two characters.
     */
    private static char[] xorChars(String chars0) {
        char[] chars= chars0.toCharArray();
        if (chars.length<2) {
            chars[0]^=0x37;
        }
        return chars;
    }

    /**
     * Uses the same position-keyed XOR as the tag class, with a key that cycles '1', 'Y', 'Q',
     * newline, '7'. The array is changed in place and the result is interned.
     */
    private static String decodeString(char[] chars) {
        int i=0;
        while (i<chars.length) {
            chars[i]^=i%5 == 0 ? '1' : i%5 == 1 ? 'Y' : i%5 == 2 ? 'Q' : i%5 == 3 ? '\n' : '7';
            i++;
        }
        return new String(chars).intern();
    }

}
