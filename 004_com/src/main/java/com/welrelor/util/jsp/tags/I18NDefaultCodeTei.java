/*
 * Declares to the JSP translator one scripting variable named VI_CODE, whose type name comes from
 * a decoded string. NESTED scope makes it visible only inside the tag body.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class I18NDefaultCodeTei extends TagExtraInfo
    {
    static final String nameBase = decodeXor(toXorChars(""));
    
    /**
     * Package-visible, so code in this package can use the same variable name.
     */
    static final String VI_CODE = decodeXor(toXorChars(""));

    /**
     * Built once at class load, after VI_CODE, because static fields initialize in textual order.
     */
    private static final VariableInfo[] vinfo =	new VariableInfo[] {
	new VariableInfo( VI_CODE, decodeXor(toXorChars("")), true, VariableInfo.NESTED ),
	};	

    /**
     * Returns the same prebuilt array for every use and ignores the TagData.
     */
    public VariableInfo[]	 getVariableInfo( TagData data ){
      return vinfo;
    }
    
    private static char [] toXorChars(String str){
       char [] chars = str.toCharArray();
       if (chars.length < 2){
          chars[0] ^= 0x0f;
       }
       return chars;
     }
     private static String decodeXor(char [] chars) {
        char [] data = new char [ chars.length ];
        int  k=0, i =chars.length;   
        for (; k < i ; k++){
          switch( k  % 5){
             case 0: data[k] = (char)(0x75 ^ chars[k]); break;
             case 1: data[k] = (char)(0x50 ^ chars[k]); break;
             case 2: data[k] = (char)(0x63 ^ chars[k]); break;
             case 3: data[k] = (char)(0x07 ^ chars[k]); break;
             default: data[k] = (char)(0x0f ^ chars[k]); break;
            }
        }
        return (new String( data)).intern();
    }
    
    
}
