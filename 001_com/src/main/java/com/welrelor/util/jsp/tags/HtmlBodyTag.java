/*
 * Buffers its body, trims it and prints it HTML-escaped through TextUtil.escapeHtml to the
 * enclosing writer, so markup produced by the body shows as literal text. The trimmed text is held
 * in a field from doAfterBody until out prints it, and doEndTag clears it.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.TextUtil;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class HtmlBodyTag
	extends BodyTagSupport
{
	String text;
	public int doAfterBody() throws JspTagException
    {
        BodyContent body = super.getBodyContent();
		// Trimming comes before escaping, so leading and trailing whitespace never reaches the
		// page.
		text = body.getString().trim();
		try
		{			
			out(this.getPreviousOut());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new JspTagException("HtmlBodyTag: "+e);
		}

    	return SKIP_BODY;
    }
    
	public int doStartTag() throws JspException
	{
		try
		{					
			return EVAL_BODY_BUFFERED; 
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new JspException("HtmlBodyTag: "+e);
		}
	}	

	private void out(JspWriter writer) throws Exception
	{
		writer.print(TextUtil.escapeHtml(this.text));
	}
 
	public int doEndTag() throws JspException
	{
		this.reset();
		return super.doEndTag();
	}
	
	private void reset()
	{
		//put any fields back into an initial state
		text = null;
	}
	
}
