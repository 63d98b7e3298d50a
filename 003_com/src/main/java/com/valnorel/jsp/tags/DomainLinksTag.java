/*
 * Before its body runs, builds two admin-servlet URLs with one SessionUrlEncoder and stores them
 * as page attributes, then includes the body directly so it can use them. The first URL carries
 * strings[4] with one value and strings[6] with an empty value. The second is built on the same
 * encoder, without a reset, after adding strings[4] again with another value. Failures are logged
 * and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.AdminServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class DomainLinksTag extends TagSupport
{
	private static String[] strings = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
	};
	public int doStartTag() throws JspException
	{
		try {
			SessionUrlEncoder behandler =
			  new SessionUrlEncoder(this, pageContext);
			behandler.setServletName(AdminServlet.servletName);
			behandler.reset();
			// These parameters are added before the first build. The second URL comes from the
			// same encoder after one more addParam.
			behandler.addParam(strings[4], strings[2]);
			behandler.addParam(strings[6], "");
			pageContext.setAttribute(strings[5], behandler.build());
			behandler.addParam(strings[4], strings[1]);
			pageContext.setAttribute(strings[3], behandler.build());
		} catch (Throwable e) {
			AbstractLogger.getInstance().logError(0, e);
			throw new JspTagException(strings[0] + e.getMessage());
		}
		// EVAL_BODY_INCLUDE writes the body straight to the page, with no buffering.
		return EVAL_BODY_INCLUDE;
	}

	private static char[] toChars(String t)
	{
		char[] s = t.toCharArray();
		if (s.length < 2) {s[0] = (char) (s[0] ^ 0x10);}
		return s;
	}

	private static String decode(char[] chars)
	{
		// Each tag class has its own five-entry key, so strings are decoded only by the class that
		// holds them.
		char[] key = {0x5d, 0xa, 0x53, 0x2c, 0x10};
		int len = chars.length;
		for (int i = 0, keyLen = key.length; i < len; i++)
		{
			chars[i] = (char) (chars[i] ^ key[i % keyLen]);
		}
		return new String(chars).intern();
	}
}
