/*
 * Builds a set of links and stores each one as a page attribute before the tag body is included. A
 * single SessionUrlBuilder is reused throughout. The first five links target ActionServlet, and
 * each is read right after a new value is set for the parameter named strings[4]. The last link
 * switches the path to the license endpoint, with a suffix made of the license id and the
 * formatted current date, and is read with getPlainUrl.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.LicenseInfo;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.LicenseEndpoint;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class LicenseTag extends TagSupport {
    public static boolean overridingMaxUsersFlag;
    public static boolean isConcurrent = false;
    public static int overridingMaxUsers;

    /**
     * the various strings used in this tag
     */
    private static String[] strings = {
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
        decodeChars(encodeChars("")),
    };

    public int doStartTag() throws JspException {
        try {
            SessionUrlBuilder urlBuilder = new SessionUrlBuilder(this, pageContext);
            urlBuilder.setPath(ActionServlet.servletName);
            // The builder starts with no parameters, so each link carries only what this method
            // sets.
            urlBuilder.clearParameters();
            urlBuilder.setParameter(strings[4], strings[10]);
            pageContext.setAttribute(strings[16], urlBuilder.getUrl());
            urlBuilder.setParameter(strings[4], strings[6]);
            pageContext.setAttribute(strings[2], urlBuilder.getUrl());
            urlBuilder.setParameter(strings[4], strings[13]);
            pageContext.setAttribute(strings[11], urlBuilder.getUrl());
            urlBuilder.setParameter(strings[4], strings[1]);
            pageContext.setAttribute(strings[3], urlBuilder.getUrl());
            urlBuilder.setParameter(strings[4], strings[15]);
            pageContext.setAttribute(strings[0], urlBuilder.getUrl());
            urlBuilder.setParameter(strings[4], strings[8]);
            // A new formatter is made on each call because SimpleDateFormat instances are not
            // thread-safe and must not be shared across requests.
            SimpleDateFormat format = new SimpleDateFormat(strings[9]);
            // findAttribute searches the page, request, session and application scopes in that
            // order.
            LicenseInfo info = (LicenseInfo)
                    pageContext.findAttribute(strings[5]);
            // For example, id 42 gives "42_" followed by the current date in the strings[9]
            // pattern.
            String suffix = info.id + "_" + format.format(new Date());
            // The path is replaced by the endpoint base path, a slash and the encoded suffix, and
            // the builder keeps its existing parameters.
            urlBuilder.setPath(LicenseEndpoint.basePath + "/" +
                    LicenseEndpoint.encode(suffix));
            urlBuilder.setParameter(strings[7], strings[17]);
            pageContext.setAttribute(strings[14], urlBuilder.getPlainUrl());
        }
        catch (Throwable ex) {
            AbstractLogger.getInstance().
                    logException(0, ex);
            throw new JspException(strings[12] + ex.getMessage());
        }
        // The body is evaluated directly and can read all of the attributes set above.
        return EVAL_BODY_INCLUDE;
    }

    private static char[] encodeChars(String string) {
        char[] arr = string.toCharArray();
        if(arr.length < 2)
            arr[0] ^= 0x2c;
        return arr;
    }

    private static String decodeChars(char[] arr) {
        for(int len = arr.length, i = 0; len > i; i++) {
            arr[i] ^= i % 5 == 0 ? 0xd :
                i % 5 == 1 ? 0x79 :
                i % 5 == 2 ? 0x7f :
                i % 5 == 3 ? 0x3e : 0x2c;
        }
        return new String(arr).intern();
    }
}
