/*
 * A tag that always includes its body and drops its ShareData reference when it ends.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.ShareData;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ShareTag extends TagSupport 
	{
	ShareData sharedata;
	
	private void reset()
	    {
	    sharedata=null;
	    }
	public int doEndTag() throws JspException 
		{
		reset();
		return super.doEndTag();
		}
	public int doStartTag() throws JspException
		{
		
		return EVAL_BODY_INCLUDE;
		}
	
	private void outAccess(String name, boolean value)
		{
		// Stores the flag under the given name as a page-scope Boolean.
		pageContext.setAttribute(name,new Boolean(value));
		}
	
	}
