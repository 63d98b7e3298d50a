/*
 * JSP tag whose start tag builds previous and next item links around the current record id, using
 * a pager stored in the session. It publishes the links, two neighbour flags, the total count and
 * a 1-based position as page attributes for the body. Request parameters go through a
 * SessionUrlEncoder held in a field for one tag use. doEndTag clears that field so a pooled
 * handler starts fresh. Any failure in the start tag is rethrown wrapped.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.AbstractPager;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.WrappedException2;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ItemNavTag extends TagSupport {

	private SessionUrlEncoder reqparams;

	private void reset() {
		reqparams = null;
	}

	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	/**
	 * Processes the start tag.
	 * 
	 */
	public int doStartTag() throws JspTagException {
		try {
			// The type name is looked up in every scope. DatumFactory maps it to an index, which
			// then picks both the base path and the field list for the encoder.
			String type = (String) pageContext.findAttribute(strings[3]);
			int datumIndex = DatumFactory.indexOfName(type);
			String basePath = DatumFactory.getIconName(datumIndex);
			reqparams = new SessionUrlEncoder(this, pageContext);
			reqparams.setBasePath(basePath);
			reqparams.setFields(DatumFactory.getFields(datumIndex));
			reqparams.setParam(strings[12], strings[9]);

			// Long.parseLong throws NumberFormatException when the id parameter is missing or not
			// numeric. The catch below wraps that exception.
			long id = Long.parseLong(reqparams.getParam(strings[10]));
			Long.parseLong(reqparams.getParam(strings[8]));

			AbstractPager pager = (AbstractPager) pageContext.getSession()
					.getAttribute(strings[7]);
			// A neighbour id of 0 means there is no previous item, so the flag set below is false
			// in that case.
			long previousId = pager.getPreviousId(id);
			// The same encoder serves both links. The id parameter is overwritten and the URL is
			// built at once, because buildUrl reads whatever parameters are current. The next link
			// repeats this after a second overwrite.
			reqparams.setParam(strings[10], Long.toString(previousId));
			pageContext.setAttribute(strings[4], reqparams.buildUrl());
			pageContext.setAttribute(strings[13], new Boolean(previousId != 0));

			long nextId = pager.getNextId(id);
			reqparams.setParam(strings[10], Long.toString(nextId));
			pageContext.setAttribute(strings[2], reqparams.buildUrl());
			pageContext.setAttribute(strings[6], new Boolean(nextId != 0));

			int total = pager.getCount();
			pageContext.setAttribute(strings[11], new Integer(total));
			// The position is the index within the current page plus the pager offset, shifted to
			// start at 1. For example, index 2 with offset 20 gives 23.
			int index = pager.indexOfIdOrThrow(id);
			int offset = pager.getOffset();
			pageContext
					.setAttribute(strings[5], new Integer(index + offset + 1));

			return EVAL_BODY_INCLUDE;
		} catch (Exception e) {
			// Any exception reaches the JSP container wrapped, such as a bad number, a missing
			// pager attribute or an id the pager cannot find.
			throw new WrappedException2(e);
		}
	}

	/**
	 * Page size from a request parameter. It is 25 when the parameter is absent, and a non-numeric
	 * value throws NumberFormatException.
	 */
	private int getSize() {
		String v = reqparams.getParam(strings[0]);
		return v == null ? 25 : Integer.parseInt(v);
	}

	/**
	 * Start row from a request parameter. It is 0 when the parameter is absent, and a non-numeric
	 * value throws NumberFormatException.
	 */
	private int getStart() {
		String v = reqparams.getParam(strings[1]);
		return v == null ? 0 : Integer.parseInt(v);
	}

	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 116;
		return chars;
	}

	private static String xorDecode(char[] chars) {
		// Each char at index i is XORed with the constant chosen by i % 5. The chars of the array
		// are changed in place before interning.
		for (int mask = chars.length, i = 0; mask > i; i++) {
			chars[i] ^= i % 5 == 0 ? 23 : i % 5 == 1 ? 52 : i % 5 == 2 ? 71
					: i % 5 == 3 ? 112 : 116;
		}
		return new String(chars).intern();
	}

	private static String[] strings = { xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")),//$NON-NLS-1$
			xorDecode(xorChars("")) };//$NON-NLS-1$
}
