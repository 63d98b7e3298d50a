/*
 * Repeats its buffered body for a run of integers from from, stepping by step, and publishes each
 * as an Integer under NumberListTei.NUMBER. doStartTag publishes from and always shows the body
 * once, and each doAfterBody flushes that pass and stops once index has reached to.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class NumberListTag
		extends BodyTagSupport
	{
	int from ;
	int to ;
	int step = 1 ;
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
		body.clearBody() ;
		// The check comes before the step, so from 1 to 5 by 2 gives 1, 3, 5, and from 1 to 4 by 2
		// also ends with 5.
		if (index >= to)
			return SKIP_BODY ;
		index += step ;
		pageContext.setAttribute(NumberListTei.NUMBER,new Integer(index)) ;
		return EVAL_BODY_BUFFERED ;
		}
	
	public int doStartTag()
					throws JspException
		{
		try
			{
			index = from  ;
			pageContext.setAttribute(NumberListTei.NUMBER,new Integer(index)) ;
			return EVAL_BODY_BUFFERED ;
			}
		catch (Exception ex)
			{
			ex.printStackTrace() ;
			throw new JspTagException("NumberListTag: " + ex.getMessage()) ;
			}
		}
		
	public void setStep(Integer value)
		{
		step = value.intValue() ;
		}
	public void setTo(Integer value)
		{
		to = value.intValue() ;
		}
	public void setFrom(Integer value)
		{
		from = value.intValue() ;
		}
	
	public int doEndTag()
		throws JspException
		{
		reset() ;
		return super.doEndTag() ;
		}
	
	private void reset()
		{
		to = 0 ;
		from = 0 ;
		index= 0 ;
		// Step goes back to 1, so the next use counts by one unless step is set again.
		step = 1 ;
		}
	}
