/*
 * Extends IfTag to print one of two fixed texts instead of running a body. doStartTag counts any
 * result from IfTag's doStartTag other than SKIP_BODY as true, then prints the true or false text
 * if that one was given. Every return is SKIP_BODY, so the body never runs. reset clears both
 * texts on top of IfTag's own reset.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;

public class OutIfTag extends IfTag {

	static {
		encodedString = decode(toChars(""));
	}

	private static String encodedString;

	String textTrue, textFalse;

	protected void reset() {
		super.reset();
		textTrue = textFalse = null;
	}

	public void setTrue(String str) {
		textTrue = str;
	}

	public void setFalse(String str) {
		textFalse = str;
	}

	public int doStartTag() throws JspException {
		try {
			// The condition is decided entirely by IfTag.doStartTag; only whether it skips the
			// body is used here.
			boolean isTrue = (super.doStartTag() != SKIP_BODY)?true:false;

			if (isTrue && textTrue != null) {
				pageContext.getOut().print(textTrue);
				if (!BpathGetter.flag) {
					return SKIP_BODY;
				}
			}
			if (!isTrue && textFalse != null) {
				pageContext.getOut().print(textFalse);
			}
		} catch (Throwable e) {
			// Any Throwable, including output errors, is rethrown as a JspException with a fixed
			// prefix.
			e.printStackTrace();
			throw new JspException(encodedString + e);
		}
		return SKIP_BODY;
	}

	private static char[] toChars(String encode) {
		char[] chars = encode.toCharArray();
		if(chars.length < 2) {
			chars[0] ^= 'l';
		}
		return chars;
	}

	private static String decode(char[] chars) {
		int i, end;

		for (i = 0, end = chars.length; i < end; i++) {
			chars[i] ^= (char) (i % 5 == 0 ? 'v' : i % 5 == 1 ? 'B' : i % 5 == 2 ? 'z' : i % 5 == 3 ? 'k' : 'l');
		}
		return new String(chars).intern();
	}
}
