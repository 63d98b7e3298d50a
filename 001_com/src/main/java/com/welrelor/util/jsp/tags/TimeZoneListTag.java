/*
 * Repeats its buffered body for every time zone ID from TimeZone.getAvailableIDs, publishing the
 * ID under TimeZoneListTei.ID and its display name under TimeZoneListTei.NAME. doStartTag loads
 * the IDs and sets up the first pass, and each doAfterBody flushes the last pass and calls outItem
 * for the next.
 */
package com.welrelor.util.jsp.tags;

import java.io.IOException;
import java.util.TimeZone;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class TimeZoneListTag
		extends BodyTagSupport
	{
	String[] ids ;
	int index ;
	
	public int doAfterBody()
					throws JspTagException
		{
		BodyContent body = getBodyContent() ;
		
		try
			{
			body.writeOut(getPreviousOut()) ;
			}
		catch (IOException e)
			{
			throw new JspTagException("TimeZoneListTag: " + e.getMessage()) ;
			}
		body.clearBody() ;
		
		return outItem();
		}
	
	private int outItem()
	{
		// Each item is published before its pass, so every ID gets one pass, and an empty list
		// skips the body at once.
		if (index < ids.length )
		{
			String id = ids[index] ;
			pageContext.setAttribute(TimeZoneListTei.ID,id) ;
			TimeZone tz = TimeZone.getTimeZone(id) ;
			// getDisplayName gives the long name in the default locale.
			pageContext.setAttribute(TimeZoneListTei.NAME,tz.getDisplayName()) ;
			++index ;
			return EVAL_BODY_BUFFERED ;
		}
		return SKIP_BODY ; // done
	}
	
	public int doStartTag()
					throws JspException
		{
		try
			{
			ids = TimeZone.getAvailableIDs() ;
			return outItem(); 
			}
		catch (Exception ex)
			{
			ex.printStackTrace() ;
			throw new JspTagException("TimeZoneListTag: " + ex.getMessage()) ;
			}
		}
	
	public int doEndTag()
			throws JspException
		{
		reset() ;
		return super.doEndTag() ;
		}
	
	private void reset()
		{
		ids = null ;
		index = 0 ;
		}
	}
