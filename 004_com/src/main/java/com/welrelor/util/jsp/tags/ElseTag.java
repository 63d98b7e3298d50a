/*
 * Includes its body only when the Boolean attribute named by decodedStrings[0] holds false, and
 * skips it when the attribute holds true. It must therefore run after a tag that stores that flag.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ElseTag extends TagSupport {

    
    public int doStartTag() throws JspException {
        try {
            // findAttribute checks page, request, session and application scope in that order. A
            // value that is not a Boolean fails the cast, and the catch below wraps it.
            Boolean matched = (Boolean)pageContext.findAttribute(decodedStrings[0]);
            // A missing flag is treated as an error, not as false, so this tag fails when no
            // earlier tag has set the flag.
            if (matched==null) throw new Exception(decodedStrings[2]);
            // do the body if no <if> <elseif> was previously matched
            if (!matched.booleanValue()){
                return EVAL_BODY_INCLUDE;
            }
            // otherwise, skip the body
            return SKIP_BODY;
        } catch ( Throwable t ) {
            // Every failure is logged first, then rethrown as a JspTagException prefixed with
            // decodedStrings[1].
            AbstractLogger.getInstance().logException(0,t);
            throw new JspTagException(decodedStrings[1]+t.getMessage());
        }
    }

    private static String [] decodedStrings = //not referenced from out side
    {
    decodeXor(toXorChars("")),
    decodeXor(toXorChars("")),
    decodeXor(toXorChars(""))
    };

    private static char [] toXorChars(String str){
      char [] chars = str.toCharArray();
      if (chars.length < 2){
         chars[0] ^= 2;
      }
      return chars;
    }
    private static String decodeXor(char [] chars) {
       char [] data = new char [ chars.length ];
       int k=0, i =chars.length;   
       for (; k < i ; k++){
         switch( k  % 5){
            case 0: data[k] =  (char)(0xa ^ chars[k]); break;
            case 1: data[k] =  (char)(0x3b ^ chars[k]); break;
            case 2: data[k] =  (char)(0x5c ^ chars[k]); break;
            case 3: data[k] =  (char)(0x2a ^ chars[k]); break;
            default: data[k] = (char)(0x2 ^ chars[k]); break;
           }
       }
       return (new String( data)).intern();
   }

}
