/*
 * Reads the request's User-Agent header and stores four Boolean page attributes, under names
 * defined in BrowserTei. They tell whether the header looks like Internet Explorer, a Gecko
 * browser, Safari or a Mac client. The body is then included so it can test them.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This tag sets page attributes indicating the browser being used.
 * 
 * @see BrowserTei
 */
public class BrowserTag
	extends TagSupport
{
	public BrowserTag()
	{
		super();
	}
	
	public int doStartTag()
		throws JspException
	{
		try
		{
			HttpServletRequest req = (HttpServletRequest) super.pageContext.getRequest();
			// A request without this header yields null, so the indexOf calls below throw, and
			// that is rethrown as a JspTagException.
			String header = req.getHeader("USER-AGENT");
			boolean ie = header.indexOf("MSIE") != -1;
			boolean safari = header.indexOf("Safari") != -1;
			// Safari's header also contains Gecko, so Safari is ruled out before Gecko is taken to
			// mean a Mozilla browser.
			boolean moz = !safari && header.indexOf("Gecko") != -1;
			boolean mac = header.indexOf("Mac") != -1;
			
			super.pageContext.setAttribute(BrowserTei.IE, new Boolean(ie));
			super.pageContext.setAttribute(BrowserTei.MOZILLA, new Boolean(moz));
			super.pageContext.setAttribute(BrowserTei.SAFARI, new Boolean(safari));
			super.pageContext.setAttribute(BrowserTei.MAC, new Boolean(mac));
								
			return Tag.EVAL_BODY_INCLUDE;
		} catch(Exception ex)
		{
			ex.printStackTrace();
			throw new JspTagException("BrowserTag: "+ex.getMessage());
		}
	}
}
