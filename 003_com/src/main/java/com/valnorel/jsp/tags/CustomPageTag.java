package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.QueryBuilder;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class CustomPageTag extends BodyTagSupport
{
	private String page;
	private String link;

	private static String[] labels =
	{
		decode(prepare("")),
		decode(prepare("")),
		decode(prepare(""))		
	};	
	
	
	private void reset()
	{
		page = null;
		link = null;
	}
	
	@Override
	public int doEndTag() throws JspException
	{
		reset();
		return super.doEndTag();
	}

	public void setPage(String page) throws Exception
	{
		this.page = page;
	}

	public void setLink(String link) throws Exception
	{
		this.link = link;
	}
	
	private void out(JspWriter writer) throws Exception
	{
		if (link.startsWith(labels[2])) link = (String) BpathGetter.get(pageContext, link.substring(6));
		if (page.startsWith(labels[2])) page = (String) BpathGetter.get(pageContext, page.substring(6));
		QueryBuilder qb = new SessionUrlEncoder(this, pageContext, link);
		qb.setParam(labels[1], page);
		writer.print(qb.toUrl());	
	}
	
	public int doStartTag() throws JspException
	{
		try
		{
			// Without a link attribute the link is taken from the body.
			if (link == null) return EVAL_BODY_BUFFERED;
		
			out(pageContext.getOut());
			return SKIP_BODY;
		}
		catch (Throwable e)
		{
			AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspTagException(labels[0] + e.getMessage());
		}
	}

	public int doAfterBody() throws JspTagException
	{
		link = getBodyContent().getString().trim();
		try
		{
			out(getPreviousOut());
			return SKIP_BODY;
		}
		catch (Throwable e)
		{
			AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspTagException(labels[0] + e);
		}
	}

	private static char[] prepare(String src)
	{
		char[] arr = src.toCharArray();
		if (arr.length < 2) arr[0] ^= '\u000B';
		return arr;
	}

	// Reverses the XOR masking of the string literals.
	private static String decode(char[] arr)
	{
		for (int i = 0, max = arr.length; i < max; i++)
		{
			arr[i] ^= (i % 5 == 0) ? 'o' : (i % 5 == 1) ? 'b' : (i % 5 == 2) ? '\u007F' : (i % 5 == 3) ? '"' : '\u000B';
		}		
		return new String(arr).intern();
	}	
}
