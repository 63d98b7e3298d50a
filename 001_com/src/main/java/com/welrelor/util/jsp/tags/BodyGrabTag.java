/*
 * Captures the evaluated body of the tag as a string and stores it in page scope under the name
 * given by attributename, printing nothing itself. doStartTag asks for a buffered body,
 * doAfterBody reads the buffer once and returns SKIP_BODY, and doEndTag clears the name so that a
 * reused instance starts fresh.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class BodyGrabTag
	extends BodyTagSupport
{

	private String attributeName;

	/**
		 * Constructor for BodyGrabTag
		 */
	public BodyGrabTag()
	{
		super();
	}
	
	public int doAfterBody()
		throws JspTagException
	{
		BodyContent body = super.getBodyContent();

		try
		{
			String text = body.getString();
			// The name must be set before the body ends; a null name makes setAttribute fail, and
			// that error is rethrown as a JspTagException.
			pageContext.setAttribute(attributeName, text, PageContext.PAGE_SCOPE);
		}
		catch (Exception e)
		{
			throw new JspTagException("BodyGrabTag: " + e.getMessage());
		}
		return SKIP_BODY;
	}


	public int doStartTag()
		throws JspException
	{
		return EVAL_BODY_BUFFERED;
	}

	public void setAttributename(String name)
	{
		attributeName = name;
	}

	public int doEndTag()
		throws JspException
	{
		this.reset();
		return super.doEndTag();
	}
	
	private void reset()
	{
		//put any fields back into an initial state
		
		attributeName = null;
	}

}
