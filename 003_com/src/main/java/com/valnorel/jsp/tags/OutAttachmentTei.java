/*
 * Declares five nested scripting variables for a tag body, each named by a class constant,
 * declared new and visible only inside the body, and returns them from getVariableInfo whatever
 * the TagData. It also exposes three public string constants to other classes. Every string is
 * decoded once at class load by this class's own positional XOR helpers, whose keys differ from
 * those of the other tag classes.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class OutAttachmentTei extends TagExtraInfo implements TeiClasses {
public static final String TYPE_VALNOREL_FILE = xorToString(toCharBuffer(""));
public static final String TYPE_LOCAL_FILE = xorToString(toCharBuffer(""));
public static final String TYPE_CONTACT = xorToString(toCharBuffer(""));
private static final String nameBase = xorToString(toCharBuffer(""));
static final String NAME = xorToString(toCharBuffer(""));
static final String TYPE = xorToString(toCharBuffer(""));
static final String SIZE = xorToString(toCharBuffer(""));
static final String ICON = xorToString(toCharBuffer(""));
static final String LINK_DELETE = xorToString(toCharBuffer(""));
/**
 * Each variable is filled from the page attribute of the same name, so a name the handler never
 * stores stays null in the body.
 */
private static VariableInfo[] vinfo = {
     new VariableInfo( NAME , xorToString(toCharBuffer("")) , true , VariableInfo.NESTED ),
     new VariableInfo( TYPE , xorToString(toCharBuffer("")) , true , VariableInfo.NESTED ),
     new VariableInfo( SIZE , xorToString(toCharBuffer("")) , true , VariableInfo.NESTED ),
     new VariableInfo( ICON , xorToString(toCharBuffer("")) , true , VariableInfo.NESTED ),
     new VariableInfo( LINK_DELETE , xorToString(toCharBuffer("")) , true , VariableInfo.NESTED ),
     } ;

    /**
     * The same static array serves every call.
     */
    public VariableInfo[] getVariableInfo( TagData data ) {
        return vinfo;
    }


// Decoding of the encoded string constants
private static char[] toCharBuffer ( String str ) {
    char[] cBuf = str.toCharArray();
    // Only a one-character input gets this extra XOR with 0x5c.
    if( cBuf.length < 2 ) cBuf[0] ^= 0x5c;
    return cBuf;
}
private static char xorToChar( char c , int off ) {
    int xorVal = 0;
    // Example: index 8 gives 8 % 5 = 3 and key 48; index 9 falls to the default 92.
    switch( off % 5 ) {
        case 0: xorVal = 44;break;
        case 1: xorVal = 54;break;
        case 2: xorVal = 2;break;
        case 3: xorVal = 48;break;
        default: xorVal = 92;break;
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
