/*
 * Publishes spell-check servlet URLs and a lexicon map to the page. The map is built once in the
 * static block and shared by every instance. setPageContext builds two URLs that differ only in
 * one parameter value, then stores the map under entry 5.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.freedom.web.SpellCheckServlet;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.PageContext;

public class SpellCheckBean extends DynamicBean
{
	protected SessionUrlBuilder reqparams;
	/**
	 * Filled in the static block. A repeated key there would replace the earlier value, so the map
	 * holds at most fourteen entries.
	 */
	private static Map lexicons;
	private static String defaultLexicon;
	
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
	};
	
	static {
		lexicons = new HashMap();
		lexicons.put(decode(toChars("")), decode(toChars("")));
		lexicons.put(decode(toChars("")), decode(toChars("")));
		lexicons.put(decode(toChars("")), decode(toChars("")));
		lexicons.put(decode(toChars("")), decode(toChars("")));
		lexicons.put(decode(toChars("")), decode(toChars("")));
		lexicons.put(decode(toChars("")), decode(toChars("")));
		lexicons.put(decode(toChars("")), decode(toChars("")));
		lexicons.put(decode(toChars("")), decode(toChars("")));
		lexicons.put(decode(toChars("")), decode(toChars("")));
		lexicons.put(decode(toChars("")), decode(toChars("")));
		lexicons.put(decode(toChars("")), decode(toChars("")));
		lexicons.put(decode(toChars("")), decode(toChars("")));
		lexicons.put(decode(toChars("")), decode(toChars("")));
		lexicons.put(decode(toChars("")), decode(toChars("")));
	}
	
	public void setPageContext(PageContext pageContext)
		throws Exception
	{
		super.setPageContext(pageContext);
		
		reqparams = new SessionUrlBuilder(pageContext);
		// Clearing leaves only the action parameter set below on the builder, so it alone shapes
		// the two URLs.
		reqparams.clearParameters();
		reqparams.setServletName(SpellCheckServlet.servletName);
		reqparams.setParameter(strings[4], strings[2]);
		put(strings[0], reqparams.getUrl());
		reqparams.setParameter(strings[4], strings[3]);
		put(strings[1], reqparams.getUrl());
		// The shared static map is passed itself, not a copy built here.
		put(strings[5], lexicons);
	}
	
	private static char[] toChars(String s) { char[] c = s.toCharArray(); if (c.length < 2) { c[0] ^= '?'; } return c; }
	private static String decode(char[] c) { for (int i = 0, n = c.length; i < n; i++) { char a; switch (i % 5) { case 0: a = '^'; break; case 1: a = 'L'; break; case 2: a = '8'; break; case 3: a = 'z'; break; default: a = '?'; break; } c[i] ^= a; } return new String(c).intern(); }
}
