/*
 * Loops over the layout map returned by BaseServlet.getLayouts() and renders the tag body once for
 * each entry, with that entry's key and value stored as page attributes. doStartTag creates the
 * iterator and prepares the first entry. doAfterBody flushes the buffered body, clears it and
 * moves to the next entry. doEndTag drops the iterator. outItem is the shared step that stores an
 * entry and decides whether the body runs again, so the iterator must exist before it is called.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class LayoutListTag extends BodyTagSupport {
    /**
     * the iterator for all available layouts
     */
    Iterator iterator;

    /**
     * the various strings used in this tag
     */
    private static String[] strings = {
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars(""))
    };

    /**
     * resets this tag instance by de-referencing the iterator object
     */
    private void reset() {
        // Clearing the field means a handler instance that the container reuses starts with no
        // iterator left over from the previous loop.
        this.iterator = null;
    }

    public int doEndTag()
            throws JspException {
        // The reset runs before the superclass end handling, so the iterator is released even when
        // the body was skipped.
        reset();
        return super.doEndTag();
    }

    public int doStartTag() throws JspException {
        try {
            // With an empty layout map, the first outItem call returns SKIP_BODY and the body
            // never renders.
            iterator = BaseServlet.getLayouts().entrySet().iterator();
            return outItem();
        }
        catch (Exception ex) {
            // Any failure, including one from getLayouts, is printed and then wrapped in a
            // JspTagException whose message starts with strings[0].
            ex.printStackTrace();
            throw new JspTagException(strings[0] + ex.getMessage());
        }
    }

    private int outItem() {
        // The key goes under strings[2] and the value under strings[1], overwriting the previous
        // entry's values. EVAL_BODY_BUFFERED has the same value (2) as EVAL_BODY_AGAIN, so
        // returning it from doAfterBody repeats the body.
        if (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            pageContext.setAttribute(strings[2], entry.getKey());
            pageContext.setAttribute(strings[1], entry.getValue());
            return EVAL_BODY_BUFFERED;
        } else {
            return SKIP_BODY;
        }
    }

    public int doAfterBody()
            throws JspTagException {
        BodyContent bodyContent = getBodyContent();
        try {
            // Each pass's buffered output is appended to the enclosing writer, so three layouts
            // produce three rendered copies of the body in order.
            bodyContent.writeOut(getPreviousOut());
        }
        catch (IOException ex) {
            throw new JspTagException(strings[0] + ex.getMessage());
        }
        // Without clearing, the next pass would write this pass's text out a second time.
        bodyContent.clearBody();
        BpathGetter.clearCache(this.pageContext);
        int rslt = outItem();
        return rslt;
    }

    private static char[] encodeChars(String string) {
        char[] arr = string.toCharArray();
        if(arr.length < 2)
            arr[0] ^= 0x4e;
        return arr;
    }

    /**
     * Each character is XORed with one of five values chosen by its index modulo 5. The result is
     * interned, so equal strings share one instance.
     */
    private static String decodeChars(char[] arr) {
        for(int len = arr.length, i = 0; len > i; i++) {
            arr[i] ^= i % 5 == 0 ? 0x42 :
                i % 5 == 1 ? 0x4f :
                i % 5 == 2 ? 0x61 :
                i % 5 == 3 ? 0x29 : 0x4e;
        }
        return new String(arr).intern();
    }
}
