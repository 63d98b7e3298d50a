/*
 * Inverse of IfAttrTag: includes the body only when the key resolves to null, and stores that
 * inverted outcome in result.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;

public class IfNAttrTag extends IfAttrTag {
	public int doStartTag() throws JspException {
		if (super.doStartTag() == SKIP_BODY) {
			result = true;
			return EVAL_BODY_INCLUDE;
		} else {
			result = false;
			return SKIP_BODY;
		}
	}
}
