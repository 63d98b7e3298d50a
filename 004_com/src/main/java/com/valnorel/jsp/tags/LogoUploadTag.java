/*
 * Writes a single link straight into the page output at the tag's position, rather than storing it
 * as an attribute, and then skips the body. The link targets ActionServlet with the parameters
 * cleared and one parameter, strings[1], set to strings[2].
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class LogoUploadTag extends TagSupport {
    /**
     * the various strings used in this tag
     */
    private static String[] strings = {
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
    };

    public int doStartTag() throws JspException {
        try {
            SessionUrlBuilder urlBuilder = new SessionUrlBuilder(this, pageContext);
            urlBuilder.setPath(ActionServlet.servletName);
            // Clearing first ensures the link carries only the one parameter set below.
            urlBuilder.clearParameters();
            urlBuilder.setParameter(strings[1], strings[2]);
            String url = urlBuilder.getUrl();
            JspWriter writer = pageContext.getOut();
            // pageContext.getOut returns the writer that is current at this point, so the URL
            // lands exactly where the tag appears, even inside another tag's buffered body.
            writer.print(url);
        }
        catch (Throwable ex) {
            // Throwable is caught so that an IOException from print, or any Error, is logged and
            // then rethrown as a JspTagException prefixed with strings[0].
            AbstractLogger.getInstance().
                    logException(0, ex);
            throw new JspTagException(strings[0] + ex.getMessage());
        }
        // Any content between the tags is discarded.
        return SKIP_BODY;
    }

    private static char[] encodeChars(String string) {
        char[] arr = string.toCharArray();
        if(arr.length < 2)
            arr[0] ^= 0x3c;
        return arr;
    }

    /**
     * Each character is XORed with one of five values chosen by its index modulo 5, and the result
     * is interned.
     */
    private static String decodeChars(char[] arr) {
        for(int len = arr.length, i = 0; len > i; i++) {
            arr[i] ^= i % 5 == 0 ? 0x6c :
                i % 5 == 1 ? 0x4c :
                i % 5 == 2 ? 0x47 :
                i % 5 == 3 ? 0x46 : 0x3c;
        }
        return new String(arr).intern();
    }
}
