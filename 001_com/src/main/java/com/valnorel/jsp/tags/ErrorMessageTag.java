/*
 * Copies Base_ErrorMessage, found in any scope, into errormessage_text and records in
 * errormessage_ispresent whether it was found; when absent the text attribute is not set, so the
 * body should test ispresent first.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ErrorMessageTag extends TagSupport
{

	public int doStartTag() throws JspException
	{
		String errorMsg = (String)super.pageContext.findAttribute("Base_ErrorMessage");
		Boolean isPresent;
		
		if(errorMsg == null)
			isPresent = Boolean.FALSE; 
		else
		{
			super.pageContext.setAttribute(ErrorMessageTei.VI_TEXT, errorMsg);
			isPresent = Boolean.TRUE;
		}
		
		super.pageContext.setAttribute(ErrorMessageTei.VI_ISPRESENT, isPresent);
		
		return EVAL_BODY_INCLUDE;
	}
}
