/*
 * Publishes action URLs for one resource-user record. setPageContext aims a SessionUrlBuilder at
 * the resource servlet and stores three general URLs. setSourceBean keeps the record, adds its id
 * and stores three record URLs. It then clears the builder, switches it to the calendar servlet
 * and builds one more URL that carries the id under a different parameter name. getAll queries
 * records for the current user key through the runtime context.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.ResourceUserDatum;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.ResourceServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.PropertyDecorator;

import javax.servlet.jsp.PageContext;

public class ResourceUserBean extends DynamicBean implements PropertyDecorator
{
	protected SessionUrlBuilder reqparams;
	protected ResourceUserDatum md;
	
	private static String[] strings = new String[] {
		// 0
		decode(toChars("")),
		// 1
		decode(toChars("")),
		// 2
		decode(toChars("")),
		// 3
		decode(toChars("")),
		// 4
		decode(toChars("")),
		// 5
		decode(toChars("")),
		// 6
		decode(toChars("")),
		// 7
		decode(toChars("")),
		// 8
		decode(toChars("")),
		// 9
		decode(toChars("")),
		// 10
		decode(toChars("")),
		// 11
		decode(toChars("")),
		// 12
		decode(toChars("")),
		// 13
		decode(toChars("")),
		// 14
		decode(toChars("")),
		// 15
		decode(toChars("")),
		// 16
		decode(toChars("")),
		// 17
		decode(toChars("")),
		// 18
		decode(toChars("")),
	};
	
	public Object getPropertyDecoratedObject()
	{
		return md;
	}
	
	public void setPageContext(PageContext pageContext)
		throws Exception
	{
		super.setPageContext(pageContext);
		
		reqparams = new SessionUrlBuilder(pageContext);
		reqparams.setExcludedNames(ResourceServlet.titles);
		reqparams.setServletName(ResourceServlet.servletName);
		reqparams.setParameter(strings[0], strings[14]);
		put(strings[12], reqparams.getUrl());
		reqparams.setParameter(strings[0], strings[16]);
		put(strings[13], reqparams.getUrl());
		reqparams.setParameter(strings[0], strings[11]);
		put(strings[15], reqparams.getUrl());
	}
	
	public void setSourceBean(ResourceUserDatum datum)
		throws Exception
	{
		md = datum;
		// The id stays on the builder for the next three URLs, and only the action value changes
		// between them.
		reqparams.setParameter(strings[3], Long.toString(datum.getId()));
		reqparams.setParameter(strings[0], strings[4]);
		put(strings[10], reqparams.getUrl());
		reqparams.setParameter(strings[0], strings[9]);
		put(strings[6], reqparams.getUrl());
		reqparams.setParameter(strings[0], strings[7]);
		put(strings[5], reqparams.getUrl());
		// Clearing drops the resource id and action, so the calendar URL carries only the two
		// parameters set below. From here on the builder stays aimed at the calendar servlet.
		reqparams.clearParameters();
		reqparams.setServletName(CalendarServlet.servletName);
		reqparams.setParameter(strings[0], strings[8]);
		reqparams.setParameter(strings[2], Long.toString(datum.getId()));
		put(strings[1], reqparams.getUrl());
	}
	
	public ResourceUserDatum[] getAll()
		throws Exception
	{
		// The query result is cast to ResourceUserDatum[], so any other result type throws
		// ClassCastException.
		return (ResourceUserDatum[])RuntimeContext.getContext().query(strings[18], strings[17], getUserKey());
	}
	
	private static char[] toChars(String s) { char[] c = s.toCharArray(); if (c.length < 2) { c[0] ^= 4; } return c; }
	private static String decode(char[] c) { for (int i = 0, n = c.length; i < n; i++) { char a; switch (i % 5) { case 0: a = '}'; break; case 1: a = '8'; break; case 2: a = 'T'; break; case 3: a = '|'; break; default: a = '\004'; break; } c[i] ^= a; } return new String(c).intern(); }
}
