/*
 * Buffers its body, trims it, URL-encodes it with the charset named by strings[0], and prints the
 * result to the enclosing writer; the body itself produces no direct output.
 */
package com.welrelor.util.jsp.tags;

import java.net.URLEncoder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Do URL encoding of the body contents.
 */
public class UrlEncodeTag extends BodyTagSupport {
	public int doStartTag() throws JspException {
		return javax.servlet.jsp.tagext.BodyTagSupport.EVAL_BODY_BUFFERED;
	}

	public int doAfterBody() throws JspTagException {
		// Trimming removes surrounding whitespace before encoding, so "  a b \n" is written as
		// "a+b".
		String body = getBodyContent().getString().trim();

		try {
			String encoded = URLEncoder.encode(body,strings[0]);
			// getPreviousOut is the writer outside the buffered body, so the encoded text reaches
			// the page.
			getPreviousOut().print(encoded);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JspTagException(strings[1] + ex);
		}

		return javax.servlet.jsp.tagext.BodyTagSupport.SKIP_BODY;
	}

	// decoding of the obfuscated string constants of this class
	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x11;
		}
		return cs;
	}

	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 95; break;
				case 1: key = 94; break;
				case 2: key = 104; break;
				case 3: key = 126; break;
				default: key = 17; break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}

private static final String strings[]={
	decode(toChars( "" )),
	decode(toChars( "" )),
};
}
