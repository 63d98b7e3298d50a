/*
 * Includes its body only when value1 and value2 render to different toString text, and any failure
 * in the comparison is logged and rethrown as a JspException.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.LeveledLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/*
Includes the body when value1 and value2 differ in their string form.
*/
public class IfNotEqualTag
			extends TagSupport
	{
	Object value1 ;
	Object value2 ;
	
	public int doStartTag()
					throws JspException
		{
	try
		{
		// An Integer 5 and the String "5" compare equal here, so the body is skipped.
		if (!value1.toString().equals(value2.toString()))
			return EVAL_BODY_INCLUDE ;
		return SKIP_BODY ;
		}
		catch (Throwable ex)
			{
			// A null value also ends up here, where the Throwable goes to LeveledLogger before it
			// is wrapped.
			LeveledLogger.getInstance().log(0, ex) ;
			throw new JspException(ex);
			}
		}

	public void setValue2(String value)
		{
		value2 = value ;
		}
	
	public void setValue1(Object value)
		{
		value1 = value ;
		}
	
	public int doEndTag()
			throws JspException
		{
		reset() ;
		return super.doEndTag() ;
		}
	
	private void reset()
		{
		value1 = null ;
		value2 = null ;
		}
	}
