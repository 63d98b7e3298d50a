/*
 * Writes a link to a named page into the JSP output. The page attribute is resolved through
 * BpathGetter when it is set, and doStartTag passes it to the static getPageLink, which builds a
 * session-encoded URL for the FolderHandler servlet. doEndTag then clears the name so a reused
 * handler starts without a page. Parameter names, values and the error prefix come from a static
 * table that xorDecode fills when the class loads.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.freedom.web.DatumTypes;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.WrappedException2;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ViewPageTag extends TagSupport
        implements DatumTypes {
    /**
     * Called only from doEndTag. Containers may pool and reuse tag handlers, so a name left set
     * would carry one page into the next use of the tag.
     */
    private void reset() {
        name = null;
    }

    @Override
    public int doEndTag()
            throws JspException {
        reset();
        return super.doEndTag();
    }

    /**
     * Setter for the page attribute. It relies on pageContext, which the container sets before it
     * calls any attribute setter.
     */
    public void setPage(String name)
            throws Exception {
        this.name = BpathGetter.replaceBpathString(pageContext, name);
    }

    /**
     * Static, so other tags can build the same link with their own handler and page context. Any
     * failure is logged and rethrown wrapped, because the method declares no checked exceptions.
     */
    public static String getPageLink(TagSupport tagSupport, String pageName,
                                     PageContext outerPageContext) {
        try {
            SessionUrlEncoder encoder = new SessionUrlEncoder(tagSupport,
                    outerPageContext);
            encoder.setServletPath(FolderHandler.servletName);
            // Parameters are cleared first. Table entries 0 and 1 are then set as a fixed pair,
            // and entry 2 carries the page name.
            encoder.clearParameters();
            encoder.setParameter(decodedStrings[0],
                    decodedStrings[1]);
            encoder.setParameter(decodedStrings[2],
                    pageName);
            return encoder.getUrl();
        } catch (Throwable t) {
            AbstractLogger.getInstance().logErrorAt(0, t);
            throw new WrappedException2(t);
        }
    }

    public int doStartTag()
            throws JspException {
        try {
            pageContext.getOut().print(
                    getPageLink(this, name, pageContext));
        } catch (Exception e) {
            AbstractLogger.getInstance().logErrorAt(0, e);
            // The message is table entry 3 followed by the cause's message. The failure has
            // already been logged here or in getPageLink.
            throw new JspTagException(decodedStrings[3] + e.getMessage());
        }
        // 0 equals Tag.SKIP_BODY, so any body of this tag is not evaluated.
        return 0;
    }

    private static char[] toXorChars(String val) {
        char[] chars = val.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 4;
        }
        return chars;
    }

    // Decodes in place by XOR with a key that repeats every five characters.
    private static String xorDecode(char[] chars) {
        for (int xi = 0, xl = chars.length; xi < xl; xi++) {
            // The key is chosen by xi % 5. For example, index 7 gives 7 % 5 = 2, so the key is 23,
            // and the cycle starts again at 0, 5, 10 and so on.
            chars[xi] ^= ((xi % 5 == 0) ? 66 :
                    (xi % 5 == 1) ? 126 :
                            (xi % 5 == 2) ? 23 :
                                    (xi % 5 == 3) ? 21 :
                                            4);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    private String name;
    /**
     * Entries are looked up by index in doStartTag and getPageLink, so their order must not
     * change. The table is filled once, when the class is initialized.
     */
    private static String[] decodedStrings = new String[]{
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
    };
}
