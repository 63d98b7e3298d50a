/*
 * Exports an optional informational message: when the string attribute is found it is copied into
 * page scope, and a Boolean flag in page scope records whether it was found. The body is always
 * included, so it can branch on that flag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class InfoMessageTag extends TagSupport {
	private static String[] attributeNames =
		new String[] {unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
		unscramble(toScrambledChars("")),
	};
	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
	 */
	public int doStartTag() throws JspException {
		Boolean val;
		// findAttribute searches page, request, session and application scope in that order.
		String info = (String) pageContext.findAttribute(attributeNames[1]);
		if (info == null) {
			val = Boolean.FALSE;
		} else {
			pageContext.setAttribute(attributeNames[2], info);
			val = Boolean.TRUE;
		}
		pageContext.setAttribute(attributeNames[0], val);
		return EVAL_BODY_INCLUDE;
	}
	private static char[] toScrambledChars(String s) {
		char[] cbuf = s.toCharArray();
		if (cbuf.length < 2)
			cbuf[0] ^= 124;
		return cbuf;
	}
	private static String unscramble(char[] cbuf) {
		char[] key = {'\u001d', '\u0015', 'C', 'I', '|',};

		for (int i = 0, l = cbuf.length; i < l; ++i)
			cbuf[i] ^= key[i % key.length];
		return new String(cbuf).intern();
	}
}
