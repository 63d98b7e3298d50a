/*
 * Runs the tag body once per local address from IpAddresses.getLocalAddresses and sets the current
 * address as a page attribute for that pass. doStartTag resets index and fetches the array. out
 * sets the next address or returns SKIP_BODY once none remain, so an empty array skips the body
 * entirely. For two addresses, index goes 0, 1, 2, the body runs twice, and the third call stops
 * the loop.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.IpAddresses;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class IPInterfaceListTag extends BodyTagSupport {
	int index;
	String[] ips;
	public int doStartTag() throws JspException {
		try {
			index=0;
			ips=IpAddresses.getLocalAddresses();
			return out();
		} catch (Exception e) {
			e.printStackTrace();
			throw new JspTagException(strings[0]+e.getMessage());
		}
	}

	private int out() {
		if(index>=ips.length) return SKIP_BODY;
		pageContext.setAttribute(strings[1],ips[index++]);
		return EVAL_BODY_AGAIN;
	}

	public int doAfterBody() throws JspTagException {
		BodyContent b=getBodyContent();
		try {
			// Each pass is buffered, written to the enclosing writer and then cleared, so output
			// from one pass is not repeated in the next.
			b.writeOut(getPreviousOut());
		} catch (Exception e) {
			throw new JspTagException(strings[0]+e.getMessage());
		}
		b.clearBody();
		return out();
	}
	// XOR-decodes an obfuscated string literal with a five-key cycle
	private static String decodeChars(char[] c) {
		for(int i=0;i<c.length;i++) {
			switch(i%5) {
			case 0 : c[i]^='['; break;
			case 1 : c[i]^=6; break;
			case 2 : c[i]^='o'; break;
			case 3 : c[i]^=15; break;
			default : c[i]^='6';
			}
		}
		return new String(c).intern();
	}
	private static char[] charsOf(String origin) {
		char[] array=origin.toCharArray();
		if(array.length<2) {
			array[0]^='6';
		}
		return array;
	}
	private static String[] strings = {
		decodeChars(charsOf("")),
		decodeChars(charsOf("")),

	};
}
