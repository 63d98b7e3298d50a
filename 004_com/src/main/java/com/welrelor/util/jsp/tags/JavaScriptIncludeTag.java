/*
 * Writes a script include for a URI at most once per request. doStartTag takes the URI from a
 * theme resource when one is set and adds the static prefix. It then looks the URI up in a Set
 * kept as a request-scope attribute, so every instance of this tag in one request shares it, and a
 * URI already in the set produces no output. Otherwise the URI may be joined to the context base,
 * printed between two fixed strings and added to the set. doEndTag clears both attributes so a
 * reused handler starts empty.
 */
package com.welrelor.util.jsp.tags;

import com.valnorel.jsp.tags.ThemeResTag;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class JavaScriptIncludeTag extends TagSupport {
	
	static {
		encodedStrings = new String[] {
			decodeString(toXorKey("")),
			decodeString(toXorKey("")),
			decodeString(toXorKey("")),
			decodeString(toXorKey(""))
		};
	}

	private static String[] encodedStrings;

	/**
	 * Public and mutable, so a change affects every later use in the JVM. It is joined by plain
	 * concatenation: prefix "js/" with uri "a.js" gives "js/a.js".
	 */
	public static String prefix = "";
	private static final String INCLUDED_SCRIPTS_ATTRIBUTE = decodeString(toXorKey(""));

	String uri;
	String themeRes;

	protected void reset() {
		uri = null;
		themeRes = null;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setThemeres(String themeres) {
		this.themeRes = themeres;
	}

	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	public int doStartTag() throws JspException {
		try {

			if (themeRes != null) {
				// When themeres is set it takes precedence, and any uri given on the tag is
				// overwritten by the resolved resource.
				uri = ThemeResTag.getThemeRes(pageContext, themeRes);
			}

			// a theme resource only gets the prefix when the bpath flag is set
			if (themeRes == null || BpathGetter.flag) {
				uri = prefix + uri;
			}

			//Check whether script was already included.

			Set<String> includedScripts = (Set<String>) pageContext.getAttribute(INCLUDED_SCRIPTS_ATTRIBUTE, PageContext.REQUEST_SCOPE);
			// Created on the first include of a request; the capacity of 5 only sizes the table
			// and does not limit entries.
			if (includedScripts == null) {
				includedScripts = new HashSet<String>(5);
				pageContext.setAttribute(INCLUDED_SCRIPTS_ATTRIBUTE, includedScripts, PageContext.REQUEST_SCOPE);
			}
			if (includedScripts.contains(uri)) {
				//already included
				return SKIP_BODY;
			}

			if (BpathGetter.get(pageContext, encodedStrings[3], false) != null) {
				uri = ContextBaseTag.getContextBase(pageContext) + '/' + uri;
			}

			pageContext.getOut().print(encodedStrings[2] + uri + encodedStrings[0]);
			// Recorded only after printing succeeds, so a failed write leaves the URI free to be
			// included later.
			includedScripts.add(uri);

		} catch (Throwable e) {

			e.printStackTrace();
			throw new JspException(encodedStrings[1] + e);

		}
		return SKIP_BODY;
	}

	private static char[] toXorKey(String encode) {
		char[] chars = encode.toCharArray();
		if(chars.length < 2) {
			chars[0] ^= 'x';
		}
		return chars;
	}

	/**
	 * XORs each char with a key that repeats every five positions, then interns the result.
	 */
	private static String decodeString(char[] chars) {
		int i, end;

		for (i = 0, end = chars.length; i < end; i++) {
			chars[i] ^= (char) (i % 5 == 0 ? 't' : i % 5 == 1 ? '@' : i % 5 == 2 ? 'G' : i % 5 == 3 ? 'L' : 'x');
		}
		return new String(chars).intern();
	}
}
