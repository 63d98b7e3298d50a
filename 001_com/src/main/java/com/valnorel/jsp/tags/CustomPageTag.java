/*
 * Prints a URL built from a link with a "CustomPage" parameter set to the page attribute. If the
 * link attribute was given, the URL is written in doStartTag. Otherwise the trimmed body text
 * becomes the link, and the URL is written from doAfterBody. doEndTag clears both fields so a
 * reused tag instance starts empty.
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

public class CustomPageTag extends BodyTagSupport{
	private String link;
	private String page;
	
	public int doAfterBody() throws JspTagException {
		BodyContent body = getBodyContent();
		// Surrounding whitespace and newlines in the body are trimmed, so only the link text
		// reaches the URL builder.
		link=body.getString().trim();
		
		try {
			// Writes to the enclosing writer rather than the body buffer, so the body text itself
			// is never emitted, only the built URL.
			JspWriter out = getPreviousOut();
			out(out);
		} catch(Exception e) {
			e.printStackTrace();
			throw new JspTagException("CustomPageTag: "+ e);
		}
		// The body is evaluated once and never repeated.
		return SKIP_BODY;
	}
	
	public int doStartTag() throws JspException {
		try {
			if (link == null){
				// the link is taken from the tag body
				return EVAL_BODY_BUFFERED;
			}
			JspWriter out = pageContext.getOut();
			out(out);
			return SKIP_BODY;
		} catch(Exception ex) {
			LeveledLogger.getInstance().log(0, ex);
			throw new JspTagException("CustomPageTag: "+ ex.getMessage());
		}
	}

	private void out(JspWriter out) throws Exception{
		// A new builder is created on each call, so parameters never carry over between uses.
		ServletUrlBuilder urlBuilder=new WapUrlBuilder(this, pageContext, link);
		urlBuilder.setParameter("CustomPage",page);
		out.print(urlBuilder.buildUrl());
	}
	
	public void setLink(String link) throws Exception {
		this.link=link;
	}
	
	public void setPage(String page) throws Exception {
		this.page=page;
	}
	
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	private void reset(){
		page=null;
		link=null;		
	}
}
