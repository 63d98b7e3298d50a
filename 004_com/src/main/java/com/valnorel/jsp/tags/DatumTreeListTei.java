/*
 * Declares three NESTED scripting variables for a tag body: a level, an iteration counter and a
 * has-children flag. Each variable's class name is also built by the local xorDecode. The
 * VariableInfo array is static, built once when the class loads, and returned for every call,
 * whatever TagData holds.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DatumTreeListTei extends TagExtraInfo implements TeiClasses
{
    private static final String nameBase = xorDecode
            (toXorChars(""));


    // predefined variable names

    static final String LEVEL = xorDecode(toXorChars(""));
    static final String ATTR_ITERATION_COUNTER = xorDecode
            (toXorChars(""));
    static final String HAS_CHILDREN = xorDecode
            (toXorChars(""));


    /**
     * This array uses LEVEL, ATTR_ITERATION_COUNTER and HAS_CHILDREN. Static initializers run in
     * textual order, so moving it above those fields would build entries with null variable names.
     */
    private static VariableInfo[] vinfo =
    {
        new VariableInfo(LEVEL,
                xorDecode(toXorChars("")),
                true, VariableInfo.NESTED),

        new VariableInfo(ATTR_ITERATION_COUNTER,
                xorDecode(toXorChars("")),
                true, VariableInfo.NESTED),

        new VariableInfo(HAS_CHILDREN,
                xorDecode(toXorChars("")),
                true, VariableInfo.NESTED),
    };


    /**
     * Returns the shared static array itself, so a caller that changes it changes it for every
     * later call.
     */
    public VariableInfo[] getVariableInfo(TagData data)
    {
        return vinfo;
    }
    // Decodes an obfuscated string literal (first step).
    private static char[] toXorChars( String p )
    {
        char[] pc = p.toCharArray();
        
        if( pc.length < 2 )
        {
            pc[ 0 ] = (char)(pc[0] ^ 0x76);
        }
        
        return pc;
    }
    // Decodes an obfuscated string literal (second step) with a five-key XOR.
    private static String xorDecode( char[] pc )
    {
        // XORs each char with one of five keys picked by its position modulo 5, then interns the
        // result.
        int s = pc.length;
        
        for( int i=0; i<s; ++i )
        {
            int ri = i;
            int ix = i % 5;
            
            switch( ix )
            {
                case 0: pc[ri] = (char)(pc[ri] ^ 0x5C);
                        break;
                case 1: pc[ri] = (char)(pc[ri] ^ 0x32);
                        break;
                case 2: pc[ri] = (char)(pc[ri] ^ 0x62);
                        break;
                case 3: pc[ri] = (char)(pc[ri] ^ 0x62);
                        break;
                default:pc[ri] = (char)(pc[ri] ^ 0x76);
                        break;
            }
        }        
        
        return (new String(pc)).intern ();
    }    
}
