/*
 * Writes the web application's context path, as reported by the request, into the page output and
 * skips the tag body. The static getContextBase lets other tags, such as DWRIncludeTag, build
 * application-relative URLs from the same value.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ContextBaseTag
extends TagSupport {
	private static String errorPrefix = decode(toChars(""));

	public ContextBaseTag() {
	}

	public int doStartTag()
	throws JspException {
		try {
			String contextbase = getContextBase(pageContext);
			pageContext.getOut().print(contextbase);
			return SKIP_BODY;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			throw new JspTagException(errorPrefix + ex.getMessage());
		}
	}

	public static final String getContextBase(PageContext pageContext) {
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		return req.getContextPath();
	}

	private static char[] toChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length < 2) chars[0] = (char)(chars[0]^74);
		return chars;
	}

	private static String decode(char[] chars)
	{
		int l = chars.length;
		for (int i=0; l>i; i++)
		{
			char c = chars[i];
			int xor;
			switch (i%5)
			{
			case 0: xor =95;break;
			case 1: xor =30;break;
			case 2: xor =81;break;
			case 3: xor =46;break;
			default:
				xor=74;break;
			}
			chars[i] = (char)(c^xor);
		}
		return new String(chars).intern();
	}
}
