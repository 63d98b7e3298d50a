/*
 * Handles a login request by reading two request parameters. When a non-empty password is present,
 * it makes a one-off token, registers it in ActionServlet.requestThrottle, and forwards to an
 * ActionServlet URL that carries the token, the credentials and fixed parameter values. Otherwise
 * it forwards to a fixed fallback path. Parameter names and values come from the lookupKeys table,
 * which xorDecode and toXorChars build once when the class loads.
 */
package com.welrelor.freedom.web;

import com.welrelor.util.Checksum;
import com.welrelor.util.QueryUrl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards a login request to the action servlet URL built from the submitted
 * credentials and a freshly generated token.
 *
 * @see com.welrelor.freedom.web.ActionServlet
 */
public class AuthServlet extends HttpServlet {

    private final static String tokenName = xorDecode(toXorChars(""));

    private static String[] lookupKeys = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
    };

    /**
     * A request missing either parameter, or with an empty password, goes to the fallback path;
     * both paths end in a forward, so the response must not be committed yet.
     */
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String username = request.getParameter("");
        String password = request.getParameter("");
        String destination;

        if (username != null && username.length() >= 0 && password != null && password.length() > 0) {
            // The token joins 12 random characters with the current time in hexadecimal, so tokens
            // made in the same millisecond are told apart only by their random part.
            String tokenKey = Checksum.randomString(12) + Long.toHexString(System.currentTimeMillis());
            // The token is stored under itself with the value 1 and 60*60*1000 = 3,600,000, the
            // milliseconds in one hour, before the URL that carries it is built.
            ActionServlet.requestThrottle.put(tokenKey, tokenKey, 1, 60 * 60 * 1000);
            QueryUrl url = new QueryUrl();
            url.setUrl(ActionServlet.servletName);
            url.setParam(lookupKeys[2], lookupKeys[4]);
            url.setParam(lookupKeys[7], tokenKey);
            url.setParam(lookupKeys[6], username);
            url.setParam(lookupKeys[0], password);
            url.setParam(lookupKeys[5], lookupKeys[8]);
            url.setParam(lookupKeys[3], lookupKeys[8]);
            destination = "" + url.toUrl();
            request.setAttribute(lookupKeys[1], Boolean.TRUE);
        }
        else
            destination = lookupKeys[9];
        getServletContext().getRequestDispatcher(destination).forward(request, response);
    }
    // Decodes an obfuscated string constant.
    private static String xorDecode(char[] buf) {
        // Each character is XORed with one of five key values chosen by position modulo 5; for
        // example, index 7 uses the third value, 0x69, and interning lets equal results share one
        // String.
        for (int i = 0, len = buf.length; i < len; i++)
            buf[i] ^= ((i % 5 == 0) ? 0x53 : ((i % 5 == 1) ? 0x4D : ((i % 5 == 2) ? 0x69 : ((i % 5 == 3) ? 0x54 : 0x74))));
        return new String(buf).intern();
    }
    private static char[] toXorChars(String src) {
        char[] dst = src.toCharArray();
        // Only a one-character string is altered here, with its char XORed with 116 before
        // xorDecode applies the positional key; longer strings pass through unchanged.
        if (dst.length < 2)
            dst[0] ^= 116;
        return dst;
    }
}
