/*
 * Stores two MailServlet links as page attributes and then includes the tag body. One
 * SessionUrlBuilder is cleared, pointed at MailServlet and reused for both links. The first link,
 * stored under strings[3], sets the parameter strings[1] to strings[6]. The second, stored under
 * strings[0], sets strings[1] to strings[4] and adds strings[2]. The first URL must be read before
 * the second set of parameters is applied.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailAliasGroupTag
	extends TagSupport
{
	private static String[] strings = {
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
		decodeChars(encodeChars("")),
	};

	public int doStartTag()
		throws JspException
	{
		try
		{
			SessionUrlBuilder urlBuilder = new SessionUrlBuilder(this , pageContext);
			urlBuilder.clearParameters();
			urlBuilder.setPath(MailServlet.servletName);

			urlBuilder.setParameter(strings[1], strings[6]);
			// getUrl captures the builder's state at this moment, so the changes below do not
			// alter this attribute.
			pageContext.setAttribute(strings[3], urlBuilder.getUrl());

			// second link carries an additional parameter left empty
			urlBuilder.setParameter(strings[1], strings[4]);
			urlBuilder.setParameter(strings[2] , "");
			pageContext.setAttribute(strings[0], urlBuilder.getUrl());
		}
		catch (Exception ex)
		{
			// Only Exceptions are caught here, so Errors reach the container without logging.
			// Caught failures are logged and rethrown as a JspTagException prefixed with
			// strings[5].
			AbstractLogger.getInstance().logException(0, ex);
			throw new JspTagException(strings[5] + ex.getMessage());
		}
		// The body is evaluated directly and can use both stored links.
		return EVAL_BODY_INCLUDE;
	}

    private static char[] encodeChars(String string) {
        char[] arr = string.toCharArray();
        if(arr.length < 2)
            arr[0] ^= 0x7c;
        return arr;
    }

    /**
     * Each character is XORed with one of five values chosen by its index modulo 5, and the result
     * is interned.
     */
    private static String decodeChars(char[] arr) {
        for(int len = arr.length, i = 0; len > i; i++) {
            arr[i] ^= i % 5 == 0 ? 0xa :
                i % 5 == 1 ? 0x7a :
                i % 5 == 2 ? 0x6a :
                i % 5 == 3 ? 0x2d : 0x7c;
        }
        return new String(arr).intern();
    }
}
