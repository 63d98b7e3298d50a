/*
 * Prints the value stored under key. A scoped attribute is written as its toString form; otherwise
 * the request parameter of the same name is written after HTML escaping. The key is cleared in
 * doEndTag so a reused handler does not keep it.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class StringAttrTag extends TagSupport {
	String key ;
	private static String exceptionPrefix=decode(toChars( "" )) ;
	private void reset() {
		key=null;
	}
	@Override
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag() ;
	}

	public void setKey(String key) {
		this.key = key;
	}
	public int doStartTag() throws JspException {
		try {
			// findAttribute searches page, request, session and application scope, in that order.
			Object o=pageContext.findAttribute(key) ;
			boolean fromRequest=false ;
			if(o==null ) {
				o=pageContext.getRequest().getParameter(key) ;
				fromRequest=true ;
			}
			// If neither an attribute nor a parameter exists, o is null here, and the resulting
			// exception is turned into a JspException below.
			String s=o.toString() ;
			if (fromRequest) {
				s=escapeHtml(s) ;
			}
			pageContext.getOut().print(s);
			return SKIP_BODY;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JspException(exceptionPrefix+ex);
		}

	}

	/**
	 * Replaces the five HTML-significant characters with entities; for example, a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c); break;
			}
		}
		return sb.toString();
	}

	// decoding of the obfuscated string constants of this class
	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 8;
		}
		return cs;
	}

	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 81; break;
				case 1: key = 107; break;
				case 2: key = 13; break;
				case 3: key = 9; break;
				default: key = 8; break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
