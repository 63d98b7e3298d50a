/*
 * Writes the value found at bpath to the page output, passing the default text to the lookup. The
 * value may first be trimmed and stripped of pattern matches, translated, HTML-encoded and
 * Java-escaped, in that order. The js, html and i18n flags are turned on merely by being set,
 * while trim is evaluated as a condition. doEndTag clears the path, the default text and the trim,
 * html and js flags for reuse.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This tag is used to print out the results of a bpath lookup.  By default it
 * is not html escaped.
 *
 * ex: &lt;beanwrite bpath="system.properties['user.name']">
 */
public class BeanWriteTag extends TagSupport {
    private String bpath;
    private boolean js;
    private boolean html;
    private String defaultText;

    private boolean trim;
    private boolean translate;
    private static final int[] STR_ENCRYPT_KEY_VALS = {7, 28, 98, 115, 115};
    private static String[] strings;

    public BeanWriteTag() {
    }

    public void setTrim(Object o) {
        // Evaluated through IfTag.parseCondition with the page context, so trim can depend on page
        // data, unlike the flags below.
        this.trim = IfTag.parseCondition(pageContext, o);
    }

    public void setBpath(String bpath) {
        this.bpath = bpath;
    }

    public void setJs(Object o) {
        // Any value given, even "false", turns the flag on.
        js = true;
    }

    public void setHtml(Object o) {
        html = true;
    }

    public void setI18n(Object o) {
        translate = true;
    }

    public void setDefault(String s) {
        defaultText = s;
    }

    public int doStartTag() throws JspException {
        try {
            // The lookup result must be non-null for toString; a failure lands in the catch and is
            // reported together with the bpath.
            String val = BpathGetter.get(pageContext, bpath, defaultText).toString();
            if (trim) {
                // After trimming, every match of a pattern from the string table is removed.
                val = TextUtils.replaceRegex(val.trim(), strings[2], "", true);
            }

            if (translate) {
                val = I18nTag.translate(pageContext, val);
            }
            // If trimming left an empty string, HTML encoding is skipped; without trim, even an
            // empty value is encoded.
            if (html && (!trim || val.length() > 0)) { // might fail because we trimmed out
                val = TextUtils.encodeHtml(val);
                if (!BpathGetter.flag) {
                    // The encoded value is written here and the method returns, so the js escaping
                    // below is not applied to it.
                    pageContext.getOut().write(val);
                    return SKIP_BODY;
                }
            }
            if (js) {
                val = TextUtils.escapeJava(val);
            }

            JspWriter out = pageContext.getOut();
            out.write(val);

            return SKIP_BODY;
        } catch (Throwable ex) {
            AbstractLogger.getInstance().logException(0, ex);
            // The message combines a fixed prefix, the cause's message and the bpath, ending in a
            // closing bracket.
            throw new JspException(strings[0] + ex.getMessage() + strings[1] + bpath + ']', ex);
        }
    }

    public int doEndTag() throws JspException {
        bpath = null;
        trim = false;
        html = false;
        js = false;
        defaultText = null;
        return super.doEndTag();
    }

    private static char[] toCharBuffer(String s) {
        char[] cbs = s.toCharArray();
        if (cbs.length < 2) cbs[0] ^= 0x73;
        return cbs;
    }

    private static String transformChars(char[] cbs) {
        for (int i = 0, len = cbs.length; i < len; i++) {
            cbs[i] = (char) (cbs[i] ^ STR_ENCRYPT_KEY_VALS[i % 5]);
        }
        return new String(cbs).intern();
    }

    static {
        strings = new String[]{
            transformChars(toCharBuffer("")),
            transformChars(toCharBuffer("")),
            transformChars(toCharBuffer(""))
        };
    }
}
