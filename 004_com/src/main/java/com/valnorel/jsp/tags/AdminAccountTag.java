/*
 * A JSP start tag that builds five session-aware URLs and stores each one as a page attribute
 * before its body runs. One SessionUrlBuilder is pointed first at the action servlet, producing
 * four URLs, then at the user-admin servlet, producing one more. Each URL comes from a different
 * value of the same request parameter. Attribute names, parameter names and values come from a
 * static table decoded once by decipher.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.freedom.web.UserAdminServlet;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Creates a number of variables that can be accessed as scripting variables.
 */
public class AdminAccountTag extends TagSupport {
    /**
     * Twelve entries, and doStartTag uses every one of them. Index 11 is the parameter key set for
     * each URL, 3 is the error-message prefix, and the rest serve as parameter values or page
     * attribute names.
     */
    private static String[] strings = {
            decipher(toXorChars("")),
            decipher(toXorChars("")),
            decipher(toXorChars("")),
            decipher(toXorChars("")),
            decipher(toXorChars("")),
            decipher(toXorChars("")),
            decipher(toXorChars("")),
            decipher(toXorChars("")),
            decipher(toXorChars("")),
            decipher(toXorChars("")),
            decipher(toXorChars("")),
            decipher(toXorChars(""))};

    public int doStartTag() throws JspException {
        try {
            // A single builder is reused for all five URLs. getValue is read right after each
            // setParam, before the next value is set on the same key.
            SessionUrlBuilder urlb = new SessionUrlBuilder(this, pageContext);

            urlb.setServletName(ActionServlet.servletName);
            urlb.load();

            urlb.setParam(strings[11], strings[7]);
            pageContext.setAttribute(strings[0], urlb.getValue());

            urlb.setParam(strings[11], strings[5]);
            pageContext.setAttribute(strings[6], urlb.getValue());

            urlb.setParam(strings[11], strings[8]);
            pageContext.setAttribute(strings[1], urlb.getValue());

            urlb.setParam(strings[11], strings[10]);
            pageContext.setAttribute(strings[2], urlb.getValue());

            // The servlet name is changed and load() is called again before the parameter is set,
            // which keeps the same order as the first group above.
            urlb.setServletName(UserAdminServlet.servletName);
            urlb.load();

            urlb.setParam(strings[11], strings[4]);
            pageContext.setAttribute(strings[9], urlb.getValue());

            // Including the body lets it read the attributes just stored.
            return EVAL_BODY_INCLUDE;
        } catch (Throwable t) {
            // Any failure is logged at level 0 and rethrown as a JspException. That exception
            // carries only strings[3] joined to the cause's message.
            AbstractLogger.getInstance().logException(0, t);
            throw new JspException(strings[3] + t.getMessage());
        }
    }

    /**
     * For inputs shorter than two chars, XORs the first char with 56. Combined with decipher's
     * 0x53 at index 0, a one-char input ends up XORed with 0x6B.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2)
            (chars[0]) = (char) ((chars[0]) ^ 56);
        return chars;
    }

    private static String decipher(char[] cipherBytes) {
        String clearText;
        char[] bytes;
        char mask;
        int len2;

        for (len2 = cipherBytes.length,
                     bytes = cipherBytes;
             len2 > 0; len2--) {
            // prepare mask...
            switch ((len2 - 1) % 5) {
                case 0:
                    (mask) = (char) (0x53);
                    break;
                case 1:
                    (mask) = (char) (0x27);
                    break;
                case 2:
                    (mask) = (char) (70);
                    break;
                case 3:
                    (mask) = (char) (120);
                    break;
                default:
                    (mask) = (char) (56);
            }
            // and xor...
            (bytes[len2 - 1]) = (char) ((bytes[len2 - 1]) ^ (mask));
        }
        clearText = new String(bytes);
        clearText = clearText.intern();
        return clearText;
    }
}
