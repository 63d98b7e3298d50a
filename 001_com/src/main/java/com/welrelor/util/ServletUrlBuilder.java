package com.welrelor.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Builds a link to a servlet: "name?param=value&...". It starts with the parameters of the
 * request it is made from, and with the name of the servlet that serves that request.
 */
public class ServletUrlBuilder {
    private final Map parameters = new LinkedHashMap();
    private String servletName = "";
    private ServletResponse response;

    public ServletUrlBuilder() {
    }

    public ServletUrlBuilder(ServletRequest request) {
        this(request, null);
    }

    public ServletUrlBuilder(ServletRequest request, ServletResponse response) {
        this.response = response;
        if (request instanceof HttpServletRequest) {
            String path = ((HttpServletRequest) request).getServletPath();
            if (path != null) {
                servletName = path.startsWith("/") ? path.substring(1) : path;
            }
        }
        for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            parameters.put(name, request.getParameter(name));
        }
    }

    public ServletUrlBuilder(ServletRequest request, ServletResponse response, String servletName) {
        this(request, response);
        setServletName(servletName);
    }

    public void setServletName(String servletName) {
        this.servletName = servletName;
    }

    public String getServletName() {
        return servletName;
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    public String getParameter(String name) {
        return (String) parameters.get(name);
    }

    public void removeParameter(String name) {
        parameters.remove(name);
    }

    public void clearParameters() {
        parameters.clear();
    }

    /**
     * Keeps only the named parameters.
     */
    public void retainParameters(String[] names) {
        for (Iterator i = parameters.keySet().iterator(); i.hasNext();) {
            String name = (String) i.next();
            boolean keep = false;
            for (int j = 0; j < names.length && !keep; j++) {
                keep = name.equals(names[j]);
            }
            if (!keep) {
                i.remove();
            }
        }
    }

    protected String buildQueryString() {
        StringBuffer s = new StringBuffer();
        for (Iterator i = parameters.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            if (s.length() > 0) {
                s.append('&');
            }
            s.append(encode((String) entry.getKey())).append('=').append(encodeValue((String) entry.getValue()));
        }
        return s.toString();
    }

    /**
     * BasePage.getParam URL-decodes a GET value once more after the container has, so '%' and '+'
     * are escaped once before the value is encoded.
     */
    private static String encodeValue(String s) {
        return encode(s == null ? null : s.replace("%", "%25").replace("+", "%2B"));
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public String buildUrl() {
        String query = buildQueryString();
        String path;
        try {
            // The servlet name may end in a file name (download/<name>): characters a path cannot
            // hold raw, as '%' or ' ', are escaped.
            path = new URI(null, null, servletName, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new WrappedRuntimeException(e);
        }
        String url = query.length() == 0 ? path : path + '?' + query;
        if (response instanceof HttpServletResponse) {
            url = ((HttpServletResponse) response).encodeURL(url);
        }
        return url;
    }

    public String toString() {
        return buildUrl();
    }
}
