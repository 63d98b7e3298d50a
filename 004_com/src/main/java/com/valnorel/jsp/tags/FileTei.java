/*
 * Declares to the JSP container the scripting variables a tag exposes: 21 variables, each named by
 * one of the public String constants. Every variable is typed by a class-name string, declared as
 * new, and given NESTED scope, so it exists only between the tag's start and end. Names and type
 * strings are produced at class load by decodeString over toCharArrayWithMask. The static block
 * that builds vinfo relies on the constants above it already being set, which Java's textual order
 * of static initialisation ensures. getVariableInfo returns that one shared array for every use of
 * the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class FileTei extends TagExtraInfo implements TeiClasses {

    private static final String nameBase = decodeString(toCharArrayWithMask(""));
    /**
     * Each public constant from here on names exactly one entry in vinfo. Changing a value renames
     * the scripting variable that pages see.
     */
    public static final String FULLNAME = decodeString(toCharArrayWithMask(""));
    public static final String NAME = decodeString(toCharArrayWithMask(""));
    public static final String MODIFIED = decodeString(toCharArrayWithMask(""));
    public static final String SIZE = decodeString(toCharArrayWithMask(""));
    public static final String EXTENSION = decodeString(toCharArrayWithMask(""));
    public static final String LINK_DOWNLOAD = decodeString(toCharArrayWithMask(""));
    public static final String LINK_OPEN = decodeString(toCharArrayWithMask(""));

    public static final String IS_LOCKED = decodeString(toCharArrayWithMask(""));
    public static final String IS_LOCKED_THIS_USER = decodeString(toCharArrayWithMask(""));
    public static final String CAN_UNLOCK = decodeString(toCharArrayWithMask(""));
    public static final String IS_HTML = decodeString(toCharArrayWithMask(""));
    public static final String ICON = decodeString(toCharArrayWithMask(""));
    public static final String LOCK_OWNER = decodeString(toCharArrayWithMask(""));
    public static final String LOCK_TIME = decodeString(toCharArrayWithMask(""));
    public static final String LINK_LOCK = decodeString(toCharArrayWithMask(""));
    public static final String LINK_UNLOCK = decodeString(toCharArrayWithMask(""));
    public static final String LINK_EDIT = decodeString(toCharArrayWithMask(""));
    public static final String LINK_VIEW = decodeString(toCharArrayWithMask(""));
    public static final String LINK_VIEWWITHCONTENT = decodeString(toCharArrayWithMask(""));

    public static final String LINK_UPDATE = decodeString(toCharArrayWithMask(""));
    public static final String LINK_DELETE = decodeString(toCharArrayWithMask(""));



    /**
     * Built once and returned as the same array on every call, so any change to an element would
     * affect every later caller.
     */
    static VariableInfo[] vinfo;

    static {
        // In each entry, the second argument is the class name the container uses to declare the
        // variable. true asks the container to declare a new variable, and NESTED limits its
        // visibility to the tag body.
        vinfo = new VariableInfo[]
                {
                    new VariableInfo( FULLNAME, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED)
                    ,new VariableInfo( MODIFIED, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),
                    new VariableInfo( SIZE, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),
                    new VariableInfo( ICON, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),

                    new VariableInfo( LINK_DOWNLOAD, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),
                    new VariableInfo( LINK_OPEN, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),

                    new VariableInfo( IS_LOCKED, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),
                    new VariableInfo( IS_LOCKED_THIS_USER, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),
                    new VariableInfo( CAN_UNLOCK, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),

                    new VariableInfo( LOCK_OWNER, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),
                    new VariableInfo( LOCK_TIME, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),

                    new VariableInfo( LINK_LOCK, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),
                    new VariableInfo( LINK_UNLOCK, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),
                    new VariableInfo( LINK_EDIT, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),
                    new VariableInfo( IS_HTML, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),
                    new VariableInfo( LINK_VIEW, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),
                    new VariableInfo( LINK_VIEWWITHCONTENT, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),
                    new VariableInfo( LINK_UPDATE, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),
                    new VariableInfo( LINK_DELETE, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),
                    new VariableInfo( NAME, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED),
                    new VariableInfo( EXTENSION, decodeString(toCharArrayWithMask("")), true, VariableInfo.NESTED)
                };
    }

    /**
     * The TagData argument is ignored, so the tag's attribute values cannot change which variables
     * are declared.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    /**
     * Returns the characters of s. Only for a one-character string is that character also XORed
     * with 'J'.
     */
    private static char[] toCharArrayWithMask(String s) {
        char[] src = s.toCharArray();
        if (src.length < 2) {
            src[0] ^= 'J';
        }
        return src;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5: 69, 64, 86, 27, 74.
     * For example, index 8 gives 8%5=3 and uses 27. The result is interned.
     */
    private static String decodeString(char[] src) {
        for (int i=0, len=src.length; i<len; i++) {
            switch (i%5) {
                case 0:
                    src[i] ^= (char)69;
                    break;
                case 1:
                    src[i] ^= (char)64;
                    break;
                case 2:
                    src[i] ^= (char)86;
                    break;
                case 3:
                    src[i] ^= (char)27;
                    break;
                default:
                    src[i] ^= (char)74;
            }
        }
        return new String(src).intern();
    }
}
