/*
 * Repeats its buffered body over the addresses from IpAddresses.getLocalAddresses, publishing each
 * as the page attribute IPInterfaceListTei.ADDRESS. doStartTag loads the array and sets index to
 * zero, and then out() and doAfterBody share index to walk through it.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.IpAddresses;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * list IP addresses
 */
public class IPInterfaceListTag
		extends BodyTagSupport
	{
	String[] ips ;
	int index ;
	
	public int doAfterBody()
					throws JspTagException
		{
		BodyContent body = getBodyContent() ;
		
		try
			{
			body.writeOut(getPreviousOut()) ;
			}
		catch (Exception e)
			{
			throw new JspTagException("NumberListTag: " + e.getMessage()) ;
			}
		// Emptying the buffer keeps the next pass from writing again the text that was just
		// flushed.
		body.clearBody() ;
		return out() ;
		}
	
	private int out()
		{
		// Publishes the address at index and moves index on, returning SKIP_BODY once index
		// reaches the array length.
		pageContext.setAttribute(IPInterfaceListTei.ADDRESS,ips[index++]) ;

			if (index >= ips.length)
				return SKIP_BODY ;
		return EVAL_BODY_BUFFERED ;
		}
	
	public int doStartTag()
					throws JspException
		{
		try
			{
			index = 0 ;
			ips = IpAddresses.getLocalAddresses() ;
			return out() ;
			}
		catch (Exception ex)
			{
			ex.printStackTrace() ;
			throw new JspTagException("NumberListTag: " + ex.getMessage()) ;
			}
		}
	}
