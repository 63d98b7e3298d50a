/*
 * Includes its body when the given condition is false or not positive, because each setter stores
 * the negated reading in condition and doStartTag tests that field directly.
 */
package com.welrelor.util.jsp.tags;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/*
Includes the body when the condition is false or not positive.
*/
public class IfNotTag
			extends TagSupport
	{
	/**
	 * Holds the already inverted condition, so true here means the body is shown.
	 */
	boolean condition ;
	
	public int doStartTag()
					throws JspException
		{
		if (condition)
			return EVAL_BODY_INCLUDE ;
		return SKIP_BODY ;
		}

	public void setCondition(String value)
		{
		// "TRUE" in any case gives false, and other text is read as an int, so "0" or "-3" gives
		// true while "abc" throws NumberFormatException.
		if (value.equalsIgnoreCase(Boolean.TRUE.toString()))
			condition = false ;
		else if (value.equalsIgnoreCase(Boolean.FALSE.toString()))
			condition = true ;
		else
			{
			int number = Integer.parseInt(value) ;
			condition = !(number > 0) ;
			}
		}
	
	public void setCondition(Date value)
		{
		// A Date at or before the epoch counts as not positive and so shows the body.
		condition = !(value.getTime() > 0) ;
		}
	public void setCondition(Integer value)
		{
		condition = !(value.intValue() > 0) ;
		}
	
	public void setCondition(Long value)
		{
		condition = !(value > 0) ;
		}
	
	public void setCondition(Boolean value)
		{
		condition = !value.booleanValue() ;
		}
	public int doEndTag()
			throws JspException
		{
		reset() ;
		return super.doEndTag() ;
		}
	
	private void reset()
		{
		condition = false ;
		}
	}
