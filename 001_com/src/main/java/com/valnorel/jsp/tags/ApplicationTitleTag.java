/*
 * Prints the page title directly to the output: the session's domain.custom_pagetitle web
 * preference, or a built-in default when that preference is null.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.LeveledLogger;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ApplicationTitleTag extends TagSupport {
    public int doStartTag() throws JspException {
	
	try {
	    HttpSession s = pageContext.getSession();
	    String res = BaseServlet.getWebPreference(s, "domain.custom_pagetitle");
	    
	    if (res == null)
		res = "ValnoRel";

	    pageContext.getOut().print(res);
	    
	} catch (Throwable ex) {
	    // Throwable is caught, not just Exception, so even errors are logged at level 0 and
	    // surfaced as a JspTagException.
	    LeveledLogger.getInstance().log(0, ex);
	    throw new JspTagException("ApplicationTitleTag: " + ex.getMessage());
	}
 
	// The tag only prints and never evaluates its body.
	return SKIP_BODY;
    }
}
