/*
 * Declares three scripting variables to the JSP translator: day of month, month and year. All
 * three have the class named by varClassName. They are NESTED, so they exist only inside the tag
 * body. getVariableInfo ignores the TagData and returns the same array for every occurrence.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DateTei extends TagExtraInfo
{
    private static final String nameBase = xorDecode(toXorChars(""));


    // predefined variable names

    static final String YEAR = xorDecode(toXorChars(""));
    static final String DAYOFMONTH = xorDecode(toXorChars(""));
    static final String MONTH = xorDecode(toXorChars(""));

    private static String varClassName = xorDecode(toXorChars(""));
    
    /**
     * The true flag asks the translator to declare new variables rather than assign existing ones.
     * The array belongs to this instance and is returned without a copy, so every caller shares
     * it.
     */
    private VariableInfo[] vinfo =
    {
        new VariableInfo(DAYOFMONTH,
                varClassName,
                true, VariableInfo.NESTED),

        new VariableInfo(MONTH,
                varClassName,
                true, VariableInfo.NESTED),

        new VariableInfo(YEAR,
                varClassName,
                true, VariableInfo.NESTED),
    };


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
            pc[ 0 ] = (char)(pc[0] ^ 0x18);
        }
        
        return pc;
    }
    // Decodes an obfuscated string literal (second step) with a five-key XOR.
    private static String xorDecode( char[] pc )
    {
        // XORs each char with one of five keys chosen by position modulo 5, then interns the
        // string.
        int s = pc.length;
        
        for( int i=0; i<s; ++i )
        {
            int ri = i;
            int ix = i % 5;
            
            switch( ix )
            {
                case 0: pc[ri] = (char)(pc[ri] ^ 0x0B);
                        break;
                case 1: pc[ri] = (char)(pc[ri] ^ 0x40);
                        break;
                case 2: pc[ri] = (char)(pc[ri] ^ 0x54);
                        break;
                case 3: pc[ri] = (char)(pc[ri] ^ 0x72);
                        break;
                default:pc[ri] = (char)(pc[ri] ^ 0x18);
                        break;
            }
        }        
        
        return (new String(pc)).intern ();
    }    
}
