/*
 * Reads a message string found under a lookup key in any scope, republishes it under a page
 * attribute, and sets a Boolean flag telling the body whether a message exists. The body is always
 * included, so pages decide what to show by testing the flag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Exposes the info message, if any, as a page attribute.
 */
public class InfoMessageTag extends TagSupport {
    private static String [] labels  = { 
        decodeString(toCharBuffer("")) // flag attribute
      , decodeString(toCharBuffer("")) // message lookup key
      , decodeString(toCharBuffer("")) // message attribute
        
    };
    /*
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException {
        // Gets item message
        String item = (String)pageContext.findAttribute(labels[1]);
        // Sets attribute value
        Boolean val;
        // With no message and outside dev mode, the flag is false and the message attribute is
        // left untouched, so the body must test the flag before reading it.
        if( item==null ){
            val = Boolean.FALSE;
            if( ThemeResTag.devMode ){
            	pageContext.setAttribute( labels[2], item );
            	val = Boolean.TRUE;
            }
        } else {
            pageContext.setAttribute( labels[2], item );
            val = Boolean.TRUE;
        }
        // The flag is written on every call, so a value from an earlier use of the tag never
        // remains.
        pageContext.setAttribute( labels[0], val );
        return EVAL_BODY_INCLUDE;
    }
    /**
     * Returns the literal's chars; for fewer than two chars it first XORs element 0 with the key
     * used at positions 4, 9 and so on.
     */
    private static char [] toCharBuffer(String s) {
      char[] qq = s.toCharArray();
      if(qq.length<2) 
        qq[0] ^= 51;
      return qq;
    }

    /**
     * XORs each char with one of five keys chosen by position modulo 5 and interns the decoded
     * string.
     */
    private static String decodeString(char [] qq){
      int t=qq.length;
      for(int h=0; t>h; h++) {
        switch(h%5) {
          case 0 :
            qq[h] ^= 72; break;
          case 1 :
            qq[h] ^= 100; break;
          case 2 :
            qq[h] ^= 24; break;
          case 3 :
            qq[h] ^= 88; break;
          default :
            qq[h] ^= 51;
        }
      }
      return new String(qq).intern();
    }
}
