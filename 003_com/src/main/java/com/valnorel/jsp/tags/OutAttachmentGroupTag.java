/*
 * Prepares page attributes for an attachment-group view. doStartTag settles on a group id and
 * looks up that group's attachments in a session-scoped store, exposing them as a sorted array. It
 * then reuses one URL encoder, with the id set as a parameter, to publish eight action URLs.
 * doEndTag removes only the attachment array. Any exception in doStartTag is logged and rethrown
 * as a JspTagException whose message begins with strings[20].
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.web.AttachmentServlet;
import com.welrelor.freedom.web.SessionAttachments;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <p>
 * Generates all user-accessible URLs needed to perform actions
 * on a file attachment group. </p>
 */
public class OutAttachmentGroupTag extends TagSupport {

    /**
     * Every entry is read as an attribute name, parameter name, parameter value, base URL or error
     * prefix; strings[21] is the name of the request parameter, the looked-up attribute and the
     * encoder parameter that carry the group id.
     */
    private static String[] strings = {
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars("")),
        decode(toXorChars(""))
    };

    /**
     * Zero-length and shared, so when a group has no attachments the page attribute still holds an
     * array rather than null; with no elements there is nothing in it to change.
     */
    private static final Attachment[] emptyAttachments = new Attachment[]{};

    public int doStartTag() throws JspException {

        try {
            // group id from the request, a page attribute, or a new one from the current time
            ServletRequest request = pageContext.getRequest();
            String id = request.getParameter(strings[21]);
            if (id == null) {
                // findAttribute searches page, request, session and application scope in that
                // order, and is reached only when the request has no parameter of that name.
                id = (String) pageContext.findAttribute(strings[21]);
                if (id == null) {
                    // The fallback id is the current time in milliseconds as lowercase hex, e.g.
                    // 1000 ms gives "3e8"; two requests in the same millisecond get the same id.
                    id = "" + Long.toHexString(System.currentTimeMillis());
                }
            }

            pageContext.setAttribute(strings[14], id);

            SessionAttachments sessionAttachments =
                (SessionAttachments) pageContext.getAttribute(strings[16], PageContext.SESSION_SCOPE);
            Hashtable attachments = (Hashtable) sessionAttachments.get(id);

            if (attachments != null) {
                List pool = new ArrayList(attachments.values());
                // Sorts by the attachments' natural ordering; elements that are not mutually
                // Comparable raise ClassCastException, which the catch below turns into a
                // JspTagException.
                Collections.sort(pool);
                Attachment[] instances = (Attachment[]) pool.toArray(new Attachment[pool.size()]);
 

                pageContext.setAttribute(strings[0], instances, PageContext.PAGE_SCOPE);
                // When ThemeResTag.devMode is true the sorted array is replaced by the empty one,
                // so the page sees no attachments even when the group has some.
                if (ThemeResTag.devMode)
                    pageContext.setAttribute(strings[0], emptyAttachments, PageContext.PAGE_SCOPE);
            } else {
                pageContext.setAttribute(strings[0], emptyAttachments, PageContext.PAGE_SCOPE);
            }
            SessionUrlEncoder encoder = new SessionUrlEncoder(this, pageContext);
            encoder.setServletName(AttachmentServlet.servletName);
            encoder.buildQuery(AttachmentServlet.queryEnabled);
            encoder.setParam(strings[21], id);
            // From here the same encoder is reused: only the value of parameter strings[7] changes
            // before each getUrl, while the servlet name and the id stay as set above.
            encoder.setParam(strings[7], strings[11]);
            pageContext.setAttribute(strings[17], encoder.getUrl());
            encoder.setParam(strings[7], strings[4]);
            pageContext.setAttribute(strings[3], encoder.getUrl());
            encoder.setParam(strings[7], strings[19]);
            pageContext.setAttribute(strings[5], encoder.getUrl());
            // This is called after the first three URLs are read, so whatever base it sets can
            // only affect the last five.
            encoder.setBaseUrl(strings[12]);
            encoder.setParam(strings[7], strings[6]);
            pageContext.setAttribute(strings[22], encoder.getUrl());
            encoder.setParam(strings[7], strings[8]);
            pageContext.setAttribute(strings[18], encoder.getUrl());
            encoder.setParam(strings[7], strings[9]);
            pageContext.setAttribute(strings[2], encoder.getUrl());
            encoder.setParam(strings[7], strings[13]);
            pageContext.setAttribute(strings[15], encoder.getUrl());
            encoder.setParam(strings[7], strings[1]);
            pageContext.setAttribute(strings[10], encoder.getUrl());

            return TagSupport.EVAL_BODY_INCLUDE;
        } catch (Exception t) {
            AbstractLogger.getInstance().logErrorAt(0, t);
            throw new JspTagException(strings[20] + t.getMessage());
        }
    }

    @Override
    public int doEndTag() throws JspException {
        // Only the attachment array is removed; the id under strings[14] and the eight URL
        // attributes stay in page scope for the rest of the page.
        pageContext.removeAttribute(strings[0], PageContext.PAGE_SCOPE);

        return TagSupport.EVAL_PAGE;
    }

    // Single-character strings get an extra XOR before decoding.
    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x1b;
        return chars;
    }

    // XORs each character with a key repeating every five characters.
    private static String decode(char[] data) {
        int len = data.length;
        char[] temp = data;
        for (int n = 0; n < len; n++) {
            char ch = temp[n];
            int mask;
            switch (n % 5) {
                case 0: mask = 0x16; break;
                case 1: mask = '.'; break;
                case 2: mask = 0x08; break;
                case 3: mask = 'a'; break;
                case 4: default: mask = 0x1b; break;
            }
            temp[n] = (char) (ch ^ mask);
        }
        return new String(temp).intern();
    }

}
