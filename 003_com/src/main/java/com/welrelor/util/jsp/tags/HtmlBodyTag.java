/*
 * Buffers its body, trims surrounding whitespace, escapes the rest with StringUtils.escapeHtml and
 * writes it to the enclosing writer. The text field carries the trimmed body from doAfterBody to
 * out and is cleared in doEndTag. Failures are printed and rethrown as a JspTagException.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.StringUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class HtmlBodyTag extends BodyTagSupport {
    String text;
    private static String errorPrefix=fromXorChars(toXorChars(""));

    private void reset() {
        text=null;
    }
    @Override
    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }
    private void out(JspWriter out) throws Exception {
        out.print(StringUtils.escapeHtml(text));
    }
    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }
    public int doAfterBody() throws JspTagException {
        // Trimming happens before escaping, so a body of spaces, then a<b, then spaces is escaped
        // as a<b alone.
        text=getBodyContent().getString().trim();
        try {
            out(getPreviousOut());
            // Returning SKIP_BODY means the body is processed only once.
            return SKIP_BODY;
        } catch (Exception e) {
            e.printStackTrace();
            throw new JspTagException(errorPrefix+e);
        }
    }
    private static char[] toXorChars(String src) {
        char[] chars=src.toCharArray();
        if (chars.length<2) chars[0]^=70;
        return chars;
    }
    private static String fromXorChars(char[] chars) {
        for (int i=0,j=chars.length;i<j;i++)
            chars[i]^=i%5 == 0 ? 33 : i%5 == 1 ? 38 : i%5 == 2 ? 45 : i%5 == 3 ? 29 : 70;
        return new String(chars).intern();
    }
}
