/*
 * A JSP tag that prints one text value, XML-encoded, to the page output and never evaluates its
 * body. When bpath is set, the value comes from BpathGetter, looked up against the page context
 * with def passed along; otherwise the text attribute is used. A null or empty value is replaced
 * by def unless convertDefault is false, in which case nothing is printed. doEndTag clears text
 * and def and switches convertDefault off; bpath is kept.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class WmlTag extends TagSupport {
	String text, def, bpath;
	boolean convertDefault = true;
	private static String errorPrefix = decode(toChars(""));
	private void reset() {
		text=null;
		def=null;
		convertDefault=false;
}
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setBpath(String text) {
		this.bpath = text;
	}
	public void setDefault(String text) {
		this.def = text;
		// Setting a default switches substitution back on, because reset leaves convertDefault
		// false.
		convertDefault = true;
	}
	public void setConvertdefault(String booly) {
		convertDefault = Boolean.valueOf(booly).booleanValue();
	}
	public int doStartTag() throws JspException {
		try {
			if (bpath != null) {
				// A bpath takes precedence over the text attribute, since the lookup result
				// replaces text.
				text = BpathGetter.get(pageContext, bpath, def).toString();
			}
			// If def is null while convertDefault is true, the null or empty text goes to
			// encodeXml unchanged.
			if ((text == null) || (text.length() == 0)) {
				if (convertDefault == false)
					return javax.servlet.jsp.tagext.Tag.SKIP_BODY;
				if (def != null)
					text = def;
			}
			pageContext.getOut().print(com.welrelor.util.TextUtils.encodeXml(text));
	        return javax.servlet.jsp.tagext.Tag.SKIP_BODY;
		} catch (Exception e) {
			e.printStackTrace();
			// Lookup, encoding and writer failures are all logged and rethrown as a JspException
			// that starts with errorPrefix.
			throw new JspException(errorPrefix + e);
		}
	}

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 0x11;
		return chars;
	}

	// Decodes an encoded string literal
	private static String decode(char[] chars) {
		// Each char is XORed in place with one of five keys, chosen by its index mod 5.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 113;
					break;
				case 1:
					key = 88;
					break;
				case 2:
					key = 7;
					break;
				case 3:
					key = 82;
					break;
				default:
					key = 17;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
