/*
 * Inverse of IfEqualTag: negates the comparison result, which doEndTag publishes, and includes the
 * body only when the values differ.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;

public class IfNotEqualTag extends IfEqualTag {
	public int doStartTag() throws JspException {
		super.doStartTag();
		result = !result;
		if (result)
			return EVAL_BODY_INCLUDE;
		else
			return SKIP_BODY;
	}
}
