/*
 * Fetches a page by URL and copies its text into the JSP output. With a link or absolutelink
 * attribute, doStartTag fetches at once and skips the body. Without one, the body is buffered and
 * doAfterBody uses its trimmed text as the link. out adds the session id to the link and resolves
 * relative links against this server and context path.
 */
package com.welrelor.util.jsp.tags;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class XIncludeTag extends BodyTagSupport {
	
	private String link;
	private boolean absolute;
	
	private void transfer(Reader in, Writer out) throws IOException {
		int bufSize = 128;
		char[] buffer = new char[bufSize];
		int count;
		// Copies 128 characters at a time until read returns -1 at end of stream.
		while ((count = in.read(buffer, 0, buffer.length)) > 0) {
			out.write(buffer, 0, count);
		}
	}
	public int doAfterBody() throws JspTagException {
		BodyContent body = getBodyContent();
		setLink(body.getString().trim());
		try {
			JspWriter out = getPreviousOut();
			out(out);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new JspTagException("XIncludeTag: " + ex);
		}
		return SKIP_BODY;
	}
	public int doStartTag() throws JspException {
		// No attribute gave a link, so the body must be evaluated to supply it.
		if (link == null) return EVAL_BODY_BUFFERED;
		Writer w = pageContext.getOut();
		try {
			out(w);
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				// Failures here are shown in the page instead of failing the tag.
				w.write("Cannot connect");
			} catch (Exception x) {
			}
		}
		return SKIP_BODY;
	}

	private void out(Writer out) throws Exception {
		HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
		HttpSession sess = req.getSession(false);
		if (sess == null) {
			out.write("Session expired");			
		} else {
			// Example: link "page.jsp?a=1" with session id ABC becomes
			// "page.jsp;jsessionid=ABC?a=1"; the changed link stays in the field until reset.
			if (link.indexOf(";jsessionid=") == -1) {
				String jsessionid = ";jsessionid="+sess.getId();
				// the session id goes before the query string, or at the end if there is none
				int pos = link.indexOf('?');
				if (pos < 0) pos = link.length();
				link = link.substring(0, pos)+jsessionid+link.substring(pos);
			}
			URL url = absolute ? new URL(link) : new URL(req.getScheme(), req.getLocalName(), req.getLocalPort(), req.getContextPath()+'/'+link);
			InputStream in = url.openStream();
			try {
				Reader rdr = new InputStreamReader(in, "UTF-8");
				transfer(rdr, out);
				rdr.close();
			} finally {
				in.close();
			}
		}
	}
	public void setAbsolutelink(String abslink) {
		this.link = abslink;
		this.absolute = true;
	}
	public void setLink(String value) {
		this.link = value;
	}
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	private void reset() {
		this.link = null;
		this.absolute = false;
	}
}
