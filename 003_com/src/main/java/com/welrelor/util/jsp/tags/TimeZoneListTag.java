/*
 * Loops its body once for each time zone ID from TimeZone.getAvailableIDs, publishing the ID and
 * its display name as page attributes before each pass. Each pass's buffered output is copied to
 * the enclosing writer and then cleared, and outItem moves on to the next ID. doEndTag resets the
 * ID list and the index.
 */
package com.welrelor.util.jsp.tags;

import java.util.TimeZone;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class TimeZoneListTag extends BodyTagSupport {
	String[] ids;

	int index;

	private void reset() {
		ids = null;
		index = 0;
	}

	@Override
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	public int doStartTag() throws JspException {
		try {
			ids = TimeZone.getAvailableIDs();

			// In doStartTag, EVAL_BODY_AGAIN has the same value as EVAL_BODY_BUFFERED, so the
			// first pass is buffered; when there are no IDs the body is skipped.
			return outItem();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JspTagException(strings[0] + ex.getMessage());
		}
	}

	private int outItem() {
		if (index < ids.length) {
			String id = ids[index];
			pageContext.setAttribute(strings[2] ,id);
			TimeZone tz = TimeZone.getTimeZone(id);
			// getDisplayName() returns the long name in the default locale.
			pageContext.setAttribute(strings[1],tz.getDisplayName());
			index++;
			return javax.servlet.jsp.tagext.BodyTagSupport.EVAL_BODY_AGAIN;
		}
		return javax.servlet.jsp.tagext.BodyTagSupport.SKIP_BODY;
	}

	public int doAfterBody() throws JspTagException {
		BodyContent b = getBodyContent();
		try {
			b.writeOut(getPreviousOut());
		} catch (java.io.IOException ioexc) {
			throw new JspTagException(strings[0] + ioexc.getMessage());
		}
		// Clearing the body stops each pass's output from being written again on the next pass.
		b.clearBody();
		return outItem();
	}

	// decoding of the obfuscated string constants of this class
	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x2e;
		}
		return cs;
	}

	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 19; break;
				case 1: key = 67; break;
				case 2: key = 100; break;
				case 3: key = 112; break;
				default: key = 46; break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}

private static final String strings[]={
	decode(toChars( "" )),
	decode(toChars( "" )),
	decode(toChars( "" )),
};
}
