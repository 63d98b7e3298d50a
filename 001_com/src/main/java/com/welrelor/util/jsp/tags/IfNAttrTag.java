package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Includes the body when no attribute with the given key is found in any scope.
 */
public class IfNAttrTag
		extends TagSupport
	{
	String key ;
	
	public int doStartTag()
					throws JspException
		{
		// The body is included only when no scope holds key.
		if (pageContext.findAttribute(key) == null)
			return EVAL_BODY_INCLUDE ;
		return SKIP_BODY ;
		}
	
	public void setKey(String value)
		{
		key = value ;
		}
	
	public int doEndTag()
			throws JspException
		{
		// Clears key so a pooled handler does not carry it into its next use.
		reset() ;
		return super.doEndTag() ;
		}
	
	private void reset()
		{
		key = null ;
		}
	}
