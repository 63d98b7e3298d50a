/*
 * Writes a compose link for the mail servlet straight into the page output, adding To, Subject and
 * Body only for the attributes that were set.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class EmailNewTag extends TagSupport
{
	private String text, subject, to;

	public int doStartTag() throws JspException
	{
		try
		{
			ServletUrlBuilder builder = new WapUrlBuilder(this, super.pageContext);
			builder.setServletName(MailServlet2.servletName);
			// Clears the builder's parameters first, so the link holds only Action and whichever
			// of the attributes below are set.
			builder.clearParameters();
			builder.setParameter("Action", "Compose");

			if(to != null)
				builder.setParameter("To", to);

			if(subject != null)
				builder.setParameter("Subject", subject);

			if(text != null)
				builder.setParameter("Body", text);

			String link = builder.buildUrl();
			super.pageContext.getOut().print( link );

		}
		catch(Exception ex)
		{
			// Logs the exception, then rethrows only its message inside a JspTagException, so the
			// stack trace survives only in the log.
			LeveledLogger.getInstance().log(0, ex);
			throw new JspTagException("EmailNewTag: " + ex.getMessage());
		}

		return SKIP_BODY;
	}
	public void setText( String _text) throws Exception
	{
		text = _text;
	}
	public void setSubject( String _subject) throws Exception
	{
		subject = _subject;
	}
	public void setTo( String _to) throws Exception
	{
		to = _to;
	}
	public int doEndTag() throws JspException
	{
		// Containers may pool and reuse tag handlers, so clearing the fields keeps an attribute
		// left off a later use from carrying this use's value.
		reset();
		return super.doEndTag();
	}
	private void reset()
	{
		to = null;
		subject = null;
		text = null;
	}
}
