/*
 * Decides its condition when an attribute is set, not when the tag starts. setCondition and
 * setBpath resolve the value through BpathGetter and turn it into a boolean with parseObject.
 * doStartTag then only includes or skips the body. doEndTag stores the outcome in the page
 * attribute ATTRIBUTE_LAST_IF_RESULT before resetting condition. IfNotTag inverts the result by
 * overriding doStartTag and overwriting condition.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.AbstractLogger;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class IfTag extends TagSupport {

	public final static String ATTRIBUTE_LAST_IF_RESULT = decode(toChars(""));

	boolean condition;
	private static String[] messages = { decode(toChars("")),
			decode(toChars("")) };

	protected void reset() {
		condition = false;
	}

	/**
	 * The attribute is published whether or not the body ran, so later tags can read it.
	 */
	public int doEndTag() throws JspException {
		pageContext.setAttribute(ATTRIBUTE_LAST_IF_RESULT, Boolean
				.valueOf(condition));
		reset();
		return super.doEndTag();
	}

	/**
	 * Accepts Boolean, String, Integer, Long and Date values; numbers and dates count as true only
	 * when positive. Strings match true or false ignoring case, and otherwise must parse as an
	 * int. So "TRUE" and "3" give true, "0" and "-2" give false, and "yes" throws
	 * NumberFormatException. Any other non-null type is logged with its class and throws, and null
	 * also throws. The do-while(false) only gives each branch a break to the single return.
	 */
	private static boolean parseObject(Object object) {
		boolean b;
		do {
			if (object instanceof Boolean) {
				b = ((Boolean) object).booleanValue();
				break;
			} else if (object instanceof String) {
				String string = (String) object;
				if (string.equalsIgnoreCase(Boolean.TRUE.toString()))
					b = true;
				else if (string.equalsIgnoreCase(Boolean.FALSE.toString()))
					b = false;
				else
					b = Integer.parseInt(string) > 0;
				break;
			} else if (object instanceof Integer) {
				b = ((Integer) object).intValue() > 0;
				break;
			} else if (object instanceof Long) {
				b = ((Long) object).longValue() > 0;
				break;
			} else if (object instanceof Date) {
				// Uses epoch milliseconds, so only dates after the start of 1970 count as true.
				b = ((Date) object).getTime() > 0;
				break;
			} else {
				String string = messages[1] + object.getClass();
				AbstractLogger.getInstance().logMessage(0, string);
				throw new RuntimeException(string);
			}
		} while (false);
		return b;
	}

	/**
	 * Resolves a possible path first and then parses the result, so a path and a literal are
	 * treated alike.
	 */
	public static boolean parseCondition(PageContext pc, Object condition) {
		condition = BpathGetter.replaceBpath(pc, condition);
		return parseObject(condition);
	}

	public void setCondition(Object condition) {
		this.condition = parseCondition(pageContext, condition);
	}

	/**
	 * Lookup failures are logged and rethrown wrapped in WrappedThrowable; a found value is parsed
	 * like any other condition.
	 */
	public void setBpath(String value) {
		Object object = null;
		try {
			object = BpathGetter.get(pageContext, value);
		} catch (Exception exception) {
			AbstractLogger.getInstance().logException(0, exception);
			throw new WrappedThrowable(exception);
		}
		condition = parseObject(object);
	}

	public int doStartTag() throws JspException {
		try {
			// Without a condition attribute, condition keeps its reset value false, so the body is
			// skipped.
			if (!condition)
				return SKIP_BODY;
			else
				return EVAL_BODY_INCLUDE;
		} catch (Throwable e) {
			AbstractLogger.getInstance().logException(0, e);
			throw new JspTagException(
					messages[0]
							+ (new StringBuffer()).append(e.getMessage())
									.toString());
		}
	}

	private static char[] toChars(String s) {
		char[] value = s.toCharArray();
		if (value.length < 2)
			value[0] ^= 'r';
		return value;
	}

	private static String decode(char[] value) {
		for (int i = 0, n = value.length; i < n; ++i) {
			value[i] ^= switch (i % 5) {
			case 0 -> 53;
			case 1 -> 90;
			case 2 -> 83;
			case 3 -> 90;
			default -> 114;
			};
		}

		return new String(value).intern();
	}

}
