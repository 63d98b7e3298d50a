/*
 * Builds four administration links on the home-page servlet and stores them in page scope under
 * the adminaccount_* names that AdminAccountTei declares; the body is then evaluated with them
 * available. One builder is reused for all four, and only Action changes between links.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.HomeServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class AdminAccountTag extends TagSupport {

    public int doStartTag() throws JspException {
	try {
	    ServletUrlBuilder sub = new WapUrlBuilder(this, pageContext);

	    sub.setServletName(HomeServlet.homePage);
	    sub.clearParameters();

	    sub.setParameter("Action", "ViewScanPrefs");
	    pageContext.setAttribute("adminaccount_linkviewscanpreferences", sub.buildUrl());

	    sub.setParameter("Action", "ViewLicense");
	    pageContext.setAttribute("adminaccount_linkviewlicense", sub.buildUrl());
	    
	    sub.setParameter("Action", "ManualBackup");
	    pageContext.setAttribute("adminaccount_linkmanualbackup", sub.buildUrl());
	    
	    sub.setParameter("Action", "UpdateConfiguration");
	    pageContext.setAttribute("adminaccount_linkupdateconfiguration", sub.buildUrl());

	} catch (Exception ex) {
	    ex.printStackTrace();
	    throw new JspException("AccountTag: " + ex.getMessage());
	}
	return TagSupport.EVAL_BODY_INCLUDE;
    }
}
