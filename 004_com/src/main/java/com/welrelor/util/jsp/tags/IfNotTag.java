/*
 * Inverse of IfTag: includes the body only when the condition parsed false, and flips condition so
 * doEndTag publishes the inverted value.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;

public class IfNotTag extends IfTag {
	public int doStartTag() throws JspException {
		if (super.doStartTag() == SKIP_BODY) {
			condition = true;
			return EVAL_BODY_INCLUDE;
		} else {
			condition = false;
			return SKIP_BODY;
		}
	}
}
