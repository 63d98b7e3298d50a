/*
 * Captures the evaluated body as a String in page scope under the attributename value, instead of
 * writing it to the page. doStartTag asks for buffered evaluation, and doAfterBody reads the
 * buffer once and returns SKIP_BODY. doEndTag clears the name for the handler's next use.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Read a body into a variable.
 */

public class BodyGrabTag extends BodyTagSupport {
    private String attributeName;
    private static final int[] STR_ENCRYPT_KEY_VALS = {33, 100, 57, 63, 23};
    private static String errorPrefix;

    private void reset() {
        attributeName = null;
    }

    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }

    public void setAttributename(String s) {
        attributeName = s;
    }

    public int doStartTag() throws JspException {
        // Buffering sends the body into a BodyContent rather than to the page output.
        return BodyTagSupport.EVAL_BODY_BUFFERED;
    }

    public int doAfterBody() throws JspTagException {
        BodyContent bodycontent = getBodyContent();
        try {
            String s = bodycontent.getString();
            // Scope 1 is PageContext.PAGE_SCOPE; the body is never copied to the enclosing writer,
            // so it does not appear in the output. A null name makes setAttribute throw and is
            // reported as a JspTagException.
            pageContext.setAttribute(attributeName, s, 1);
        } catch (Exception exception) {
            throw new JspTagException(errorPrefix + exception.getMessage());
        }
        return BodyTagSupport.SKIP_BODY;
    }

    private static char[] toCharBuffer(String s) {
        char[] cbs = s.toCharArray();
        if (cbs.length < 2) cbs[0] ^= 0x17;
        return cbs;
    }

    private static String transformChars(char[] cbs) {
        for (int i = 0, len = cbs.length; i < len; i++) {
            cbs[i] = (char) (cbs[i] ^ STR_ENCRYPT_KEY_VALS[i % 5]);
        }
        return new String(cbs).intern();
    }

    static {
        errorPrefix = transformChars(toCharBuffer(""));
    }
}
