/*
 * Looks up an object by bpath through BpathGetter and stores it in request scope under the name
 * given by the out attribute. Later code in the same request can then reach it by that name. The
 * body is included unchanged, and doEndTag clears both attributes so a reused handler instance
 * does not carry them into its next use.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Find a bean in the pageContext, and alias it to another name.
 * <pre>
 * usage ex : &lt;beanalias bpath="system.formutil" out="formutil">
 * </pre>
 */
public class BeanAliasTag extends TagSupport {
    private String bpath;
    private String outName;
    private static final int[] STR_ENCRYPT_KEY_VALS = {80, 103, 119, 35, 39};
    private static String errorPrefix;

    public BeanAliasTag() {
    }

    public void setBpath(String bpath) {
        this.bpath = bpath;
    }

    public void setOut(String string) {
        this.outName = string;
    }

    public int doStartTag() throws JspException {
        try {
            // get the old one
            Object bean = BpathGetter.get(this.pageContext, bpath);
            // alias it
            pageContext.setAttribute(outName, bean, PageContext.REQUEST_SCOPE);

            return Tag.EVAL_BODY_INCLUDE;
        } catch (Throwable ex) {
            // Any Throwable, errors included, is logged and wrapped; the JspException keeps the
            // original as its cause and prefixes its message with a fixed text.
            AbstractLogger.getInstance().logException(0, ex);
            throw new JspException(errorPrefix + ex.getMessage(), ex);
        }
    }

    public int doEndTag() throws JspException {
        bpath = null;
        outName = null;
        return super.doEndTag();
    }

    private static char[] toCharBuffer(String s) {
        char[] cbs = s.toCharArray();
        if (cbs.length < 2) cbs[0] ^= 0x27;
        return cbs;
    }

    private static String transformChars(char[] cbs) {
        for (int i = 0, len = cbs.length; i < len; i++) {
            cbs[i] = (char) (cbs[i] ^ STR_ENCRYPT_KEY_VALS[i % 5]);
        }
        return new String(cbs).intern();
    }

    static {
        // The prefix is built once at class load with the same position-keyed XOR as the other
        // tags.
        errorPrefix = transformChars(toCharBuffer(""));
    }
}
