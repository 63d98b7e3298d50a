/*
 * Prints a URL built from a link plus one parameter whose name and value come from the paramname
 * and paramvalue attributes. When the link attribute is set, the URL is written in doStartTag and
 * the body is skipped. Otherwise the body is buffered, its trimmed text becomes the link, and
 * doAfterBody writes the URL to the enclosing writer. doEndTag resets all three fields so a reused
 * instance does not keep old values.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

public class CustomUrlTag extends BodyTagSupport{
	private String link;
	private String paramValue;
	private String paramName;
	
	public int doAfterBody() throws JspTagException {
		BodyContent body = getBodyContent();
		// Only reached when no link attribute was set, because doStartTag otherwise returns
		// SKIP_BODY.
		link=body.getString().trim();
		
		try {
			// Writes outside the buffered body, so the raw body text does not appear in the page.
			JspWriter out = getPreviousOut();
			out(out);
		} catch(Exception e) {
			e.printStackTrace();
			throw new JspTagException("CustomUrlTag: "+ e);
		}
		return SKIP_BODY;
	}
	
	public int doStartTag() throws JspException {
		try {
			// A null link is the signal to read the link from the body instead.
			if (link == null){
				// the link is taken from the tag body
				return EVAL_BODY_BUFFERED;
			}
			JspWriter out = pageContext.getOut();
			out(out);
			return SKIP_BODY;
		} catch(Exception ex) {
			LeveledLogger.getInstance().log(0, ex);
			throw new JspTagException("CustomUrlTag: "+ ex.getMessage());
		}
	}

	private void out(JspWriter out) throws Exception{
		ServletUrlBuilder urlBuilder=new WapUrlBuilder(this, pageContext, link);
		urlBuilder.setParameter(paramName,paramValue);
		out.print(urlBuilder.buildUrl());
	}
	
	public void setLink(String link) throws Exception {
		this.link=link;
	}
	
	public void setParamvalue(String s) throws Exception {
		this.paramValue=s;
	}
	
	public void setParamname(String s) throws Exception {
		this.paramName=s;
	}
	
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	/**
	 * All three fields are cleared, including link, which must be null again for the body-link
	 * path to work on the next use.
	 */
	private void reset(){
		this.paramName=null;
		this.paramValue=null;
		link=null;
	}
}
