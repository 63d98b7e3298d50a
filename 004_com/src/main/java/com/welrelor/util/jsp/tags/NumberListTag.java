/*
 * Repeats its body for a run of integers starting at from and moving by step, publishing the
 * current value as a page attribute before each pass. doStartTag sets index to from and always
 * lets the body run at least once. doAfterBody writes out and clears the buffered body, then adds
 * step while index is still below to. from, to and step accept both int and Integer, and doEndTag
 * resets them to 0, 0 and 1.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class NumberListTag extends BodyTagSupport {

	static {
		encodedStrings = new String[] {
			decodeString(toXorKey("")),
			decodeString(toXorKey(""))
		};
	}

	private static String[] encodedStrings;

	int from, to, index, step = 1;

	private void reset() {
		from = to = index = 0;
		step = 1;
	}

	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	public void setFrom(Integer i) {
		from = i;
	}
	public void setTo(Integer i) {
		to = i;
	}
	public void setStep(Integer i) {
		step = i;
	}
	public void setFrom(int i) {
		from = i;
	}
	public void setTo(int i) {
		to = i;
	}
	public void setStep(int i) {
		step = i;
	}

	public int doStartTag() throws JspException {
		try {
			index = from;
			pageContext.setAttribute(encodedStrings[0], new Integer(index));
			return EVAL_BODY_BUFFERED;
		} catch (Exception e) {
			e.printStackTrace();
			throw new JspTagException( encodedStrings[1] + e.getMessage() );
		}

	}

	public int doAfterBody() throws JspTagException {
		BodyContent body = getBodyContent();
		try {
			body.writeOut(getPreviousOut());
		} catch (Exception e) {
			throw new JspTagException( encodedStrings[1] + e.getMessage() );
		}
		body.clearBody();
		// The test comes before the step, so the last value can go past to: from 0, to 5, step 2
		// gives 0, 2, 4, 6. When from is already at or above to, the body runs exactly once.
		if (index < to) {
			index += step;
			pageContext.setAttribute(encodedStrings[0], new Integer(index));
			return EVAL_BODY_BUFFERED;
		}
		else {
			return SKIP_BODY;
		}
	}

	private static char[] toXorKey(String encode) {
		char[] chars = encode.toCharArray();
		if(chars.length < 2) {
			chars[0] ^= 'n';
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		int i, end;

		for (i = 0, end = chars.length; i < end; i++) {
			chars[i] ^= (char) (i % 5 == 0 ? 'O' : i % 5 == 1 ? 'z' : i % 5 == 2 ? '|' : i % 5 == 3 ? 23 : 'n');
		}
		return new String(chars).intern();
	}
}
