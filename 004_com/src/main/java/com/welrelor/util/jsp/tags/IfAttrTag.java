/*
 * Includes its body only when the path in key resolves through BpathGetter to a non-null value.
 * The outcome is stored in result. At the end of the tag it is published as a Boolean page
 * attribute named by messages[0], and then key and result are reset. IfNAttrTag calls doStartTag
 * here and overwrites result with the opposite outcome.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfAttrTag extends TagSupport {
	String key;
	boolean result;

	private static String[] messages = { decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")) };

	private void reset() {
		key = null;
		result = false;
	}

	public int doEndTag() throws JspException {
		pageContext.setAttribute(messages[0], Boolean.valueOf(result));
		reset();
		return super.doEndTag();
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int doStartTag() throws JspException {
		try {
			// A key starting with messages[1] loses its first six characters before the lookup.
			if (key.startsWith(messages[1]))
				key = key.substring(6);
			// Only a null lookup counts as absent, so a found value of false or an empty value
			// still includes the body.
			if (BpathGetter.get(pageContext, key, false) != null) {
				result = true;
				return EVAL_BODY_INCLUDE;
			} else {
				result = false;
				return SKIP_BODY;
			}
		} catch (Throwable e) {
			AbstractLogger.getInstance().logException(0, e);
			throw new JspTagException(
					messages[2]
							+ (new StringBuffer()).append(e.getMessage())
									.toString());
		}
	}

	private static char[] toChars(String s) {
		char[] value = s.toCharArray();
		if (value.length < 2)
			value[0] ^= 4;
		return value;
	}

	private static String decode(char[] value) {
		for (int i = 0, n = value.length; i < n; ++i) {
			value[i] ^= switch (i % 5) {
			case 0 -> 48;
			case 1 -> 85;
			case 2 -> 123;
			case 3 -> 26;
			default -> 4;
			};
		}

		return new String(value).intern();
	}

}
