/*
 * Buffers the tag body. doAfterBody trims it, encodes it with TextUtils.encodeHtml and writes it
 * to the writer that enclosed the tag. doEndTag then clears the stored text.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.TextUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * BodyTag outputs the trimmed text in the body of the tag while converting reserved
 * characters to the equivelant HTML codes.
 */
public class HtmlBodyTag extends BodyTagSupport {

    /**
     * Holds the trimmed body from doAfterBody until out writes it; reset sets it back to null.
     */
    String text;

    private void reset(){
        text = null;
    }
    
    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }
    
    private void out( JspWriter sb ) throws Exception{
        // The writer passed in is the enclosing one, not the body buffer, so the encoded text
        // replaces the raw body.
        sb.print( TextUtils.encodeHtml( text ));
    }

    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }
    
    public int doAfterBody() throws JspTagException {
        // Trimming comes before encoding, so a body of "  a<b  " is encoded as "a<b" with no
        // surrounding spaces.
        text = getBodyContent().getString().trim();
        
        try {
           out(this.getPreviousOut());
        } catch ( Exception e ) {
            e.printStackTrace();
            // Any encoding or write failure is printed and rethrown with the decoded prefix.
            throw new JspTagException(decoded+e);
        }
        
        return SKIP_BODY;
    }
    
    private static char [] toXorChars(String str){
       char [] chars = str.toCharArray();
       if (chars.length < 2){
          chars[0] ^= 0x62;
       }
       return chars;
    }
    private static String decodeXor(char [] chars) {
       char [] data = new char [ chars.length ];
       int k=0, i =chars.length;   
       for (; k < i ; k++){
         switch( k  % 5){
            case 0: data[k] = (char)(0x29 ^ chars[k]); break;
            case 1: data[k] = (char)(0x59 ^ chars[k]); break;
            case 2: data[k] = (char)(0x79 ^ chars[k]); break;
            case 3: data[k] = (char)(0x44 ^ chars[k]); break;
            default: data[k] = (char)(0x62 ^ chars[k]); break;
           }
       }
       return (new String( data)).intern();
   }
    private static String decoded = decodeXor(toXorChars(""));
    
    

}
