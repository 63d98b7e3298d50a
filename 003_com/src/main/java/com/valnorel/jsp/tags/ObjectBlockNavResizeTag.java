/*
 * Prints one URL built from a QueryBuilder that another tag stored in request scope, with size and
 * start parameters taken from this tag's attributes. setSize and setStart pass any value starting
 * with strings[0] through BpathGetter first. setFirst sets start to the empty string, and setLast
 * computes the last page's start from two request attributes. After printing, doStartTag removes
 * both parameters so later users of the shared builder do not carry them, and doEndTag clears the
 * fields so a reused handler starts without old values.
 */
package com.valnorel.jsp.tags;

import com.welrelor.util.QueryBuilder;
import com.welrelor.util.WrappedException2;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ObjectBlockNavResizeTag extends TagSupport {
	
	private String blockSize;
	private String blockStart;
	
	private static String[] strings = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
	};
	
	private void reset() {
		blockSize = null;
		blockStart = null;
	}
	
	@Override
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}
	
	public void setSize(String size) {
		if (size.startsWith(strings[0])) {
			size = BpathGetter.replaceBpathString(pageContext, size);
		}
		this.blockSize = size;
	}
	
	public void setStart(String start) {
		if (start.startsWith(strings[0])) {
			start = BpathGetter.replaceBpathString(pageContext, start);
		}
		this.blockStart = start;
	}
	
	/**
	 * The value is ignored; giving the attribute at all sets start to the empty string.
	 */
	public void setFirst(String value) {
		this.blockStart = "";
	}
	
	public void setLast(String value) {
		// start of the last page, never below 0
		int last = (Integer) pageContext.getAttribute(
			strings[4], PageContext.REQUEST_SCOPE
		);
		int pageSize = (Integer) pageContext.getAttribute(
			strings[5], PageContext.REQUEST_SCOPE
		);
		// Example: last 103 and page size 25 give start 78; last 10 and size 25 give -15, which is
		// raised to 0.
		int start = last - pageSize;
		if (start < 0) start = 0;
		blockStart = Integer.toString(start);
	}
	
	@Override
	public int doStartTag() throws JspException {
		try {
			QueryBuilder reqparams = (QueryBuilder) pageContext.getAttribute(
				strings[2], PageContext.REQUEST_SCOPE
			);
			
			// A null field means the attribute was not given, so the builder keeps whatever value
			// it already has for that parameter.
			if (blockSize != null) reqparams.setParam(strings[1], blockSize);
			if (blockStart != null) reqparams.setParam(strings[3], blockStart);
			
			pageContext.getOut().print(reqparams.getUrl());
			
			// Both parameters are removed even if they were only set here, so URLs built later
			// from the same builder leave them out.
			reqparams.removeParam(strings[3]);
			reqparams.removeParam(strings[1]);
			
			return SKIP_BODY;
		
		} catch (Throwable err) {
			throw new WrappedException2(err);
		}
	}
	
	
	
	/**
	 * Returns the input's chars; a one-char input also has that char XORed with the value
	 * decodeString uses at index 4.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2) chars[0] ^= 37;
		return chars;
	}
	/**
	 * XORs each char in place with one of five values chosen by index modulo 5, then interns the
	 * result.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, l = chars.length; i < l; i++) {
			switch (i % 5) {
				case 0: chars[i] ^= 2; break;
				case 1: chars[i] ^= 86; break;
				case 2: chars[i] ^= 54; break;
				case 3: chars[i] ^= 31; break;
				default: chars[i] ^= 37; break;
			}
		}
		return new String(chars).intern();
	}
}
