/*
 * Writes the string returned by ConfigFlags.getPropertiesString() into the page output when the
 * tag starts, and skips any body. If that fails, the error is logged through SharedCounters and
 * rethrown as a JspTagException whose message starts with errorPrefix.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.cache.ConfigFlags;
import com.welrelor.util.SharedCounters;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
*   Prints the version string.
*
*/
public class VersionTag extends TagSupport {

	/*
		Prepares an encoded constant for decoding.
		*/
	private static char[] toCharKey(String key) {
		char[] buffer = key.toCharArray();

		// A one-character key has its only character XORed with this value before decodeString
		// runs; keys of two or more characters are passed through unchanged.
		if (buffer.length < 2)
			buffer[0] ^= 0x15;

		return buffer;
	}

	/*
		Decodes an encoded constant with a repeating five-value XOR key.
		*/
	private static String decodeString(char[] buffer) {

		for (int x = 0, len = buffer.length; x < len; x += 1) {
			final char bs;
			// Each position x takes key value x % 5, so positions 0, 5 and 10 share one value and
			// position 7 uses the case 2 value; the array is changed in place.
			switch(x % 5) {
			case 0:
				bs = 0x53;
				break;
			case 1:
				bs = 0x2;
				break;
			case 2:
				bs = 0xf;
				break;
			case 3:
				bs = 0x21;
				break;
			default:
				bs = 0x15;
				break;
			}
			buffer[x] ^= bs;
		}

		// Interning makes equal decoded constants share one String instance.
		return new String(buffer).intern();
	}

	private static String errorPrefix = decodeString(toCharKey(""));

	public int doStartTag() throws JspException {
		try {
			pageContext.getOut().print(
				(ConfigFlags.getPropertiesString())
			);
			return SKIP_BODY;
		} catch (Exception e) {
			SharedCounters.getInstance().logException(0, e);
			throw new JspTagException(errorPrefix +
				e.getMessage());
		}
	}
}
