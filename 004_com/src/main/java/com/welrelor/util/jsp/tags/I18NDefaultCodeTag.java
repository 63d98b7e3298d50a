/*
 * Stores the result of Messages.getLocaleTag() as a page attribute named by decodedStrings[1],
 * then includes the body so the body can read that value.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.freedom.files.Messages;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class I18NDefaultCodeTag extends TagSupport
{
    public int doStartTag() 
        throws JspException 
    {
        try {
            // Set before the body runs and never removed, so the attribute stays in page scope
            // after the tag ends.
            pageContext.setAttribute( decodedStrings[1], Messages.getLocaleTag());
        } catch( Exception e ) {
            AbstractLogger.getInstance().logException(0,e);
            // Errors from the lookup are logged and rethrown with decodedStrings[0] as the message
            // prefix, and the body is then not evaluated.
            throw new JspTagException(decodedStrings[0]+e.getMessage());
        }
        return EVAL_BODY_INCLUDE;
    }

    private static String [] decodedStrings = { //not referenced from out side
        decodeXor(toXorChars("")),
        decodeXor(toXorChars(""))
    };

    private static char [] toXorChars(String str){
      char [] chars = str.toCharArray();
      if (chars.length < 2){
         chars[0] ^= 0x64;
      }
      return chars;
     }
     private static String decodeXor(char [] chars) {
        char [] data = new char [ chars.length ];
        int k=0, i =chars.length;   
        for (; k < i ; k++){
          switch( k  % 5){
             case 0: data[k] = (char)(0x5d ^ chars[k]); break;
             case 1: data[k] = (char)(0x24 ^ chars[k]); break;
             case 2: data[k] = (char)(0x15 ^ chars[k]); break;
             case 3: data[k] = (char)(0x21 ^ chars[k]); break;
             default: data[k] = (char)(0x64 ^ chars[k]); break;
            }
        }
        return (new String( data)).intern();
    }
}
