/*
 * Implements a menu template tag that tells its template whether it is the first menu on the
 * current JSP page. initDefaultParameters marks the first instance with a page-scope attribute and
 * adds a boolean parameter. setStyle passes its value straight through as a parameter. The start
 * and end template ids and all parameter keys come from the string table filled once when the
 * class loads.
 */
package com.valnorel.jsp.templatetags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class Menu extends DNTemplateTag {

	private static final String ATTRIBUTE_FIRST_MENU_INPAGE;
	private static String[] strings;

	protected void initDefaultParameters() throws JspException {
		PageContext pc = pageContext;
		// The attribute is in page scope, so only the first Menu on a page finds it missing. Later
		// menus on the same page get false.
		boolean isFirst = pc.getAttribute(ATTRIBUTE_FIRST_MENU_INPAGE, PageContext.PAGE_SCOPE)==null;
		if (isFirst) {
			pc = pageContext;
			pc.setAttribute(ATTRIBUTE_FIRST_MENU_INPAGE, this, PageContext.PAGE_SCOPE);
			// With DNTemplateTag.useFallback on, even the first menu reports false.
			isFirst = !DNTemplateTag.useFallback;
		}
		addParameter(strings[3], Boolean.valueOf(isFirst));
	}

	protected String getStartTemplateId() {
		return strings[2];
	}

	protected String getEndTemplateId() {
		return strings[0];
	}

	public void setStyle(String value) {
		addParameter(strings[1], value);
	}

	static {
		ATTRIBUTE_FIRST_MENU_INPAGE = xorDecode(toXorChars((new StringBuilder()).toString()));
		strings = (
			new String[] {
				xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))
			}
		);
	}

	// single-character strings get an extra xor before decoding
	private static char[]toXorChars(String in) {
		char out[] = in.toCharArray();
		if (out.length <2) {
			out[0] = (char)(out[0]^87);
		}
		return out;
	}

	// xors each char with a five-value repeating key
	private static String xorDecode(char in[]) {
		for (int i=0,l=in.length;i<l;i++) {
			in[i] = (char)(in[i] ^ (i%5==0?34:i%5==1?104:i%5==2?59:i%5==3?81:87));
		}
		return new String(in).intern();
	}

}
