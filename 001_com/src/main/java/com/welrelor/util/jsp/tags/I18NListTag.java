/*
 * Repeats its body once for each language bundle from Messages.getBundles, each time publishing
 * the bundle's language code and name as page attributes under the names defined in I18NListTei.
 * doStartTag fetches the iterator and sets the first pair. Each doAfterBody copies the evaluated
 * body to the enclosing writer, clears the buffer, and either moves to the next bundle or stops.
 * The iterator is kept in a field between these calls and dropped in doEndTag.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.i18n.LanguageBundle;

import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class I18NListTag extends BodyTagSupport
{
	Iterator iterator;
	public int doAfterBody() throws JspTagException
	{
		BodyContent body = super.getBodyContent();
		try
		{

			body.writeOut(this.getPreviousOut());
		}
		catch(Throwable e)
		{
			throw new JspTagException("I18NListTag: "+e.getMessage());
		}
		// Clearing before the next pass keeps each pass from writing the earlier output again.
		body.clearBody();

		if (iterator.hasNext())
		{
			out ();
			return EVAL_BODY_BUFFERED;
		}
		else
		{
			return SKIP_BODY;
		}
	}

	private void out() 
	{
		// The cast requires every element of the iterator to be a LanguageBundle.
		LanguageBundle bundle= (LanguageBundle)iterator.next();
		super.pageContext.setAttribute(I18NListTei.CODE, bundle.getLanguageCode());
		super.pageContext.setAttribute(I18NListTei.NAME, bundle.getLanguageName());
	}

	public int doStartTag() throws JspException
	{
		try
		{
			iterator = Messages.getBundles();
			// With no bundles the body is still evaluated once, with no attributes set by this
			// tag.
			if (iterator.hasNext())
			{
				out();
			}
			return EVAL_BODY_BUFFERED;
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
			throw new JspTagException("I18NListTag: "+ex.getMessage());
		}
	}

	public int doEndTag() throws JspException
	{
		this.reset();
		return super.doEndTag();
	}
	
	private void reset()
	{
		//put any fields back into an initial state

		iterator = null;
	}
}
