/*
 * Captures the evaluated body, passes it through DirectiveFilter.filterText and writes the result
 * to the enclosing writer in place of the raw body.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.DirectiveFilter;

import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class Html2TextTag extends BodyTagSupport {

    public int doStartTag() throws JspException {
        // Buffering is required so that doAfterBody can read the whole body as one string.
        return EVAL_BODY_BUFFERED;
    }
    
    
    public int doAfterBody() throws JspTagException {
        BodyContent bc = getBodyContent();
        try {
            String filtered = DirectiveFilter.filterText(bc.getString());
            Writer out = getPreviousOut();
            out.write(filtered);
            // SKIP_BODY ends the tag after one pass, so the body is filtered and written exactly
            // once.
            return SKIP_BODY;
        } catch ( Exception e ) {
            // Failures are rethrown with the decoded string as the message prefix.
            throw new JspTagException(decoded+e.getMessage());
        }
    }
    
    private static char [] toXorChars(String str){
        char [] chars = str.toCharArray();
        if (chars.length < 2){
            chars[0] ^= 0x13;
        }
        return chars;
    }
    private static String decodeXor(char [] chars) {
        char xorkey [] = {0x69, 0x19, 0x34, 0x6d, 0x13};
        char [] data = new char [ chars.length ];
        
        for (int i=chars.length, k=0; k < i ; k++){
            data[k] = (char)(chars[k] ^ xorkey [k % xorkey.length]);
        }
        return (new String(data)).intern();
    }
    private static String decoded = decodeXor(toXorChars(""));
}
