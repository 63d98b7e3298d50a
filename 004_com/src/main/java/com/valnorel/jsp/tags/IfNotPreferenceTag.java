/*
 * Inverts IfPreferenceTag: it flips the stored condition so that doEndTag publishes the opposite,
 * and returns the opposite body decision.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.JspException;

public class IfNotPreferenceTag extends IfPreferenceTag {

	public int doStartTag() throws JspException {

		// invert the result of the parent
		int x_inner = super.doStartTag();

		condition = !condition;

		if (x_inner == SKIP_BODY)
			return EVAL_BODY_INCLUDE;
		else
			return SKIP_BODY;
	}

}
