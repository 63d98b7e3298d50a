/*
 * Holds a value and a matched flag for tags nested in its body, which it always evaluates. Its
 * package-private accessors let those tags read value1 and record a match, and doEndTag clears
 * only the flag.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class SwitchTag extends TagSupport {
	private boolean matched;
	private Object value1;

	private void reset() {
		matched = false;
	}

	@Override
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	void setMatched() {
		this.matched = true;
	}

	boolean isMatched() {
		return this.matched;
	}

	public void setValue1(Object v) {
		value1 = BpathGetter.replaceBpath(pageContext, v);
	}

	Object getValue1() {
		return value1;
	}

	public int doStartTag() throws JspException {
		return Tag.EVAL_BODY_INCLUDE;
	}
}
