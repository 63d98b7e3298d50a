/*
 * Includes its body when both values render to the same toString text, so an Integer 5 and the
 * String "5" match.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/*
Includes the body when value1 and value2 have the same string form.
*/
public class IfEqualTag
			extends TagSupport
	{
	Object value1 ;
	Object value2 ;
	
	public int doStartTag()
					throws JspException
		{
		// Both values must be set and non-null, since toString is called on each of them.
		if (value1.toString().equals(value2.toString()))
			return EVAL_BODY_INCLUDE ;
		return SKIP_BODY ;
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
