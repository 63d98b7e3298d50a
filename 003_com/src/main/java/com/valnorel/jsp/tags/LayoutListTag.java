/*
 * Iterating body tag that repeats its body once for each entry of the database property map from
 * BaseServlet, exposing each entry's key and value as page attributes. doStartTag takes the
 * iterator and exposes the first entry. doAfterBody writes the buffered body out, clears it and
 * advances. Returning SKIP_BODY ends the loop once the entries run out, and doEndTag drops the
 * iterator.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class LayoutListTag extends BodyTagSupport {

	Iterator iterator;

	private void reset() {
		this.iterator = null;
	}

	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	public int doStartTag() throws JspException {
		try {
			Map dbPropertyMap = BaseServlet.getDbPropertyMap();
			this.iterator = dbPropertyMap.entrySet().iterator();
			// An empty map returns SKIP_BODY, so the body is never evaluated.
			return outItem();
		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is printed first because the new exception carries only the message
			// text, not the cause.
			throw new JspTagException(strings[0] + e.getMessage());
		}
	}

	private int outItem() {
		if (iterator.hasNext()) {

			Map.Entry me = (Map.Entry) iterator.next();
			pageContext.setAttribute(strings[2], me.getKey());
			pageContext.setAttribute(strings[1], me.getValue());
			// EVAL_BODY_AGAIN has the same value as EVAL_BODY_BUFFERED. Returned from doStartTag,
			// it therefore makes the container buffer the body.
			return EVAL_BODY_AGAIN;
		} else
			return SKIP_BODY;
	}

	public int doAfterBody() throws JspTagException {
		BodyContent bc = getBodyContent();
		try {
			// The buffered output is written to the enclosing writer and then cleared. Without the
			// clear, every pass would resend all earlier entries' output.
			bc.writeOut(getPreviousOut());
		} catch (IOException ioe) {
			throw new JspTagException(strings[0] + ioe.getMessage());
		}
		bc.clearBody();
		BpathGetter.clearCache(pageContext);
		// Advancing here exposes the next entry's attributes before the body is evaluated again.
		return outItem();
	}

	// strings
	private static String[] strings = {
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")), //$NON-NLS-1$
			xorDecode(xorChars("")) //$NON-NLS-1$
	};

	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 32;
		return chars;
	}

	private static String xorDecode(char[] chars) {
		// The XOR constant for index i is picked by i % 5, and the result is interned.
		for (int mask = chars.length, i = 0; mask > i; i++) {
			chars[i] ^= i % 5 == 0 ? 124 : i % 5 == 1 ? 68 : i % 5 == 2 ? 43
					: i % 5 == 3 ? 60 : 32;
		}
		return new String(chars).intern();
	}
}
