/*
 * Prints a link that sends a named page to ActionServlet. setPage resolves the page through
 * BpathGetter and stores it in name, and doStartTag passes name to getPageLink to print the link.
 * doEndTag clears name so a reused tag instance does not carry the last page into its next use.
 * The parameter names and values and the error prefix are decoded into linkStrings once, at class
 * load.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.DatumKinds;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ViewPageTag extends TagSupport implements DatumKinds {

	/**
	 * This is the resolved page set by setPage. It is null after doEndTag until setPage runs
	 * again.
	 */
	private String name;

	private void reset() {
		name = null;
	}

	/**
	 * Clearing the field before delegating keeps the container from reusing this instance with the
	 * previous page still set.
	 */
	public int doEndTag() throws JspException {
		reset();

		return super.doEndTag();
	}

	/*
		Prepares an encoded constant for decoding.
		*/
	private static char[] toCharKey(String key) {
		char[] buffer = key.toCharArray();

		if (buffer.length < 2)
			buffer[0] ^= 0x3f;

		return buffer;
	}

	/*
		Decodes an encoded constant with a repeating five-value XOR key.
		*/
	private static String decodeString(char[] buffer) {

		for (int x = 0, len = buffer.length; x < len; x += 1) {
			final char bs;
			switch(x % 5) {
			case 0:
				bs = 0x1e;
				break;
			case 1:
				bs = 0x19;
				break;
			case 2:
				bs = 0x47;
				break;
			case 3:
				bs = 0x18;
				break;
			default:
				bs = 0x3f;
				break;
			}
			buffer[x] ^= bs;
		}

		return new String(buffer).intern();
	}

	/**
	 * getPageLink uses entries 2 and 1 as a fixed name and value pair and entry 0 as the dispatch
	 * parameter's name. doStartTag uses entry 3 to prefix its error messages.
	 */
	private static String[] linkStrings = {
		decodeString(toCharKey("")),
		decodeString(toCharKey("")),
		decodeString(toCharKey("")),
		decodeString(toCharKey("")),
	};

	public void setPage(String page) throws Exception {
		name = BpathGetter.replaceBpathString(pageContext, page);
	}

	/**
	 * This method is static and takes the tag and page context as arguments, so it needs no tag
	 * state. The builder gets the servlet name and is prepared, then it receives the fixed pair
	 * and then the dispatch value.
	 */
	public static String getPageLink(TagSupport tag, String dispatch, PageContext pageContext) {

		final String sserver;

		try {
			SessionUrlBuilder b;
			b = new SessionUrlBuilder(
					tag,
					pageContext
				);

			b.setServletName(
				ActionServlet.servletName
			);

			b.prepare();
			b.addParam(linkStrings[2],
				linkStrings[1]);
			b.addParam(linkStrings[0],
				dispatch);

			sserver = b.build();
		} catch (Throwable t) {
			// Any Throwable is logged and wrapped in WrappedThrowable. Because this method
			// declares no checked exceptions, that wrapper has to be unchecked.
			SharedCounters.getInstance().logException(0, t);
			throw new WrappedThrowable(t);
		}

		return sserver;
	}

	public int doStartTag() throws JspException {
		try {
			pageContext.getOut().print(
				getPageLink(this, name, pageContext)
			);
		} catch (Exception e) {
			// A failure here comes either from getPageLink or from printing. It is logged and
			// rethrown with linkStrings[3] ahead of the original message.
			SharedCounters.getInstance().logException(0, e);
			throw new JspTagException(linkStrings[3] +
				e.getMessage());
		}

		return SKIP_BODY;
	}
}
