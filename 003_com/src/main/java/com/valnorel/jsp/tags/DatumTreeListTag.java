/*
 * Loops over an array of Datum objects found by name in any scope, evaluating the body once per
 * element. Before each pass, outItem publishes the element, its position, its level and whether
 * the next element is its child. doAfterBody copies the buffered output out and clears it, then
 * moves on until the array runs out. doEndTag removes the element attribute and resets the fields
 * for the next use.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Datum;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class DatumTreeListTag extends BodyTagSupport {

    private Object objects[];
    /**
     * Position of the next element to publish. It starts at 0 and is restored to 0 by reset().
     */
    private int index;
    private String listName;
    /**
     * [0] to [3] are the attribute names for the has-children flag, the current element, the level
     * and the index. [4] is the error prefix and [5] the default list name.
     */
    private static String decodedStrings[] = {
        xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
    };

private void reset() {

        objects = null;
        index = 0;
        listName = null;
    }

    public void setListname(String name) {
        listName = name;
    }

    public int doStartTag() throws JspException {

        try {
            if (listName == null)
                listName = decodedStrings[5];
            // findAttribute searches page, request, session and application scope in turn. A
            // missing attribute gives null and the body is skipped. A value that is not an
            // Object[] fails the cast and becomes a JspTagException.
            objects = (Object[])(Object[])pageContext.findAttribute(listName);
            return outItem();
        } catch (Exception ex) {
            AbstractLogger.getInstance().logErrorAt(0, ex);
            throw new JspTagException(decodedStrings[4] + ex.getMessage());
        }
    }

    private int outItem() {

        try {
            if (objects != null && index < objects.length) {
                Datum datum = (Datum)objects[index];
                pageContext.setAttribute(decodedStrings[3], new Integer(index));
                pageContext.setAttribute(decodedStrings[1], datum, 1);
                int level = datum.level();
                boolean hasChildren = false;
                // hasChildren assumes tree order, with each child right after its parent, and
                // compares the next element's parent by identity. For A, then B with parent A,
                // then C with parent A, only A is marked. B is not marked because C's parent is A,
                // and the last element never is.
                if (index < objects.length - 1) {
                    Datum nextone = (Datum)objects[index + 1];
                    hasChildren = nextone.getAParent() == datum;
                }
                pageContext.setAttribute(decodedStrings[0], new Boolean(hasChildren));
                pageContext.setAttribute(decodedStrings[2], new Integer(level));
                index++;
                // 2 asks for another buffered pass of the body; 0 ends the loop.
                return 2;
            } else {
                return 0;
            }
        } catch (Throwable ex) {
            // An element that is not a Datum, or any other error, is logged and ends the loop
            // quietly instead of failing the page.
            AbstractLogger.getInstance().logErrorAt(0, ex);
        }
        return 0;
    }

    public int doAfterBody() throws JspTagException {

        BodyContent b = getBodyContent();
        try {
            JspWriter out = getPreviousOut();
            // Body output is buffered, so each pass must be copied to the enclosing writer or it
            // is lost. Clearing the buffer afterwards keeps the next pass from repeating it.
            b.writeOut(out);
        } catch (IOException ex) {
            throw new JspTagException(decodedStrings[4] + ex.getMessage());
        }
        b.clearBody();
        // Drops BpathGetter's cached results for this page before the next element is published.
        BpathGetter.clearCache(pageContext);
        return outItem();
    }

    public int doEndTag() throws JspException {

        // Only the element attribute is removed. The index, level and has-children attributes stay
        // in page scope after the tag ends.
        pageContext.removeAttribute(decodedStrings[1], 1);
        reset();
        return super.doEndTag();
    }

    private static char[] toXorChars(String v) {
        char ac[] = v.toCharArray();
        if (ac.length < 2)
            ac[0] ^= ',';
        return ac;
    }

    // Undoes the repeating XOR applied to the stored string constants.
    private static String xorDecode(char ac[]) {
        char ac1[] = ac;
        int i = ac1.length;
        for (int j = 0; j < i; j++) {
            char ac2[] = ac1;
            int k = j;
            ac2[k] ^= (char)(j % 5) != 0 ? (char)(j % 5) != 1 ? (char)(j % 5) != 2 ? (char)(j % 5) != 3 ? ',' : 'N' : '\037' : '\013' : '\177';
        }

        return (new String(ac1)).intern();
    }
}
