/*
 * routes a request by an action carried in its own URL: the path segment just before the last
 * slash is Base64-decoded into name/value pairs, which are added to a ParameterOverrideRequest
 * wrapping the request. The action parameter of that wrapper selects a DispatchServlet target, and
 * the wrapper, not the raw request, is what gets forwarded. Every name, delimiter and target is a
 * class constant built once at class load by decodeString over toXorChars, and encodeUrlPart is a
 * separate static helper for URL parts
 */
package com.welrelor.freedom.web;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Base64;
import com.welrelor.util.ParameterOverrideRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActionServlet extends HttpServlet
{
   public static String basePath = decodeString(toXorChars(""));

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        int flag = BaseServlet.debugFlag;
        String url = req.getRequestURI();
        // takes the text between the last two slashes: for "/a/b/c", last is 4, prev2last is 2 and
        // the segment is "b"; with only a leading slash, lastIndexOf with -1 gives -1 and the
        // segment is empty
        int last = url.lastIndexOf('/');
        int prev2last = url.lastIndexOf('/', last - 1);
        String encoded = url.substring(prev2last + 1, last);
        String act = Base64.decode(encoded);
        ParameterOverrideRequest req2 = new ParameterOverrideRequest(req);
        // tokens are consumed two at a time as name then value, so an odd count makes the second
        // nextToken throw NoSuchElementException. A non-zero debugFlag stops the loop after the
        // first pair
        StringTokenizer tokenizer = new StringTokenizer(act, strings[1]);
        while (tokenizer.hasMoreTokens()) {
            req2.addParameter(tokenizer.nextToken(), tokenizer.nextToken());
            if (flag != 0)
                break;
        }
        String action = req2.getParameter(actionParam);
        if (action == null)
            throw new ServletException(strings[4]);
        // each matching branch dispatches and returns at once while debugFlag is zero; send and
        // forward both go to the target in strings[9]. With a non-zero flag, control falls through
        // to the later checks and ends in the unknown-action exception
        if (action.equals(listAction)) {
            DispatchServlet.dispatch(strings[6], req2, resp);
            if (flag == 0)
                return;
        }
        if (action.equals(viewAction)) {
            DispatchServlet.dispatch(strings[7], req2, resp);
            if (flag == 0)
                return;
        }
        if (action.equals(composeAction)) {
            DispatchServlet.dispatch(strings[3], req2, resp);
            if (flag == 0)
                return;
        }
        if (action.equals(sendAction)) {
            DispatchServlet.dispatch(strings[9], req2, resp);
            if (flag == 0)
                return;
        }
        if (action.equals(deleteAction)) {
            DispatchServlet.dispatch(strings[10], req2, resp);
            if (flag == 0)
                return;
        }
        if (action.equals(moveAction)) {
            DispatchServlet.dispatch(strings[11], req2, resp);
            if (flag == 0)
                return;
        }
        if (action.equals(markAction)) {
            DispatchServlet.dispatch(strings[8], req2, resp);
            if (flag == 0)
                return;
        }
        if (action.equals(searchAction)) {
            DispatchServlet.dispatch(strings[2], req2, resp);
            if (flag == 0)
                return;
        }
        if (action.equals(forwardAction)) {
            DispatchServlet.dispatch(strings[9], req2, resp);
            if (flag == 0)
                return;
        }
        // an action matching none of the names is logged at level 0 and then rejected with the
        // same message text
        AbstractLogger.getInstance().logMessageAt(0, strings[5] + action);
        throw new ServletException(strings[5] + action);
    }
    public static final String actionParam = decodeString(toXorChars(""));
    public static final String listAction = decodeString(toXorChars(""));
    public static final String viewAction = decodeString(toXorChars(""));
    public static final String composeAction = decodeString(toXorChars(""));
    public static final String spareAction = decodeString(toXorChars(""));
    public static final String sendAction = decodeString(toXorChars(""));
    public static final String deleteAction = decodeString(toXorChars(""));
    public static final String moveAction = decodeString(toXorChars(""));
    public static final String markAction = decodeString(toXorChars(""));
    public static final String searchAction = decodeString(toXorChars(""));
    public static final String forwardAction = decodeString(toXorChars(""));
    /**
     * indexed table of decoded texts: strings[0] names the charset for encodeUrlPart, strings[1]
     * holds the token delimiters, strings[4] and strings[5] are exception messages, and the others
     * are DispatchServlet targets
     */
    private static String[] strings = { decodeString(toXorChars("")),
                                        decodeString(toXorChars("")),
                                        decodeString(toXorChars("")),
                                        decodeString(toXorChars("")),
                                        decodeString(toXorChars("")),
                                        decodeString(toXorChars("")),
                                        decodeString(toXorChars("")),
                                        decodeString(toXorChars("")),
                                        decodeString(toXorChars("")),
                                        decodeString(toXorChars("")),
                                        decodeString(toXorChars("")),
                                        decodeString(toXorChars("")) };

    /**
     * returns the input as a new char array, and when it is shorter than two chars flips the first
     * char with 0x30 before decodeString applies its own key
     */
    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x30;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its position modulo 5, so position 0 uses 0x54,
     * position 6 uses 0x52 and position 4 uses 0x30; the result is interned so equal texts share
     * one instance
     */
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0 :
                    chars[i] = (char) (chars[i]^0x54);
                    break;
                case 1 :
                    chars[i] = (char) (chars[i]^0x52);
                    break;
                case 2 :
                    chars[i] = (char) (chars[i]^0x56);
                    break;
                case 3 :
                    chars[i] = (char) (chars[i]^0x58);
                    break;
                default :
                    chars[i] = (char) (chars[i]^0x30);
                    break;
            }
        }
        return new String(chars).intern();
    }

    /**
     * every '%' becomes '_' before encoding, so "50%off" is encoded from "50_off" and no literal
     * percent sign reaches URLEncoder, which turns spaces into '+'
     */
    public static String encodeUrlPart(String string) {
        String encoded = string.replace('%', '_');
        try {
            encoded = URLEncoder.encode(encoded, strings[0]);
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            // the value is returned unencoded
        }
        return encoded;
    }
}
