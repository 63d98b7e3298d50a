/*
 * Prints a MailServlet2 URL with Action ListFilters straight into the page output instead of
 * setting a scripting variable; the tag body is skipped and the rest of the page is still
 * evaluated.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailFiltersViewLinkTag extends TagSupport
{
	public int doEndTag()
	{return EVAL_PAGE;}
	
	public int doStartTag() throws JspException
	{
		try
		{
			ServletUrlBuilder ub = new WapUrlBuilder( this, pageContext );
			ub.setServletName( MailServlet2.servletName );
			ub.clearParameters();
			ub.setParameter( "Action", "ListFilters" );
			// Any failure here, including an output error, is logged and rethrown as a
			// JspTagException.
			pageContext.getOut().print( ub.buildUrl() );
		}
		catch( Exception ex )
		{
			LeveledLogger.getInstance().log( 0, ex );
			throw new JspTagException( "MailFiltersViewLinkTag: " + ex.getMessage() );
		}
		return SKIP_BODY;
	}
}
