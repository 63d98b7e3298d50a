/*
 * Sets up paging for a block of objects. From an object name found in any scope, it gets a type
 * index from DatumFactory and builds a SessionUrlEncoder whose servlet name is that type's icon
 * name. It stores the encoder in request scope so other tags can build URLs from it. getSize and
 * getStart read the block size and start offset, and a Pageable in the session gives the item
 * count. The tag then publishes range values, previous and next URLs, and the count and size in
 * request scope. getSize and getStart read reqparams, so it must exist before they run; doEndTag
 * drops it.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.Pageable;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.QueryBuilder;
import com.welrelor.util.WrappedException2;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ObjectBlockNavTag extends TagSupport {
	
	/**
	 * Request-scope key for the encoder; package-visible so classes in this package can look it
	 * up.
	 */
	static final String ATTRIBUTE_REQ_PARAM_BEARER = decodeString(toXorChars(""));
	
	private SessionUrlEncoder reqparams;
	
	private static String[] strings = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
	};
	
	private void reset() {
		reqparams = null;
	}
	
	@Override
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}
	
	@Override
	public int doStartTag() throws JspException {
		try {
			String objectName = (String) pageContext.findAttribute(strings[4]);
			int type = DatumFactory.indexOfName(objectName);
			String path = DatumFactory.getIconName(type);
			
			this.reqparams = new SessionUrlEncoder(this, pageContext);
			
			// Expose this tag's parameter bearer to other tags in the block.
			pageContext.setAttribute(
				ATTRIBUTE_REQ_PARAM_BEARER, this.reqparams,
				PageContext.REQUEST_SCOPE
			);
			
			this.reqparams.setServletName(path);
			
			// Keep this parameter even if the retained fields drop it.
			String retainedValue = reqparams.getParam(strings[13]);
			
			// Limits the kept parameters to the type's fields; the strings[13] value read just
			// before is put back afterwards.
			reqparams.retainParams(DatumFactory.getFields(type));
			
			if (retainedValue != null) {
				reqparams.setParam(strings[13], retainedValue);
			}
			
			HttpSession session = pageContext.getSession();
			int size = getSize(session);
			int first = getStart();
			// End of the block, exclusive; it is clamped to the item count below.
			int last = first + size;
			
			Pageable pager = (Pageable) pageContext.getSession().getAttribute(
				strings[18]
			);
			// With no Pageable in the session, the count is zero.
			int count = pager == null ? 0 : pager.getCount();
			
			// In devMode the count is forced to 0, so the clamp on the next line also sets last to
			// 0.
			if (ThemeResTag.devMode) count = 0;
			if (last > count) last = count; // clamp to the item count
			int showncount = last - first;
			// Display values are one-based: first 50, size 25 and count 60 give last 60,
			// showncount 10 and displayfirst 51; an empty block shows 0.
			int displayfirst = (showncount == 0) ? 0 : first + 1;
			
			pageContext.setAttribute(strings[12], new Integer(first));
			pageContext.setAttribute(strings[21], new Integer(displayfirst));
			pageContext.setAttribute(strings[22], new Integer(last));
			pageContext.setAttribute(strings[19], new Integer(size));
			
			// Request scope, so other tags can read them
			pageContext.setAttribute(
				strings[17], new Integer(count), PageContext.REQUEST_SCOPE
			);
			pageContext.setAttribute(
				strings[15], new Integer(size), PageContext.REQUEST_SCOPE
			);
			
			pageContext.setAttribute(strings[6], new Integer(showncount));
			// True when items remain after this block; the next line is true when items come
			// before it.
			pageContext.setAttribute(strings[3], Boolean.valueOf(last < count));
			pageContext.setAttribute(strings[16], Boolean.valueOf(first > 0));
			
			// Start of the previous block, floored at 0: first 10 and size 25 give 0, and first 50
			// gives 25.
			int startDiff = first - size;
			if (startDiff < 0) startDiff = 0;
			
			String paramValue = (String) pageContext.findAttribute(strings[20]);
			// Without the attribute, the strings[7] value is used for the strings[9] parameter.
			if (paramValue == null) paramValue = strings[7];
			reqparams.setParam(strings[9], paramValue);
			
			Datum datum = (Datum) pageContext.findAttribute(strings[11]);
			if (datum != null) {
				reqparams.setParam(strings[5], Long.toString(datum.getId()));
			}
			
			// The start parameter is set twice on the same encoder, once for the previous URL and
			// once for the next URL, which uses first + size.
			reqparams.setParam(strings[1], Integer.toString(startDiff));
			pageContext.setAttribute(strings[10], reqparams.getUrl());
			
			reqparams.setParam(strings[1], Integer.toString(first + size));
			pageContext.setAttribute(strings[8], reqparams.getUrl());
			
			// Removing start and size keeps them out of URLs that other tags build later from the
			// shared encoder.
			reqparams.removeParam(strings[1]);
			reqparams.removeParam(strings[14]);
		
			return EVAL_BODY_INCLUDE;
		
		} catch (Throwable err) {
			throw new WrappedException2(err);
		}
	}
	
	/**
	 * The size parameter is used when the strings[0] request attribute is absent, or in devMode.
	 * Otherwise, or if the parameter is missing, the session preference is used, and with neither
	 * the size is 25. A non-numeric value makes parseInt throw, and doStartTag wraps that.
	 */
	private int getSize(HttpSession session) throws Exception {
		String size = null;
		
		// request parameter, then session preference, then default
		if (pageContext.getRequest().getAttribute(strings[0]) == null) {
			size = reqparams.getParam(strings[14]);
		} else {
			if (ThemeResTag.devMode) {
				size = reqparams.getParam(strings[14]);
			}
		}
		if (size == null) {
			size = BaseServlet.getPreference(session, strings[23]);
		}
		if (size == null) {
			return 25;
		} else {
			return Integer.parseInt(size);
		}
	}
	
	/**
	 * Returns an Integer request attribute if one is set, then 0 when the strings[0] request
	 * attribute is present, then the start parameter, and otherwise 0.
	 */
	private int getStart() {
		// A start set as request attribute comes first.
		Integer findVal =
			(Integer) pageContext.getRequest().getAttribute(strings[2]);
		if (findVal != null) return findVal;
		
		if (pageContext.getRequest().getAttribute(strings[0]) != null) {
			return 0;
		}
		
		String rowStart = reqparams.getParam(strings[1]);
		return (rowStart == null) ? 0 : Integer.parseInt(rowStart);
	}
	
	/**
	 * Package-visible access to the encoder; it is null before doStartTag and after doEndTag.
	 */
	QueryBuilder getRequestParameterBearer() {
		return this.reqparams;
	}
	
	
	
	/**
	 * Returns the input's chars; a one-char input also has that char XORed with the value
	 * decodeString uses at index 4.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2) chars[0] ^= 116;
		return chars;
	}
	/**
	 * XORs each char in place with one of five values chosen by index modulo 5, then interns the
	 * result.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, l = chars.length; i < l; i++) {
			switch (i % 5) {
				case 0: chars[i] ^= 55; break;
				case 1: chars[i] ^= 70; break;
				case 2: chars[i] ^= 28; break;
				case 3: chars[i] ^= 108; break;
				default: chars[i] ^= 116; break;
			}
		}
		return new String(chars).intern();
	}
}
