/*
 * Looks up a named preference through BaseServlet, passing a config key and a default, and exposes
 * the result to the body as a nested variable. It saves any value an enclosing preference tag
 * already set and restores it at the end tag, so nested tags see their own value.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.ObjectGroupConstants;
import com.welrelor.util.LeveledLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class PreferenceTag extends TagSupport implements ObjectGroupConstants {

	private String old;
	private String def;
	private String cfg;
	private String name;

	public int doStartTag() throws JspException {
		String value = null;
		try {
			// Any failure in the lookup falls back to the default instead of failing the page.
			value = BaseServlet.getPreferenceOrConfig(pageContext.getSession(), name, cfg, def);
		} catch (Exception ex) {
			value = def;
		}

		if (value==null && def!=null)
			value=def;

		// The value can be null here only if the default is null as well; the body is then skipped
		// and the miss is logged.
		if (value==null) {
			LeveledLogger.getInstance().log(0, "PreferenceTag: null value for the preference: "+name);
			return SKIP_BODY;
		}
					
		// Remembers the enclosing tag's value so that doEndTag can put it back.
		old = (String)pageContext.getAttribute(PreferenceTei.VALUE);
		pageContext.setAttribute(PreferenceTei.VALUE, value);
		return EVAL_BODY_INCLUDE;
	}

	public void setDefault(String s) throws Exception {
		def = s;
	}

	public void setCfg(String s) throws Exception {
		cfg = s;
	}
	
	public void setName(String s) throws Exception {
		name = s;
	}

	public int doEndTag() throws JspException {
		// With no enclosing value, this tag's value stays in page scope after the tag ends.
		if (old!=null) {
			pageContext.setAttribute(PreferenceTei.VALUE, old);
		}
		reset();
		return super.doEndTag();
	}

	private void reset() {
		old = null;
		def = null;
		name = null;
	}
	

}
