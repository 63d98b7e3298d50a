/*
 * Exposes the "Base_InfoMessage" text to its body with a flag telling whether one exists; with no
 * message only the false flag is set and the text variable stays unset, yet the body is still
 * included.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class InfoMessageTag extends TagSupport {
	public int doStartTag() throws JspException {
		String text = (String) pageContext.findAttribute("Base_InfoMessage");

		Boolean isPresent;
		if (text == null) {
			isPresent = Boolean.FALSE;
		} else {
			pageContext.setAttribute(InfoMessageTei.VI_TEXT, text);
			isPresent = Boolean.TRUE;
		}

		pageContext.setAttribute(InfoMessageTei.VI_ISPRESENT, isPresent);

		return EVAL_BODY_INCLUDE;
	}
}
