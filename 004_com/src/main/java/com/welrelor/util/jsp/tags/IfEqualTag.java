/*
 * Includes its body when two values have the same string form. Each setter resolves its value
 * through BpathGetter.replaceBpath at the moment it is set. doStartTag compares the values and
 * records result. doEndTag publishes result as a Boolean page attribute named by messages[0] and
 * clears the fields. IfNotEqualTag reuses this comparison and negates result.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IfEqualTag extends TagSupport {
	Object value1;
	Object value2;
	boolean result;

	private static String[] messages = { decode(toChars("")),
			decode(toChars("")) };

	private void reset() {
		value1 = null;
		value2 = null;
		result = false;
	}

	public int doEndTag() throws JspException {
		// The attribute is published even when the body was skipped, so a later tag can read the
		// last comparison.
		pageContext.setAttribute(messages[0], Boolean.valueOf(result));
		reset();
		return super.doEndTag();
	}

	/**
	 * @param value1
	 *            Ojbects to be compared for equality
	 */
	public void setValue1(Object value1) {
		this.value1 = BpathGetter.replaceBpath(pageContext, value1);
	}

	public void setValue1(String value1) {
		this.value1 = BpathGetter.replaceBpath(pageContext, value1);
	}

	/**
	 * @param value2
	 *            Ojbects to be compared for equality
	 */
	public void setValue2(Object value2) {
		this.value2 = BpathGetter.replaceBpath(pageContext, value2);
	}

	/**
	 * @param value2
	 *            Ojbects to be compared for equality
	 */
	public void setValue2(String value2) {
		this.value2 = BpathGetter.replaceBpath(pageContext, value2);
	}

	public int doStartTag() throws JspException {
		try {
			// Values are compared by toString, so values of different types match when their text
			// matches. For example, Integer 5 and the String "5" are equal here. A null on either
			// side throws and lands in the catch.
			if (value1.toString().equals(value2.toString())) {
				result = true;
				return EVAL_BODY_INCLUDE;
			} else {
				result = false;
				return SKIP_BODY;
			}
		} catch (Throwable e) {
			// Failures, including a missing value, are logged with messages[1] and rethrown as
			// JspException.
			AbstractLogger.getInstance()
					.logMessageException(0, messages[1], e);
			throw new JspException(e);
		}
	}

	private static char[] toChars(String s) {
		char[] value = s.toCharArray();
		if (value.length < 2)
			value[0] ^= 'Z';
		return value;
	}

	private static String decode(char[] value) {
		for (int i = 0, n = value.length; i < n; ++i) {
			value[i] ^= switch (i % 5) {
			case 0 -> 42;
			case 1 -> 32;
			case 2 -> 123;
			case 3 -> 89;
			default -> 90;
			};
		}

		return new String(value).intern();
	}

}
