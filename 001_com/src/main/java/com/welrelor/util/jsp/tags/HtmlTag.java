/*
 * Prints the text attribute HTML-escaped, falling back to the default attribute when the text is
 * null or empty, and skips any body.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.TextUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class HtmlTag extends TagSupport
{
	boolean convertDefault = true;
	String def, text;
    
	public int doStartTag() throws JspException
	{
		try
		{
			// Empty or missing text is replaced by def while convertDefault is true, and stays as
			// it is when def is null. With convertDefault false, nothing is printed.
			if (this.text == null || this.text.length() == 0)
			{
				if (convertDefault)
				{
					if (def != null) text = def;
				}
				else
				{
					return SKIP_BODY;
				}
			}			
			super.pageContext.getOut().print(TextUtil.escapeHtml(this.text));
			
			return SKIP_BODY;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new JspException("HtmlTag: "+e);
		}
	}

	public void setConvertdefault(String value)
	{
		this.convertDefault = Boolean.valueOf(value).booleanValue();
	}

	public void setDefault(String value)
	{
		this.def = value;
		// Setting a default turns the fallback on, so only a setConvertdefault call made after
		// this one can turn it off again.
		this.convertDefault = true;
	}

	public void setText(String s) { this.text = s; }

	public int doEndTag() throws JspException
	{
		this.reset();
		return super.doEndTag();
	}

	private void reset()
	{
		//put any fields back into an initial state
		this.text = null;
		// reset leaves the fallback off rather than at the field's initial true; a reused instance
		// gets it back only through setDefault or setConvertdefault.
		this.convertDefault = false;
		this.def = null;
	}
}
