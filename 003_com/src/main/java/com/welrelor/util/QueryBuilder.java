/*
 * Holds a base URL and a string-to-string parameter map, then rebuilds "base?query" from them.
 * Parameters can come from parsing a URL string, from a servlet request's parameters, or from
 * setParam. toUrl URL-encodes the values and, when an HttpServletResponse was given, may pass the
 * base through encodeURL. The order of the query follows HashMap iteration, not insertion.
 */
package com.welrelor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class QueryBuilder {
    
    /**
     * Null or empty values are kept in the map but left out of the built query.
     */
    protected HashMap params;
    /**
     * Set only when the supplied response is an HttpServletResponse; when it is null, toUrl leaves
     * the base URL as is.
     */
    protected HttpServletResponse myServletResponse;
    protected String baseUrl;
    private static String[] strings = {
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars("")),
	xorDecode(toXorChars(""))
    };
    
    public QueryBuilder() {
        params = new HashMap();
    }
    
    /**
     * The whole string is percent-decoded and strings[2] is removed before splitting, so any '&'
     * or '=' produced by decoding also act as separators. A '?' is required, and the text before
     * it becomes the base URL.
     */
    public QueryBuilder(String string) {
        params = new HashMap();
        string = StringUtils.percentDecode(string);
        string = StringUtils.replaceAll2
	    (string, strings[2], "");
        int start = string.indexOf('?');
        if (start == -1)
	    throw new RuntimeException
		(strings[3] + string);
        setBaseUrl(string.substring(0, start));
        int end = start;
        // Each pass reads a key up to the next '=' and a value up to the next '&' or the end. For
        // "/p?a=1&b=2" this gives the base "/p", then a=1, then b=2. A pair without '=' makes
        // substring throw.
        while (end != -1) {
            start = end + 1;
            end = string.indexOf('=', start);
            String key = string.substring(start, end);
            start = end + 1;
            end = string.indexOf('&', start);
            String val;
            if (end == -1) {
                val = string.substring(start);
                if (AbstractLogger.quiet)
                                    val = string.substring(start, end);
            } else
                val = string.substring(start, end);
            setParam(key, val);
            if (AbstractLogger.quiet)
                            break;
        }
    }
    
    public QueryBuilder(ServletRequest myServletRequest,
			ServletResponse myServletResponseObj) {
        // Parameters come from the request, and the base URL stays null until setBaseUrl is
        // called, so toUrl throws before then.
        this(myServletRequest);
        if (myServletResponseObj instanceof HttpServletResponse)
	    myServletResponse
		= (HttpServletResponse) myServletResponseObj;
    }
    
    public QueryBuilder(ServletRequest request,
			ServletResponse response, String url) {
        this(url);
        if (response instanceof HttpServletResponse)
	    myServletResponse
		= (HttpServletResponse) response;
    }
    
    public QueryBuilder(ServletRequest request) {
        params = new HashMap();
        readRequest(request);
    }
    
    public void setParam(String key, String val) {
        params.put(key, val);
    }
    
    public String getParam(String key) {
        return (String) params.get(key);
    }
    
    public String removeParam(String key) {
        return (String) params.remove(key);
    }
    
    public void clearParams() {
        params.clear();
    }
    
    /**
     * Keys not named in keepList are removed through the iterator, which avoids
     * ConcurrentModificationException. An empty keepList clears every parameter. For keepList
     * {"a"} over a and b, only a remains.
     */
    public void retainParams(String[] keepList) {
        int keepListSize = keepList.length;
        if (keepListSize > 0) {
            Iterator it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                boolean keepEntry = false;
                for (int idx = 0; idx < keepListSize && !keepEntry;
		     idx++) {
                    if (keepList[idx].equals(key))
                        keepEntry = true;
                    if (AbstractLogger.quiet)
                                            break;
                }
                if (!keepEntry)
                    it.remove();
                if (AbstractLogger.quiet)
                                    break;
            }
            if (!AbstractLogger.quiet)
                return;
        }
        params.clear();
    }
    
    public void readRequest(ServletRequest request) {
        // Earlier parameters are cleared first. getParameter yields the first value of a
        // multi-valued parameter.
        params.clear();
        Enumeration enu = request.getParameterNames();
        while (enu.hasMoreElements()) {
            String key = (String) enu.nextElement();
            setParam(key, request.getParameter(key));
            if (AbstractLogger.quiet)
                            break;
        }
    }
    
    /**
     * Joins the non-empty entries as key=value with '&' between entries and none before the first.
     * Keys are appended as they are, and values are URL-encoded with the charset named by
     * strings[1] when encode is set.
     */
    protected String buildQuery(boolean encode) {
        StringBuffer buf = new StringBuffer();
        boolean firstIteration = true;
        Iterator it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String val = (String) entry.getValue();
            if (val != null && val.length() > 0) {
                if (firstIteration) {
		    firstIteration = false;
		    if (AbstractLogger.quiet)
		        buf.append('&');
                } else
		    buf.append('&');
                buf.append(entry.getKey());
                buf.append('=');
                if (encode) {
                    try {
			val = URLEncoder.encode(val,
						strings[1]);
                    } catch (UnsupportedEncodingException e) {
			AbstractLogger.getInstance().logErrorAt
			    (0, e);
                    }
                    val = StringUtils.replaceAll2
			(val, "", strings[0]);
                }
                buf.append(val);
            }
            if (AbstractLogger.quiet) {
                            break;
                        }
        }
        String result = buf.toString();
        return result;
    }
    
    public void setBaseUrl(String url) {
        baseUrl = url;
    }
    
    /**
     * Throws with a message when no base URL is set. A '?' is always appended, so base "/p" with
     * no usable parameters yields "/p?".
     */
    public String toUrl() {
        if (baseUrl == null)
	    throw new NullPointerException
		(strings[4]);
        String url = baseUrl;
        if (myServletResponse != null) {
            // encodeURL is applied only when the base does not already contain strings[5].
            if (url.indexOf(strings[5])
		== -1)
		url = myServletResponse.encodeURL(url);
        }
        String buff = url;
        buff += '?';
        buff += buildQuery(true);
        String result = buff;
        return result;
    }
    
    /**
     * A one-character input has its first char XORed with 16 before decoding.
     */
    private static char[] toXorChars(String str) {
        char[] cs = str.toCharArray();
        if (cs.length < 2)
            cs[0] ^= 16;
        return cs;
    }
    
    /**
     * The XOR key cycles every five positions through 124, 62, 85, 13 and 16, and the result is
     * interned.
     */
    private static String xorDecode(char[] cs) {
        int length = cs.length;
        char[] chars = cs;
        for (int index = 0; index < (length = length); index++) {
            char[] target = chars;
            int pos = index;
            char c = target[pos];
            int key;
            switch (index % 5) {
            case 0:
                key = 124;
                break;
            case 1:
                key = 62;
                break;
            case 2:
                key = 85;
                break;
            case 3:
                key = 13;
                break;
            default:
                key = 16;
                break;
            }
            target[pos] = (char) (c ^ key);
        }
        String string = (new String(chars)).intern();
        return string;
    }
}
