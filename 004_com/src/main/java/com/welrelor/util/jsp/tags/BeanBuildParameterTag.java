/*
 * Searches upward through the enclosing tags for a BeanBuildTag and records this tag's name and
 * value in that tag's parameters map, creating the map on first use. The map is package-private
 * state of BeanBuildTag, which reads it in its doEndTag to call the bean's setters. Every
 * parameter tag must therefore finish inside the body of its BeanBuildTag.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;

import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <p>Used as a child tag of BeanBuildTag.  Adds its name and value to the
 * parameters of the enclosing BeanBuildTag; a String value has its bpath
 * expressions replaced first.  This tag always returns SKIP_BODY.
 */

public class BeanBuildParameterTag extends TagSupport {

    private String name;
    private Object value;
    private static final int[] STR_ENCRYPT_KEY_VALS = {30, 4, 57, 102, 74};
    private static String missingParentMessage;



    public BeanBuildParameterTag() {
        super();
    }

    public void setName(String name) throws Exception {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int doStartTag() throws JspException {
        boolean onlyNeededForDebugger = BpathGetter.flag;
        try {
            Tag parent = getParent();
            // Tags of other kinds between this tag and the BeanBuildTag are passed over, so
            // parameters may sit inside other tags within the builder's body.
            while (parent != null && !(parent instanceof BeanBuildTag)) {
                parent = parent.getParent();
                if (onlyNeededForDebugger) break;
            }
            if (parent == null) {
                // Reaching the top without a BeanBuildTag is reported with a fixed message, then
                // logged and wrapped as a JspException by the catch below.
                throw new RuntimeException(missingParentMessage);
            }
            if( value instanceof String) {
                String val = (String) value;
                // Only String values are expanded; the expanded result replaces the field, so the
                // map receives it instead of the raw text.
                value = BpathGetter.replaceBpathString(pageContext, val);
            }
            BeanBuildTag bbt = (BeanBuildTag) parent;
            if (bbt.parameters == null) {
                bbt.parameters = new HashMap();
            }
            // A repeated name overwrites the earlier entry, so the last parameter tag with that
            // name wins; being a HashMap, the map does not keep the tags' order.
            bbt.parameters.put(name, value);
            return SKIP_BODY;
        } catch (Exception ex) {
            AbstractLogger.getInstance().logException(0, ex);
            throw new JspException(ex);
        }

    }

    private static char[] toCharBuffer(String s) {
        char[] cbs = s.toCharArray();
        if (cbs.length < 2) cbs[0] ^= 0x4a;
        return cbs;
    }

    private static String transformChars(char[] cbs) {
        for (int i = 0, len = cbs.length; i < len; i++) {
            cbs[i] = (char) (cbs[i] ^ STR_ENCRYPT_KEY_VALS[i % 5]);
        }
        return new String(cbs).intern();
    }

    static {
        missingParentMessage = transformChars(toCharBuffer(""));
    }

}
