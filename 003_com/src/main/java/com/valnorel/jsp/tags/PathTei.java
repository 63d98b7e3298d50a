/*
 * Declares five nested scripting variables, each named by a class constant, declared new and
 * visible only inside the tag body: a view link, a name and three flags. getVariableInfo returns
 * the same static array for any TagData. All names and type strings are decoded once at class load
 * by the positional XOR helpers at the end of the class.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class PathTei extends TagExtraInfo implements TeiClasses {
private static final String nameBase = xorToString(toCharBuffer(""));
static final String LINK_VIEW = xorToString(toCharBuffer(""));
static final String NAME = xorToString(toCharBuffer(""));
static final String HASLINK = xorToString(toCharBuffer(""));
static final String ISLAST = xorToString(toCharBuffer(""));
static final String ISFIRST = xorToString(toCharBuffer(""));
/**
 * Each variable is filled from the page attribute of the same name while the body runs, so a name
 * must match what the handler stores.
 */
private static VariableInfo[] vinfo = {
     new VariableInfo( LINK_VIEW , xorToString(toCharBuffer("")) , true , VariableInfo.NESTED ),
     new VariableInfo( NAME , xorToString(toCharBuffer("")) , true , VariableInfo.NESTED ),
     new VariableInfo( HASLINK , xorToString(toCharBuffer("")) , true , VariableInfo.NESTED ),
     new VariableInfo( ISLAST , xorToString(toCharBuffer("")) , true , VariableInfo.NESTED ),
     new VariableInfo( ISFIRST , xorToString(toCharBuffer("")) , true , VariableInfo.NESTED )};

    public PathTei ( ) {
        super();
    }

    /**
     * The shared array itself is returned, not a copy.
     */
    public VariableInfo[] getVariableInfo( TagData data ) {
        return vinfo;
    }

// Decoding of the encoded string constants
private static char[] toCharBuffer ( String str ) {
    char[] cBuf = str.toCharArray();
    // Only a one-character input gets this extra XOR with 0x26.
    if( cBuf.length < 2 ) cBuf[0] ^= 0x26;
    return cBuf;
}
private static char xorToChar( char c , int off ) {
    int xorVal = 0;
    // Example: index 6 gives 6 % 5 = 1 and key 122; index 4 falls to the default 38.
    switch( off % 5 ) {
        case 0: xorVal = 113;break;
        case 1: xorVal = 122;break;
        case 2: xorVal = 53;break;
        case 3: xorVal = 44;break;
        default: xorVal = 38;break;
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
