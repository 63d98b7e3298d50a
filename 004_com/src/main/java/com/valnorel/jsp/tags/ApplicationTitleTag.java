/*
 * A JSP tag that writes the application title and skips its body. It first looks for a title
 * stored in the session. Failing that, it uses a class-wide default, which it resolves through the
 * runtime context's locator the first time it is needed and keeps for later uses. If even that
 * lookup throws, it falls back to a built-in string.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.LogFacade;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ApplicationTitleTag extends TagSupport {
    /**
     * Shared by every instance and thread, and public so other code can set it. While it stays
     * null, each call repeats the locator lookup.
     */
    public static String defaultTitle;

    private static String[] strings = {
            decipher(toXorChars("")),
            decipher(toXorChars("")),
            decipher(toXorChars("")),
            decipher(toXorChars(""))};

    public int doStartTag() throws JspException {
        try {
            // see if the application title has been configured in the user's session
            HttpSession session = pageContext.getSession();
            String title = null;

            // A failed session read is logged at level 2 and treated like a missing title, so the
            // default path still runs.
            try {
                 title = BaseServlet.getSessionValue(session, strings[1]);
            } catch (Exception e) {
                // it's not a problem if we don't have a title
                LogFacade.logError(2, e);
            }

            if (title == null) {
                // we don't have a title in the session, so get the default from the context
                if (defaultTitle == null) {
                    try {
                        // strings[0] is passed as the lookup's second argument, and the same
                        // string is used as the fallback when the lookup throws.
                        defaultTitle = RuntimeContext.getContext().getLocator()
                                .lookup(
                                        strings[2],
                                        strings[0]);
                    } catch (Throwable t) {
                        // fallback to default title
                        defaultTitle = strings[0];
                    }
                }

                title = defaultTitle;
            }

            // write whatever title we have out
            pageContext.getOut().print(title);
        } catch (Throwable t) {
            // Any failure, including one from writing the output, is logged at level 0 and turned
            // into a JspTagException. That exception carries strings[3] plus the cause's message.
            AbstractLogger.getInstance().logException(
                0, t);

            throw new JspTagException(strings[3] + t.getMessage());
        }

        // The title is the tag's whole output, so any body is ignored.
        return SKIP_BODY;
    }

    /**
     * One-char inputs get 0x18 here and 79 in decipher, a combined mask of 0x57.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length<2)
            chars[0] ^= 0x18;
        return chars;
    }

    /**
     * Masks by index modulo 5 as 79, 81, 69, 45, or the default 24. Index 3 uses 45. The passed
     * array is overwritten and the resulting string interned.
     */
    private static String decipher(char[] cipherBytes) {
        String clearText;
        char[] bytes;
        char mask;
        int len2;

        for (len2 = cipherBytes.length, bytes = cipherBytes;
                     len2 > 0; len2--) {
            // prepare mask...
                switch ((len2-1) % 5) {
                    case 0 :
                        (mask) = (char) (79);
                        break;
                    case 1 :
                        (mask) = (char) (81);
                        break;
                    case 2 :
                        (mask) = (char) (69);
                        break;
                    case 3 :
                        (mask) = (char) (45);
                        break;
                    default:
                        (mask) = (char) (24);
                }
                // and xor...
                (bytes[len2-1]) = (char) ((bytes[len2-1]) ^ (mask));
        }
        clearText = new String(bytes);
        clearText = clearText.intern();
        return clearText;
    }
}
