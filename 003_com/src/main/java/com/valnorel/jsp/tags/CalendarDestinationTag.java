/*
 * An iterating body tag that repeats its body once for each calendar in a CalendarDatum array
 * whose canCreate flag is set. For each one, it publishes the display name, id and array position
 * as page attributes. doStartTag loads the array and resets the cursor. setIt skips calendars that
 * cannot be created and either exposes the next one or ends the loop. doAfterBody flushes each
 * pass's output before calling setIt again.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class CalendarDestinationTag extends BodyTagSupport {
    /**
     * The array read from the page context in doStartTag; index is the next position setIt will
     * examine.
     */
    CalendarDatum[] cda;
    int index = 0;
    private static String[] encodedStrings = { CalendarDestinationTag.decodeString(encodeChars("")), CalendarDestinationTag.decodeString(encodeChars("")),
            CalendarDestinationTag.decodeString(encodeChars("")), CalendarDestinationTag.decodeString(encodeChars("")),
            CalendarDestinationTag.decodeString(encodeChars("")) };

    public int doStartTag() {
        this.cda = (CalendarDatum[]) (Object) this.pageContext.findAttribute(CalendarDestinationTag.encodedStrings[0]);
        // The reset is needed because a JSP container may reuse one handler instance for several
        // tag invocations.
        this.index = 0;
        return this.setIt();
    }

    public int doAfterBody() throws JspTagException {
        final BodyContent bc = this.getBodyContent();
        try {
            // Copies this pass's buffered body to the enclosing writer. Clearing the buffer
            // afterwards keeps the next pass from writing it a second time.
            bc.writeOut(this.getPreviousOut());
        }
        catch (Exception e) {
            throw new JspTagException(CalendarDestinationTag.encodedStrings[4] + e.getMessage());
        }
        bc.clearBody();
        // The BpathGetter cache for this page is cleared before the next calendar is exposed.
        BpathGetter.clearCache(this.pageContext);
        return this.setIt();
    }

    private int setIt() {
        // Returns 0 (SKIP_BODY) when no usable calendar is left, including for an empty array.
        // Otherwise it returns 2, which means EVAL_BODY_BUFFERED from doStartTag and
        // EVAL_BODY_AGAIN from doAfterBody.
        if (this.index >= this.cda.length) {
            return 0;
        }
        while (!this.cda[this.index].canCreate) {
            ++this.index;
            if (this.index >= this.cda.length) {
                return 0;
            }
        }
        this.pageContext.setAttribute(CalendarDestinationTag.encodedStrings[2], this.cda[this.index].getDisplayName(BaseServlet.getUserLanguage(this.pageContext.getSession())));
        this.pageContext.setAttribute(CalendarDestinationTag.encodedStrings[3], new Long(this.cda[this.index].getId()));
        // The exposed index is the array position, not a count of calendars shown. For [A without
        // canCreate, B with it], the first pass exposes B with index 1, and the next call returns
        // 0.
        this.pageContext.setAttribute(CalendarDestinationTag.encodedStrings[1], new Integer(this.index));
        ++this.index;
        return 2;
    }

    private static char[] encodeChars(final String s) {
        final char[] array = s.toCharArray();
        if (array.length < 2) {
            array[0] ^= 'z';
        }
        return array;
    }

    // Undoes the XOR masking of the string constants, cycling over five key values.
    private static String decodeString(final char[] value) {
        int i = 0;
        final char[] chars = value;
        final char[] array = chars;
        for (int length = chars.length; length > i; ++i) {
            final int n = i;
            final int key;
            switch (i % 5) {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 122;
                    break;
            }
            array[n] ^= key;
        }
        return new String(value).intern();
    }
}
