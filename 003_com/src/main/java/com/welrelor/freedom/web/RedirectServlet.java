/*
 * forwards a request inside the web application, by default to the path in strings[0]. When the
 * request carries a user id and password, it first registers a fresh login token with
 * FolderHandler.loginThrottle and forwards instead to a FolderHandler.servletName URL carrying the
 * token, the credentials and fixed parameters, marking the request with attribute strings[3]
 */
package com.welrelor.freedom.web;

import com.welrelor.util.QueryBuilder;
import com.welrelor.util.RandomUtil;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectServlet extends HttpServlet
{
    private static final String sessionAttribute = decodeString(toXorChars(""));
    private static String[] strings = {
             decodeString(toXorChars("")),
             decodeString(toXorChars("")),
             decodeString(toXorChars("")),
             decodeString(toXorChars("")),
             decodeString(toXorChars("")),
             decodeString(toXorChars("")),
             decodeString(toXorChars("")),
             decodeString(toXorChars("")),
             decodeString(toXorChars("")),
             decodeString(toXorChars("") )
    };

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String target = strings[0];
        String pw = req.getParameter("");
        String uid = req.getParameter("");
        // any non-null pw passes, even an empty one, since length() >= 0 holds for every string;
        // uid must be non-empty
        if (pw != null && pw.length() >= 0 && uid != null && uid.length() > 0) {
             // the token is 12 random chars followed by the current time in hex, so a clock of
             // 1000 ms adds "3e8"
             String loginToken = RandomUtil.randomString(12) + Long.toHexString(System.currentTimeMillis());
             FolderHandler.loginThrottle.put(loginToken, loginToken, 1L, 3600000L);
             QueryBuilder qb = new QueryBuilder();
             qb.setBaseUrl(FolderHandler.servletName);
             qb.setParam(strings[8], strings[1]);
             qb.setParam(strings[4], loginToken);
             qb.setParam(strings[5], pw);
             qb.setParam(strings[2], uid);
             qb.setParam(strings[7], strings[9]);
             qb.setParam(strings[6], strings[9]);
             target = "" + qb.toUrl();
             req.setAttribute(strings[3], Boolean.TRUE);
        }
        // a non-zero debugFlag discards any built URL and forwards to the default path
        if (HandlerServlet.debugFlag != 0)
             target = strings[0];
        // getRequestDispatcher takes a context-relative path starting with '/', and forward throws
        // IllegalStateException if the response is already committed
        RequestDispatcher rd = getServletContext().getRequestDispatcher(target);
        rd.forward(req, resp);
    }

    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 6;
        }
        return chars;
    }

    /**
     * XORs each char with a key that repeats every five positions and interns the result;
     * toXorChars above first flips a single-char input with 6
     */
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0 :
                    chars[i] = (char) (chars[i]^0x55);
                    break;
                case 1 :
                    chars[i] = (char) (chars[i]^0x6D);
                    break;
                case 2 :
                    chars[i] = (char) (chars[i]^0x38);
                    break;
                case 3 :
                    chars[i] = (char) (chars[i]^0x16);
                    break;
                default :
                    chars[i] = (char) (chars[i]^0x6);
                    break;
            }
        }
        return new String(chars).intern();
    }
}
