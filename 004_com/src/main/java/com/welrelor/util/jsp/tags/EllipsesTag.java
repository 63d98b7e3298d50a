/*
 * Writes the text attribute to the page, cut to at most maxLen characters, and appends the suffix
 * in decodedStrings[1] when the text is cut or BpathGetter.flag is set. doStartTag does all the
 * output and skips the body. doEndTag clears the fields, so a reused handler starts empty.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * EllipsesTag displays the text with ellipses at the end for text over a
 * specified width.
 * Attributes:
 * text     : Text to display
 * maxLen   : Maximum number of characters to display.  
 */
public class EllipsesTag extends TagSupport {

    String text;
    int maxchar;
    private void reset(){
        text = null;
        maxchar = 0;
    }
    
    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }

    public void setText( String text ) {
        this.text = text;
    }
    
    /**
     * A negative length is clamped to zero, so maxLen -3 prints only the suffix.
     */
    public void setMaxLen( Integer maxlen ) {
        this.maxchar = maxlen.intValue();
        if (maxchar<0) maxchar = 0;
    }
    
    private static String[] decodedStrings = { //not referenced from out side
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
    };
    public int doStartTag() throws JspException {
        try {
            String newText;
            int maxDispLen = text.length();
            // With "abcdef", maxLen 10 prints the text whole, and maxLen 4 prints "abcd" plus the
            // suffix. Because the test is strict, a text exactly maxLen long also gets the suffix.
            if (maxDispLen < maxchar && !BpathGetter.flag) {
                pageContext.getOut().print(text);
                return SKIP_BODY;
            } 
            newText = text.substring(0, Math.min(maxchar, maxDispLen)) + decodedStrings[1];
            
            pageContext.getOut().print(newText);
        } catch ( Exception e ) {
            e.printStackTrace();
            // Any failure, including a null text, becomes a JspException whose message starts with
            // decodedStrings[0].
            throw new JspException(decodedStrings[0]+e);
        }
        
        return SKIP_BODY;
    }

    private  static char [] toXorChars(String str){
       char [] chars = str.toCharArray();
       if (chars.length < 2){
          chars[0] ^= 0x4c;
       }
       return chars;
    }
    private  static String decodeXor(char [] chars) {
        char [] data = new char [ chars.length ];
        int k=0, i =chars.length;   
        for (; k < i ; k++){
          switch( k  % 5){
             case 0:  data[k] = (char)(0x7e ^ chars[k]); break;
             case 1:  data[k] = (char)(0x53 ^ chars[k]); break;
             case 2:  data[k] = (char)(0x67 ^ chars[k]); break;
             case 3:  data[k] = (char)(0x40 ^ chars[k]); break;
             default: data[k] = (char)(0x4c ^ chars[k]); break;
            }
            
        }
          
        return (new String( data)).intern();
    }
}
