/*
 * Prints the true text or the false text depending on condition and never evaluates a body, and a
 * text left unset prints nothing for its branch. The setters read Strings, numbers, Dates and
 * Booleans into condition, and reset clears all three fields after each use.
 */
package com.welrelor.util.jsp.tags;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/*
Prints the "true" text when the condition holds, otherwise the "false" text.
*/
public class OutIfTag
			extends TagSupport
	{
	boolean condition ;
	String textTrue ;
	String textFalse ;
	
	public int doStartTag()
					throws JspException
		{
		try
			{
			if (condition && textTrue != null)
				{
				super.pageContext.getOut().print(textTrue) ;
				}
			else if (!condition && textFalse != null)
				{
				super.pageContext.getOut().print(textFalse) ;
				}
		
			return SKIP_BODY ;
			}
		catch (Exception e)
			{
			e.printStackTrace() ;
			throw new JspException("HtmlTag: " + e) ;
			}
		}

	public void setCondition(String value)
		{
		// Matching is case-sensitive, so "TRUE" falls through to Integer.parseInt and throws
		// NumberFormatException, while "0" gives false and "2" gives true.
		if (value.equals(Boolean.TRUE.toString()))
			condition = true ;
		else if (value.equals(Boolean.FALSE.toString()))
			condition = false ;
		else
			{
			int number = Integer.parseInt(value) ;
			condition = (number > 0) ;
			}
		}
	public void setCondition(Date value)
		{
		// Only a Date after the epoch counts as true.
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

	public void setFalse(String value)
		{
		textFalse = value ;
		}
	public void setTrue(String value)
		{
		textTrue = value ;
		}

	public int doEndTag()
			throws JspException
		{
		reset() ;
		return super.doEndTag() ;
		}
	
	private void reset()
		{
		textFalse = null ;
		textTrue = null ;
		condition = false ;
		}
	}
