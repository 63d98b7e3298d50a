package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Includes the body when an attribute with the given key is found in any scope.
 */
public class IfAttrTag
		extends TagSupport
	{
	String key ;
	
	/**
	 * findAttribute searches page, request, session and application scopes in that order.
	 */
	public int doStartTag()
					throws JspException
		{
		if (pageContext.findAttribute(key) != null)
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
