/*
 * Extends QueryUrl and adds values taken from the request and session. Each constructor first runs
 * the superclass and then loadSessionValues, which fills the prefix, suffix and flag that
 * buildQuery appends. buildUrl passes that query through ByteEncoder, splices it into the URL and
 * lets the response encode the result.
 */
package com.welrelor.freedom.web;

import com.welrelor.util.ByteEncoder;
import com.welrelor.util.QueryUrl;
import com.welrelor.util.TextUtils;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Builds URLs that carry the query and session information
 * in the path, before the last path segment.
 */

public class SessionUrlBuilder extends QueryUrl {
    private static String[] strings = {
        xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars("")), xorDecode(xorChars(""))
    };
    private String sessionPrefix;
    private String sessionSuffix;
    /**
     * Set by loadSessionValues; when true, buildQuery runs the path through TextUtils.replace
     * before returning it.
     */
    private boolean isFlagged;

    private void initFromPage(PageContext pageContext) {
    }

    /**
     * The prefix is always built from a request attribute. The suffix stays null unless the
     * session holds its attribute, and the flag is set only when another session attribute equals
     * the second stored string.
     */
    private void loadSessionValues(ServletRequest req, HttpSession session) {
        String pathInfo = (String) req.getAttribute(strings[5]);
        sessionPrefix = strings[2] + pathInfo;

        String edit = (String) session.getAttribute(strings[3]);
        if (edit != null) {
            sessionSuffix = strings[4] + edit;
        }
        String val = (String) session.getAttribute(strings[0]);
        if (val != null && val.equals(strings[1])) {
            isFlagged = true;
        }
    }

    public SessionUrlBuilder(ServletRequest req, ServletResponse resp, HttpSession session) {
        super(req, resp);
        loadSessionValues(req, session);
    }

    public SessionUrlBuilder(PageContext pageContext) {
        this(pageContext.getRequest(), pageContext.getResponse(), pageContext
            .getSession());
    }

    public SessionUrlBuilder(TagSupport tag, PageContext pageContext) {
        this(pageContext);
    }

    /**
     * Passes url to the superclass, then reads the same session values as the other constructors.
     */
    public SessionUrlBuilder(TagSupport tag, PageContext pageContext, String url) {
        super(pageContext.getRequest(), pageContext.getResponse(), url);
        loadSessionValues(pageContext.getRequest(), pageContext.getSession());
    }

    /**
     * Appends the session parts to the query built by the superclass.
     */
    protected String buildQuery(boolean toSession) {
        String query = super.buildQuery(toSession);
        // The prefix follows the superclass query, and the suffix, when present, follows the
        // prefix.
        String path = query + sessionPrefix;
        if (sessionSuffix != null) {
            path += sessionSuffix;
        }
        if (isFlagged) {
            path = TextUtils.replace(path, "", strings[6]);
        }
        return path;
    }
        
    /**
     * Builds the URL with the encoded query inserted before the last path segment.
     */
    public String buildUrl() {
        // A null url, or one without any slash, cannot be split, so each case fails with its own
        // exception.
        if (url == null) {
            throw new NullPointerException(strings[7]);
        }
        String passedUrl = url;

        // split at the last slash
        int pos = passedUrl.lastIndexOf('/');
        if (pos == -1) {
            throw new RuntimeException(strings[10]);
        }

        String query = buildQuery(false);
        String esc = ByteEncoder.encode(query + strings[9]);
        // For url a/b/page the last slash is at index 3, giving a/b, a slash, the encoded query,
        // then /page.
        String fullUrl = passedUrl.substring(0, pos)
            + '/' + esc
            + passedUrl.substring(pos);
        String sid = fullUrl;
        // encodeURL, which the servlet container may use to add the session ID, is skipped when
        // there is no response or the URL already holds the ninth stored string.
        if (response != null) {
            // only encode if the marker is not already present
            if (sid.indexOf(strings[8]) == -1) {
                fullUrl = response.encodeURL(fullUrl);
            }
        }
        return fullUrl;
    }

    /**
     * Prepares a stored string for decoding; single characters get an extra XOR.
     */
    private static char[] xorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= '}';
        }
        return chars;
    }

    /**
     * Restores a string stored in scrambled form.
     */
    private static String xorDecode(char[] chars) {
        for (int i = 0, sz = chars.length; i < sz; i++) {
            int keyChar;
            switch (i % 5) {
                case 0:
                    keyChar = 19;
                    break;
                case 1:
                    keyChar = 27;
                    break;
                case 2:
                    keyChar = 24;
                    break;
                case 3:
                    keyChar = 37;
                    break;
                default:
                    keyChar = 125;
                    break;
            }
            chars[i] = (char)(chars[i] ^ keyChar);
        }
        String ret = new String(chars);
        return ret.intern();
    }

}
