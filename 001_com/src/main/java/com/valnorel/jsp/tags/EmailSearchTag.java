/*
 * Builds two search links and stores them as page attributes for the tag body: one opens the
 * search form page, the other runs a search through the mail servlet.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.HomeServlet;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class EmailSearchTag extends TagSupport
{

	public int doStartTag() throws JspException
	{
		try
		{
			ServletUrlBuilder builder = new WapUrlBuilder(this, super.pageContext);
			builder.clearParameters();
			builder.setServletName(HomeServlet.homePage);
			builder.setParameter("Action", "ViewPage");
			builder.setParameter("Page", "MailSearchForm.jsp");
			// Uses the current time in milliseconds as IDFolder, so each new-search link carries a
			// different number.
			builder.setParameter("IDFolder", Long.toString(System.currentTimeMillis()));

			String linkNew = builder.buildUrl();
			super.pageContext.setAttribute("emailsearch_linknew", linkNew);

			// A new builder leaves out the Page and time-based IDFolder set above; only the
			// IDFolder name is passed to retainParameters.
			builder = new WapUrlBuilder(this, super.pageContext);
			builder.retainParameters(new String[] { "IDFolder" });
			builder.setServletName(MailServlet2.servletName);
			builder.setParameter("Action", "Search");
			String linkExecute = builder.buildUrl();
			super.pageContext.setAttribute("emailsearch_linkexecute", linkExecute);

			// EVAL_BODY_INCLUDE lets the body read both attributes.
			return EVAL_BODY_INCLUDE;
		}
		catch(Exception ex)
		{
			LeveledLogger.getInstance().log(0, ex);
			throw new JspTagException("EmailSearchTag: " + ex.getMessage());
		}
	}
}
