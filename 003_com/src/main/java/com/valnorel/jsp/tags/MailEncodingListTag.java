/*
 * Repeats its body once per row returned by CharsetSupport.getCharsetOptions and exposes the row's
 * two columns as page attributes. doStartTag loads the first row through out(). After each
 * buffered body pass, doAfterBody copies the output to the enclosing writer, clears the buffer and
 * the BpathGetter cache, and loads the next row, stopping once out() reports the list is
 * exhausted. index is the only state carried between passes, and doEndTag sets it back to 0 so a
 * pooled instance starts over.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.calendar.ical.CharsetSupport;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MailEncodingListTag extends BodyTagSupport {

	
	/**
	 * Position of the next row to expose. out() advances it, and only doEndTag resets it.
	 */
	int index;

	
	private static String keys[] = { decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")) };
		
	
	private void reset() {
		index = 0;
	}

	
	/**
	 * Resets state - may be reused
	 */
	@Override
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	
	
	/**
	 * Starts the tag processing
	 */
	public int doStartTag() throws JspException {
		
		try {
			out();
		} catch (Throwable e) {
			AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspTagException(keys[0] + e.getMessage());
		}

		return EVAL_BODY_BUFFERED;
	}

	/**
	 * sets page context attribs and loads and returns next bit of data
	 * 
	 * @return breaks processing if true
	 */
	private boolean out() {

		// The options are fetched again on every call, so the bound check uses the list's current
		// length. For example, with 3 rows the calls at index 0, 1 and 2 set attributes, and the
		// fourth call returns true.
		String[][] encodings = CharsetSupport.getCharsetOptions();
		if (index >= encodings.length) {
			return true;
		}

		pageContext.setAttribute(keys[1], encodings[index][1]);
		// The post-increment comes after column 1 has been read at the same index, so the row
		// advances only once both attributes are set.
		pageContext.setAttribute(keys[2], encodings[index++][0]);

		return false;
	}

	
	
	/**
	 * stores previous bits outputed 
	 */
	public int doAfterBody() throws JspTagException {

		BodyContent body = getBodyContent();
		try {
			// Copies this pass's buffered output to the writer that was current before the body.
			// clearBody then empties the buffer so the next pass does not repeat it.
			body.writeOut(getPreviousOut());
		} catch (Throwable e) {
			AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspTagException(keys[0] + e.getMessage());
		}

		body.clearBody();

		// The cache is cleared between passes, before the next row's attributes are set.
		BpathGetter.clearCache(this.pageContext);

		if (out())
			return SKIP_BODY;
		
		return EVAL_BODY_AGAIN;

	}

	private static char[] prepareChars(String source) {
		char result[] = source.toCharArray();
		if (result.length < 2)
			result[0] = (char) ((int)result[0] ^ 65);
		return result;
	}

	private static String decodeString(char[] source) {
	    char[] res = source;
		int resLen = source.length;
		for (int i = 0; i < resLen; i++) {
			// XOR with a repeating five-value key
			int key;
			switch (i % 5) {
			case 0:
				key = 13;
				break;
			case 1:
				key = 32;
				break;
			case 2:
				key = 90;
				break;
			case 3:
				key = 104;
				break;
			default:
				key = 65;
				break;
			}
			res[i] = (char) ((int) res[i] ^ key); 
		}
		return (new String(res)).intern();
	}
}
