/*
 * Tells the JSP translator which scripting variables a tag body may use: nine entries, each named
 * by one of the class constants, given a type string, declared as new and visible only between the
 * tag's start and end. Every string is built once at class load by passing a literal through
 * toCharBuffer and then xorToString, which XORs each character with a key picked by its position.
 * getVariableInfo ignores its TagData and returns one shared array.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class OutAttachmentGroupTei extends TagExtraInfo implements TeiClasses {

    private static final String nameBase = xorToString(toCharBuffer(""));

    static final String LINK_VIEW = xorToString(toCharBuffer(""));

    static final String LINK_UPLOAD_FILES = xorToString(toCharBuffer(""));

    static final String LINK_ADD_FILES = xorToString(toCharBuffer(""));

    static final String LINK_ADD_CONTACTS = xorToString(toCharBuffer(""));

    static final String LINK_PICK_LOCAL_FILES = xorToString(toCharBuffer(""));

    static final String LINK_PICK_REMOTE_FILES = xorToString(toCharBuffer(""));

    static final String LINK_PICK_CONTACTS = xorToString(toCharBuffer(""));

    static final String LINK_ADD_PERSONAL_INFO = xorToString(toCharBuffer(""));

    static final String ATTACHMENTS_KEY = xorToString(toCharBuffer(""));

    /**
     * The container fills each variable from the page attribute of the same name, so every name
     * here must match what the tag handler stores; a name it never sets leaves that variable null.
     */
    private static VariableInfo[] vinfo = {
            new VariableInfo(LINK_ADD_CONTACTS, xorToString(toCharBuffer("")), true, VariableInfo.NESTED),
            new VariableInfo(LINK_ADD_FILES, xorToString(toCharBuffer("")), true, VariableInfo.NESTED),
            new VariableInfo(LINK_UPLOAD_FILES, xorToString(toCharBuffer("")), true, VariableInfo.NESTED),
            new VariableInfo(LINK_PICK_CONTACTS, xorToString(toCharBuffer("")), true, VariableInfo.NESTED),
            new VariableInfo(LINK_PICK_LOCAL_FILES, xorToString(toCharBuffer("")), true, VariableInfo.NESTED),
            new VariableInfo(LINK_PICK_REMOTE_FILES, xorToString(toCharBuffer("")), true, VariableInfo.NESTED),
            new VariableInfo(LINK_ADD_PERSONAL_INFO, xorToString(toCharBuffer("")), true, VariableInfo.NESTED),
            new VariableInfo(LINK_VIEW, xorToString(toCharBuffer("")), true, VariableInfo.NESTED),
            new VariableInfo(ATTACHMENTS_KEY, xorToString(toCharBuffer("")), true, VariableInfo.NESTED)};

    /**
     * Returns the static array itself, so every tag instance and attribute set gets the same
     * answer.
     */
    public VariableInfo[] getVariableInfo(TagData data) {

        return vinfo;

    }

// Decoding of the encoded string constants
private static char[] toCharBuffer ( String str ) {
    char[] cBuf = str.toCharArray();
    // Only a one-character input is XORed with 0x8 here, before the positional key is applied as
    // well; longer inputs pass through unchanged.
    if( cBuf.length < 2 ) cBuf[0] ^= 0x8;
    return cBuf;
}
private static char xorToChar( char c , int off ) {
    int xorVal = 0;
    // Keys repeat every five positions: index 7 gives 7 % 5 = 2 and key 110, while index 4 falls
    // to the default 8.
    switch( off % 5 ) {
        case 0: xorVal = 6;break;
        case 1: xorVal = 99;break;
        case 2: xorVal = 110;break;
        case 3: xorVal = 12;break;
        default: xorVal = 8;break;
    }
    return (char) (c ^ xorVal);
}
private static String xorToString( char[] cBuf ) {
    int l = cBuf.length;
    for( int i = 0 ; l > i ; i++ ) {
        cBuf[i] = xorToChar(cBuf[i],i);
    }
    return new String(cBuf).intern();
}
}
