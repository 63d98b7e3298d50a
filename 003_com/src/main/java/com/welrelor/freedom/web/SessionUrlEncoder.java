/*
 * Builds URLs whose query carries request and session tokens on top of what QueryBuilder produces.
 * The tokens are read once, during construction, from a request attribute and two session
 * attributes. buildQuery appends them, and encodeUrl inserts the Base64 form of the query as an
 * extra path segment before handing the URL to the response's encodeURL.
 */
package com.welrelor.freedom.web;

import com.welrelor.util.Base64;
import com.welrelor.util.StringUtils;
import com.welrelor.util.QueryBuilder;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class SessionUrlEncoder extends QueryBuilder {
    private String requestToken;
    private String sessionToken;
    /**
     * Becomes true only when the session attribute equals the matching label; otherwise it stays
     * false and buildQuery skips the replacement step.
     */
    private boolean tokenEnabled;
    private static String[] labels = {
            decodeString(stringToChars(""))
            ,decodeString(stringToChars(""))
            ,decodeString(stringToChars(""))
            ,decodeString(stringToChars(""))
            ,decodeString(stringToChars(""))
            ,decodeString(stringToChars(""))
            ,decodeString(stringToChars(""))
            ,decodeString(stringToChars(""))
            ,decodeString(stringToChars(""))
            ,decodeString(stringToChars(""))
            ,decodeString(stringToChars(""))
    };

    /**
     * Every constructor runs this. buildQuery appends requestToken unconditionally, while
     * sessionToken stays null when the session lacks its attribute and is then skipped.
     */
    private void restoreTokens(ServletRequest request, HttpSession session) {
        String _requestToken = (String) request.getAttribute(labels[1]);
        requestToken = labels[5] + _requestToken;
        String _sessionToken = (String) session.getAttribute(labels[4]);
        if (_sessionToken != null) {
            sessionToken = labels[6] + _sessionToken;
        }
        String _tokensActive = (String) session.getAttribute(labels[3]);
        if (_tokensActive != null && _tokensActive.equals(labels[2])) {
            tokenEnabled = true;
        }
    }

    public SessionUrlEncoder(ServletRequest _request, ServletResponse _response, HttpSession _session) {
        super(_request, _response);
        restoreTokens(_request, _session);
    }

    public SessionUrlEncoder(PageContext _pageContext) {
        this(_pageContext.getRequest(), _pageContext.getResponse(), _pageContext.getSession());
    }

    public SessionUrlEncoder(TagSupport _tagSupport, PageContext _pageContext) {
        this(_pageContext);
    }

    /**
     * Unlike the other constructors, this one passes a base URL to QueryBuilder, which encodeUrl
     * requires.
     */
    public SessionUrlEncoder(TagSupport _tagLibAdapter, PageContext _pageContext, String _baseUrl) {
        super(_pageContext.getRequest(), _pageContext.getResponse(), _baseUrl);
        restoreTokens(_pageContext.getRequest(), _pageContext.getSession());
    }

    @Override
    protected String buildQuery(boolean _forDisplay) {
        // The order is fixed: base query, then request token, then the session token if present;
        // the replacement runs on the combined string.
        String baseQuery = super.buildQuery(_forDisplay);
        String result = (baseQuery + requestToken);
        if (sessionToken != null) {
            result += sessionToken;
        }
        if (tokenEnabled) {
            result = StringUtils.replaceAll2(result, "", labels[0]);
        }
        return result;
    }

    /**
     * Requires a base URL that contains '/'. For '/app/page', lastSlash is 4, so the result is
     * '/app/' plus the encoded query plus '/page'. The response's encodeURL is applied only when a
     * response is present and the result lacks a marker label.
     */
    public String encodeUrl() {
        if (baseUrl == null) {
            throw new NullPointerException(labels[9]);
        }
        String url = baseUrl;
        int lastSlash = url.lastIndexOf('/');
        if (lastSlash == -1) {
            throw new RuntimeException(labels[7]);
        }
        String queryString = buildQuery(false) + labels[8];
        String base64Query = Base64.encode(queryString);
        // the encoded query becomes an extra path segment before the last one
        String result = (url.substring(0, lastSlash) + '/' + base64Query) + url.substring(lastSlash);
        if (myServletResponse != null && result.indexOf(labels[10]) == -1) {
            result = myServletResponse.encodeURL(result);
        }
        return result;
    }

    // Prepares an obfuscated string constant for decoding
    private static char[] stringToChars(String _string) {
        // A one-character input has its first char xored with 47 before decodeString applies the
        // positional mask.
        char[] result = _string.toCharArray();
        if (result.length < 2) {
            result[0] ^= 47;
        }
        return result;
    }

    // Decodes an obfuscated string constant with a rotating xor key
    private static String decodeString(char[] _chars) {
        // The masks by position modulo 5 are 94, 39, 73, 113 and 47, so index 6 gives remainder 1
        // and mask 39.
        int length = _chars.length;
        for (int i = 0; i < length; i++) {
            int mask = 47;
            switch(i % 5) {
                case 4: mask = 47; break;
                case 3: mask = 113; break;
                case 2: mask = 73; break;
                case 1: mask = 39; break;
                case 0: mask = 94; break;
            }
            _chars[i] ^= mask;
        }
        return new String(_chars).intern();
    }
}
