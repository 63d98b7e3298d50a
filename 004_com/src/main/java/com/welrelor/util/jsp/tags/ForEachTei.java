/*
 * Tells the JSP translator about one scripting variable, named ATTR_ITERATION_COUNTER, whose type
 * name comes from a decoded string. NESTED scope makes it visible only between the tag's start and
 * end.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ForEachTei extends TagExtraInfo {
    
    /**
     * Package-visible, so other classes in this package can refer to the same variable name.
     */
    static final String ATTR_ITERATION_COUNTER = decodeXor(toXorChars(""));
    final private static String nameBase = decodeXor(toXorChars(""));
    /**
     * Built after ATTR_ITERATION_COUNTER because static fields initialize in textual order.
     */
    private static VariableInfo[] vinfo = new VariableInfo[] {
        new VariableInfo(ATTR_ITERATION_COUNTER, decodeXor(toXorChars("")), true, VariableInfo.NESTED),
    };
    
    /**
     * The same shared array is returned for every tag use, and the TagData is not consulted.
     */
    public VariableInfo[]	 getVariableInfo( TagData data ){
        return vinfo;
    }
  
   
    
    private  static char [] toXorChars(String str){
       char [] chars = str.toCharArray();
       if (chars.length < 2){
          chars[0] ^= 0x61;
       } 
       return chars;
    }
    private  static String decodeXor(char [] chars) {
       char [] data = new char [ chars.length ];
       int k=0, i =chars.length;   
       for (; k < i ; k++){
         switch( k  % 5){
            case 0: data[k] = (char)(0x48 ^ chars[k]); break;
            case 1: data[k] = (char)(0x6c ^ chars[k]); break;
            case 2: data[k] = (char)(0x24 ^ chars[k]); break;
            case 3: data[k] = (char)(0x7a ^ chars[k]); break;
            default: data[k] = (char)(0x61 ^ chars[k]); break;
           }
       }
       return (new String( data)).intern();
   }
    

}
