/*
 * Prints and publishes the next entry of a value list each time the tag runs, cycling through the
 * list in order. A page-scope counter remembers how many times a tag with this name has run on the
 * current page, and its key is a fixed prefix plus that name. doStartTag reads the counter and
 * picks the entry at counter modulo list length. It may print that entry, then stores the
 * incremented counter and exposes the entry under the name itself. doAfterBody then copies the
 * evaluated body to the enclosing writer once.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Tag that cycles through a list and adds it to the pages context.
 */

public class AlternatorTag extends BodyTagSupport implements BodyTag {
    private String[] values;
    private String attrname;
    private boolean printOut;
    private static final int[] STR_ENCRYPT_KEY_VALS = {90, 109, 68, 62, 54};
    private static String[] strings;

    public AlternatorTag() {
        printOut = true;
    }

    public void setOut(String val) {
        // Printing stays on only if the value equals, ignoring case, the first entry of the string
        // table; any other value turns it off, and it stays on when the attribute is never set.
        printOut = val.equalsIgnoreCase(strings[0]);
    }

    public void setName(String attrname) {
        this.attrname = attrname;
    }

    public void setValuelist(String[] values) {
        this.values = values;
    }

    public int doStartTag() throws JspException {
        try {
            // The counter key includes the tag's name, so alternators with different names on one
            // page keep separate positions.
            Integer inti = (Integer) pageContext.getAttribute(strings[2] + attrname, PageContext.PAGE_SCOPE);

            if (inti == null) {
                int start = 0;
                if (BpathGetter.flag) {
                    start = inti;
                }
                inti = start;
            }

            int nextVal = inti;
            // With three values, counts 0, 1, 2, 3 select indexes 0, 1, 2, 0. An empty array makes
            // the modulo throw ArithmeticException, which the catch below turns into a
            // JspTagException.
            nextVal = nextVal % values.length;

            if (printOut)
                pageContext.getOut().print(values[nextVal]);

            inti += 1;

            pageContext.setAttribute(strings[2] + attrname, inti, PageContext.PAGE_SCOPE);
            // Publishing the chosen entry in page scope under the name itself lets the body and
            // the rest of the page read it.
            pageContext.setAttribute(attrname, values[nextVal], PageContext.PAGE_SCOPE);
        } catch (Exception exception) {
            exception.printStackTrace();
            // Any failure is printed to standard error and rethrown with a fixed prefix followed
            // by the cause's message.
            throw new JspTagException(strings[1] + exception.getMessage());
        }
        return EVAL_BODY_TAG;
    }

    public int doAfterBody() throws JspTagException {
        BodyContent bodycontent = getBodyContent();
        try {
            bodycontent.writeOut(getPreviousOut());
        } catch (Exception ex) {
            throw new JspTagException(strings[1] + ex.getMessage());
        }
        // Clearing the buffer and returning SKIP_BODY means the body is evaluated and copied out
        // only once per use of the tag.
        bodycontent.clearBody();
        return SKIP_BODY;
    }

    private static char[] toCharBuffer(String s) {
        char[] cbs = s.toCharArray();
        if (cbs.length < 2) cbs[0] ^= 0x36;
        return cbs;
    }

    private static String transformChars(char[] cbs) {
        for (int i = 0, len = cbs.length; i < len; i++) {
            // Each character is XORed with the key entry at its position modulo five, so the sixth
            // character reuses the first key; the result is interned.
            cbs[i] = (char) (cbs[i] ^ STR_ENCRYPT_KEY_VALS[i % 5]);
        }
        return new String(cbs).intern();
    }

    static {
        // Built once at class load; index 0 is read by setOut, index 1 by the error paths and
        // index 2 forms the counter key.
        strings = new String[]{
            transformChars(toCharBuffer("")),
            transformChars(toCharBuffer("")),
            transformChars(toCharBuffer(""))
        };
    }
}
