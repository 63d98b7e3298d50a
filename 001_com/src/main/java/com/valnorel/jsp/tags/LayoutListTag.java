/*
 * Repeats its body once per entry of the layout map from BaseServlet.getLayouts, exposing each key
 * as the layout id and each value as its name. doStartTag takes the entry iterator and outItem
 * publishes one entry per pass; an empty map skips the body entirely. Order follows HashMap
 * iteration and so is not defined.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BaseServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class LayoutListTag extends BodyTagSupport {
	Iterator iterator;
	
	public int doAfterBody() throws JspTagException {
		BodyContent bc = getBodyContent();
		try {
			// This pass's buffered output is flushed to the enclosing writer and cleared before
			// the next entry is published.
			bc.writeOut(getPreviousOut());
		} catch (IOException e) {
			throw new JspTagException("LayoutListTag: " + e.getMessage());
		}
		bc.clearBody();

		return outItem();
	}
	
	private int outItem() {
		// Returning EVAL_BODY_BUFFERED while entries remain makes the container evaluate the body
		// and call doAfterBody again.
		if (iterator.hasNext()) {
			Map.Entry next = (Map.Entry)iterator.next();
	
			pageContext.setAttribute(LayoutListTei.ID, next.getKey());
			pageContext.setAttribute(LayoutListTei.NAME, next.getValue());
	
			return EVAL_BODY_BUFFERED;
		} else {
			return SKIP_BODY;
		}
	}
	
	public int doStartTag()
		throws JspException {
	
		try {
			HashMap map = BaseServlet.getLayouts();

			iterator = map.entrySet().iterator();
			return outItem();
		} catch(Exception ex) {
			ex.printStackTrace();
			throw new JspTagException("LayoutListTag: " + ex.getMessage());
		}
	}
	
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}
	
	private void reset() {
		iterator = null;
	}
}
