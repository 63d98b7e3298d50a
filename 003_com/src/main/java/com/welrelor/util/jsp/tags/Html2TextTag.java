/*
 * Buffers its body, passes the whole text through ConditionalStripper.stripMarked and writes the
 * result to the enclosing writer in place of the body. The tag keeps no state of its own. Any
 * failure is rethrown as a JspTagException prefixed with errorPrefix.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.ConditionalStripper;

import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class Html2TextTag extends BodyTagSupport {
    private static String errorPrefix=fromXorChars(toXorChars(""));

    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }
    public int doAfterBody() throws JspTagException {
        BodyContent bc=getBodyContent();
        try {
            String s=ConditionalStripper.stripMarked(bc.getString());
            ((Writer) getPreviousOut()).write(s);
            // Returning SKIP_BODY ends evaluation after one pass, so the body is stripped and
            // written only once.
            return SKIP_BODY;
        } catch (Exception e) {
            throw new JspTagException(errorPrefix+e.getMessage());
        }
    }
    private static char[] toXorChars(String src) {
        char[] chars=src.toCharArray();
        if (chars.length<2) chars[0]^=84;
        return chars;
    }
    private static String fromXorChars(char[] chars) {
        for (int i=0,j=chars.length;i<j;i++)
            chars[i]^=i%5 == 0 ? 89 : i%5 == 1 ? 124 : i%5 == 2 ? 27 : i%5 == 3 ? 93 : 84;
        return new String(chars).intern();
    }
}
