/*
 * Inverts IfEqualTag: the body is included when the string forms differ, and the published result
 * is flipped too.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;

public class IfNotEqualTag extends IfEqualTag {
	@Override
	public int doStartTag() throws JspException {
		super.doStartTag();
		result=!result;
		return result?EVAL_BODY_INCLUDE:SKIP_BODY;
	}
}
