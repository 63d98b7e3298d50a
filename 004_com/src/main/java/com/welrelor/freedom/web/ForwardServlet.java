/*
 * Forwards each request to the page named by a request parameter. On the way it sets a few
 * response headers, an online status and a new session id as request attributes, and registers
 * that id with ActionServlet.requestThrottle. In a cluster mode other than 0 it redirects to a
 * fixed address instead. A page name containing ".." is replaced by a default page before the path
 * is built.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.files.FreedomServlet;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.util.Checksum;

import java.io.IOException;
import java.net.SocketException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ForwardServlet extends HttpServlet {
    private static String[] strings = {decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The cluster pool is checked for null first, because it may not be set up; when it is
        // null the request is forwarded normally.
        if (FreedomServlet.clusterPool != null
            && FreedomServlet.clusterPool.getMode() != 0) {
            response.sendRedirect(strings[3]);
            return;
        }

        response.setHeader(strings[13], "");
        response.setHeader(strings[0], strings[9]);
        response.setHeader(strings[4], strings[2]);

        // Starts as the offline value, and that value remains when there is no handler or when
        // anything is thrown.
        String loginStatus = strings[10];
        try {
            AccountService sessionManager = ConnectionManager.getHandler();
            if (sessionManager != null) {
                loginStatus = sessionManager.isOnline() ? strings[5] :
                              strings[10];
            }
        } catch (Throwable t) {
          // empty
        }
        request.setAttribute(strings[12], loginStatus);

        // When online, the id is 12 random characters followed by the current time in hex;
        // otherwise it is 24 random characters.
        String sessionId = loginStatus.equals(strings[5]) ?
                           Checksum.randomString(12) + Long.toHexString(System.currentTimeMillis()) :
                           Checksum.randomString(24);
        // The id is used as both the key and the value, with the arguments 1 and 3600000.
        ActionServlet.requestThrottle.put(sessionId, sessionId, 1L, 3600000L);
        request.setAttribute(strings[7], sessionId);

        String forward = request.getParameter(strings[8]);
        // A parent-directory step would let the request reach other resources of the application.
        if (forward == null || forward.indexOf("..") >= 0) {
            forward = strings[11];
        }

        // The page name is wrapped in a fixed prefix and suffix to form the path inside the
        // application.
        String filename = strings[1] + forward + strings[6];
        RequestDispatcher r = getServletContext().getRequestDispatcher(filename);

        try {
            r.forward(request, response);
        } catch (SocketException e) {
            // ignored
        }
    }

    // Unmasks the first character of a one-character constant.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x43;
        }
        return chars;
    }

    // Decodes a masked string constant with a rotating five-value key.
    private static String decode(char[] chars) {
        // Same five-position XOR scheme as the other classes, with this class's own keys.
        for (int i = 0; chars.length > i; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
