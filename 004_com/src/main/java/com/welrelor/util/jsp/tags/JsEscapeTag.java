/*
 * Buffers the tag body and writes it, passed through TextEscaper.escape, to the enclosing writer.
 * doStartTag asks for buffering so that doAfterBody can read the whole body from its BodyContent.
 * Returning SKIP_BODY there means the body is handled once, and any failure becomes a
 * JspTagException whose text is the message after a fixed prefix.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.TextEscaper;

import java.io.BufferedReader;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class JsEscapeTag extends BodyTagSupport {

	static {
		encodedString = decodeString(toXorKey(""));
	}

	private static String encodedString;

	public int doStartTag() throws JspException {
		return EVAL_BODY_BUFFERED;
	}

	public int doAfterBody() throws JspTagException {
		BodyContent body = getBodyContent();
		try {
			// getPreviousOut is the writer outside this tag, so only the escaped text reaches the
			// page.
			TextEscaper.escape(new BufferedReader(body.getReader()), getPreviousOut());
			return SKIP_BODY;
		} catch (Exception e) {
			throw new JspTagException( encodedString + e.getMessage() );
		}
	}

	private static char[] toXorKey(String encode) {
		char[] chars = encode.toCharArray();
		if(chars.length < 2) {
			chars[0] ^= '4';
		}
		return chars;
	}

	private static String decodeString(char[] chars) {
		int i, end;

		for (i = 0, end = chars.length; i < end; i++) {
			chars[i] ^= (char) (i % 5 == 0 ? 'W' : i % 5 == 1 ? '_' : i % 5 == 2 ? '|' : i % 5 == 3 ? '9' : '4');
		}
		return new String(chars).intern();
	}
}
