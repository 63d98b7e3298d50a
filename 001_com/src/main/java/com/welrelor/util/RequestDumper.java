package com.welrelor.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Writes an HTTP request out as text for the error log: request line, client, headers and
 * parameters, with the values of the named sensitive parameters (passwords) masked.
 */
public class RequestDumper {

    public static String dumpRequest(HttpServletRequest request) {
        return dump(request, new String[0]);
    }

    public static String dump(HttpServletRequest request, String[] hiddenParameters) {
        StringBuffer sb = new StringBuffer();
        sb.append('\n').append(request.getMethod()).append(' ').append(request.getRequestURI());
        if (request.getQueryString() != null) {
            sb.append('?').append(request.getQueryString());
        }
        sb.append(" from ").append(request.getRemoteAddr()).append('\n');
        for (Enumeration e = request.getHeaderNames(); e != null && e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String value = name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Cookie")
                    ? "***" : request.getHeader(name);
            sb.append(name).append(": ").append(value).append('\n');
        }
        for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            boolean hidden = false;
            for (int i = 0; i < hiddenParameters.length; i++) {
                if (hiddenParameters[i].equalsIgnoreCase(name)) {
                    hidden = true;
                }
            }
            String[] values = request.getParameterValues(name);
            for (int i = 0; i < values.length; i++) {
                sb.append(name).append('=').append(hidden ? "***" : values[i]).append('\n');
            }
        }
        return sb.toString();
    }
}
