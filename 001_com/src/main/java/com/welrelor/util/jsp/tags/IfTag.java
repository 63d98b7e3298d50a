package com.welrelor.util.jsp.tags;

import java.util.Date;

import javax.servlet.jsp.PageContext;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/*
Includes the body when the condition is true or positive.
*/
public class IfTag
			extends TagSupport
	{
	boolean condition ;
	
	public int doStartTag()
					throws JspException
		{
		if (condition)
			return EVAL_BODY_INCLUDE ;
		return SKIP_BODY ;
		}

	/**
	 * "true" and "false" match in any case. Any other text must parse as an int, e.g. "3" gives
	 * true and "-1" gives false.
	 */
	public void setCondition(String value)
		{
		if (value.equalsIgnoreCase(Boolean.TRUE.toString()))
			condition = true ;
		else if (value.equalsIgnoreCase(Boolean.FALSE.toString()))
			condition = false ;
		else
			{
			int number = Integer.parseInt(value) ;
			condition = (number > 0) ;
			}
		}
	
	public void setCondition(Date value)
		{
		// Only Dates after the epoch, millis > 0, count as true.
		condition = (value.getTime() > 0) ;
		}
	public void setCondition(Long value)
		{
		condition = (value > 0) ;
		}
	public void setCondition(Integer value)
		{
		condition = (value.intValue() > 0) ;
		}
	
	public void setCondition(Boolean value)
		{
		condition = value.booleanValue() ;
		}
	/**
	 * The condition that a value stands for, read as the setters read it (a bpath value is
	 * looked up first); for the callers of the newer version.
	 */
	public static boolean parseCondition(PageContext pc, Object value)
		{
		value = BpathGetter.replaceBpath(pc, value) ;
		IfTag tag = new IfTag() ;
		if (value instanceof Boolean)
			tag.setCondition((Boolean) value) ;
		else if (value instanceof String)
			tag.setCondition((String) value) ;
		else if (value instanceof Integer)
			tag.setCondition((Integer) value) ;
		else if (value instanceof Long)
			tag.setCondition((Long) value) ;
		else if (value instanceof Date)
			tag.setCondition((Date) value) ;
		else
			throw new IllegalArgumentException(String.valueOf(value)) ;
		return tag.condition ;
		}

	public int doEndTag()
			throws JspException
		{
		reset() ;
		return super.doEndTag() ;
		}
	
	private void reset()
		{
		// After reset the body is skipped unless a condition is set again.
		condition = false ;
		}
	}
