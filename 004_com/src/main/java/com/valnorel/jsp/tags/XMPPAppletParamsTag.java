/*
 * Publishes listing and time-zone values as page attributes for the tag body. doStartTag looks up
 * a ListingParams object with findAttribute, works out a secure flag from the request and two page
 * numbers, and copies params fields plus one chosen number into page scope. It then adds the raw
 * offset of a time zone found in scope, or of the JVM default. Any failure, including a missing
 * params object, surfaces as a JspException. All attribute names come from the strings table,
 * which is built once during class initialization.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.ListingParams;

import java.util.TimeZone;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class XMPPAppletParamsTag extends TagSupport {

    /**
     * Attribute names and the error prefix are read by index in doStartTag, so the order of
     * entries here must stay as it is.
     */
    private static String[] strings = {
        decodeString(
            toXorChars("")
        ), decodeString(
            toXorChars("")
        ), decodeString(
            toXorChars("")
        ), decodeString(
            toXorChars("")
        ), decodeString(
            toXorChars("")
        ), decodeString(
            toXorChars("")
        ), decodeString(
            toXorChars("")
        ), decodeString(
            toXorChars("")
        ), decodeString(
            toXorChars("")
        ), decodeString(
            toXorChars("")
        ), decodeString(
            toXorChars("")
        )
    };

    public int doStartTag() throws JspException {
        try {
            com.welrelor.freedom.web.ListingParams params = (com.welrelor.freedom.web.ListingParams) pageContext.findAttribute(strings[7]);
            // The flag starts true for an HTTPS request, or when pageCount is -1, whatever the
            // scheme.
            boolean secure = pageContext.getRequest().isSecure() || params.pageCount == -1;

            // pageStart of -1 always forces the flag off. Example: plain HTTP, pageCount 80,
            // pageStart 443 gives false, so 80 is published below.
            secure &= params.pageStart != -1;

            pageContext.setAttribute(strings[ 8], params.label);
            pageContext.setAttribute(strings[ 9], params.owner);
            pageContext.setAttribute(strings[ 2], params.description);
            // The published number follows the final flag: pageStart when secure, otherwise
            // pageCount.
            pageContext.setAttribute(strings[ 0], new Integer(secure ? params.pageStart : params.pageCount));
            pageContext.setAttribute(strings[ 3], params.name);
            pageContext.setAttribute(strings[ 1], new Boolean(secure));
            pageContext.setAttribute(strings[ 4], params.path);
            TimeZone timeZone = (TimeZone) pageContext.findAttribute(strings[ 5]);

            if (timeZone == null) {
                // With no zone in any scope, the server's default zone is used.
                timeZone = TimeZone.getDefault();
            }
            // getRawOffset gives milliseconds from UTC and leaves out daylight saving.
            int offset = timeZone.getRawOffset();

            pageContext.setAttribute(strings[10], new Integer(offset));
        } catch (Throwable t) {
            t.printStackTrace();
            // The stack trace is printed before rethrowing, because the JspException keeps only
            // the message text.
            throw new JspException(strings[6] + t.getMessage());
        }
        return EVAL_BODY_INCLUDE;
    }

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();

        // A one-character input gets an extra XOR with 0x75 before decodeString applies its own
        // keys.
        if (chars.length < 2) {
            chars[0] ^= 0x75;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0, l = chars.length; i < l; i++) {
            // Each char is XORed with one of five keys, chosen by its index mod 5, so index 0 uses
            // 0x17 and index 5 uses it again.
            chars[ i] ^= ((i % 5 == 0)
                    ? 0x17
                    : ((i % 5 == 1)
                    ? 0x14
                    : ((i % 5 == 2)
                    ? 0x01
                    : ((i % 5 == 3)
                    ? 0x56
                    : 0x75))));
        }
        // Interning makes equal decoded names share one String instance.
        return new String(chars).intern();
    }
}
