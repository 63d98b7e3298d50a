/*
 * Nested tag that hands one parameter value to the nearest enclosing I18nTag, which uses the
 * collected list to format its message. The value comes from an attribute, either directly through
 * setValue or as a path resolved by setBpath through BpathGetter. When the tag has a body,
 * doAfterBody passes the buffered body text to setValue instead. Each value is appended to the
 * parent's shared parameters list, so parameters are numbered in the order the tags run.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;

import java.util.ArrayList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class I18nParameterTag extends BodyTagSupport {
	private static Object[] emptyArray = new Object[0];

	private boolean found = false;

	private static String[] messages = { decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")) };

	public void setBpath(String bpath) throws Exception {
		setValue(BpathGetter.get(pageContext, bpath));
	}

	/*
	 * Adds the value to the parameters of the enclosing I18nTag
	 */
	public void setValue(Object object) {
		try {
			Tag t = this;
			// Walks up the parent chain until an I18nTag is found. Reaching the top without one
			// throws, and the catch below only logs it, so the value is dropped.
			do {
				t = t.getParent();
				if (t == null)
					throw new RuntimeException(messages[1]);
			} while (!(t instanceof I18nTag));
			I18nTag tag = (I18nTag) t;

			// The list is created by the first parameter. I18nTag clears it in doEndTag, so the
			// next use starts empty.
			if (tag.parameters == null)
				tag.parameters = new ArrayList();

			if (object instanceof String) {
				String string = (String) object;
				// A string starting with messages[0] is treated as a path. Its first six
				// characters are cut off and the rest is resolved through BpathGetter.
				if (string.startsWith(messages[0]))
					object = BpathGetter
							.get(pageContext, string.substring(6));
			}

			tag.parameters.add(object);
		} catch (Throwable e) {
			AbstractLogger.getInstance().logException(0, e);
		}
	}

	public int doStartTag() throws JspException {
		if (found) {
			return SKIP_BODY;
		} else {
			return EVAL_BODY_BUFFERED;
		}
	}

	public int doEndTag() throws JspException {
		found = false;
		return super.doEndTag();
	}

	/**
	 * Runs once after the body: its whole text becomes one parameter, and SKIP_BODY stops any
	 * repeat.
	 */
	public int doAfterBody() throws JspTagException {
		BodyContent bodyContent = getBodyContent();

		try {
			setValue(bodyContent.getString());
		}

		catch (Throwable e) {
			// Reports the failure with messages[2] followed by the cause's message.
			throw new JspTagException(
					messages[2]
							+ (new StringBuffer()).append(e.getMessage())
									.toString());
		}

		return SKIP_BODY;
	}

	private static char[] toChars(String s) {
		char[] value = s.toCharArray();
		if (value.length < 2)
			value[0] ^= '\030';
		return value;
	}

	private static String decode(char[] value) {
		for (int i = 0, n = value.length; i < n; ++i) {
			value[i] ^= switch (i % 5) {
			case 0 -> 96;
			case 1 -> 87;
			case 2 -> 52;
			case 3 -> 86;
			default -> 24;
			};
		}

		return new String(value).intern();
	}

}
