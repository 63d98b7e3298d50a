/*
 * Repeats its body once for each local address returned by NetworkAddresses.localAddresses. The
 * current address is exposed as a page attribute named by messages[1]. doStartTag loads the array
 * and sets the first address. Each doAfterBody writes the finished pass out, clears the buffer and
 * advances to the next address. index and ips are shared by these calls and reset on every
 * doStartTag.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.NetworkAddresses;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class IPInterfaceListTag extends BodyTagSupport {
	int index;
	String ips[];

	private static String[] messages = { decode(toChars("")),
			decode(toChars("")) };

	public int doStartTag() throws JspException {
		try {
			index = 0;
			ips = NetworkAddresses.localAddresses();
			return out();
		}

		catch (Exception exception) {
			exception.printStackTrace();
			throw new JspTagException(
					messages[0]
							+ (new StringBuffer()).append(
									exception.getMessage()).toString());
		}
	}

	/**
	 * Sets the next address and asks for another pass, or ends the loop once index runs past the
	 * last entry. With no addresses the body never runs. With two addresses there are two passes,
	 * and the third call returns SKIP_BODY.
	 */
	private int out() {
		if (index >= ips.length)
			return SKIP_BODY;
		pageContext.setAttribute(messages[1], ips[index++]);
		return EVAL_BODY_BUFFERED;
	}

	public int doAfterBody() throws JspTagException {
		BodyContent bodyContent = getBodyContent();
		try {
			bodyContent.writeOut(getPreviousOut());
		} catch (Exception exception) {
			throw new JspTagException(
					messages[0]
							+ (new StringBuffer()).append(
									exception.getMessage()).toString());
		}
		// The same BodyContent is reused for the next pass, so without clearing it earlier output
		// would be written again.
		bodyContent.clearBody();
		return out();
	}

	private static char[] toChars(String s) {
		char[] value = s.toCharArray();
		if (value.length < 2)
			value[0] ^= '6';
		return value;
	}

	private static String decode(char[] value) {
		for (int i = 0, n = value.length; i < n; ++i) {
			value[i] ^= switch (i % 5) {
			case 0 -> 123;
			case 1 -> 29;
			case 2 -> 127;
			case 3 -> 104;
			default -> 54;
			};
		}

		return new String(value).intern();
	}

}
