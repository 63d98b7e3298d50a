/*
 * A body tag that includes another resource of the same servlet context into the page, passing a
 * WriterResponseWrapper around the response. If a link attribute is set, doStartTag includes it at
 * once and skips the body. With no link, the body is evaluated and doAfterBody uses its trimmed
 * text as the link. In both cases out appends a parameter named PARAMETER_REAL_PAGE, whose value
 * is the link's path before '?'. doEndTag clears link and absolute.
 */
package com.welrelor.util.jsp.tags;

public class XIncludeTag extends javax.servlet.jsp.tagext.BodyTagSupport {
	private String link;
	private boolean absolute;

	public static final String PARAMETER_REAL_PAGE  = decode(toChars(""));

	private void reset() {
	   link = null;
	   absolute = false;
	}
	public int doEndTag() throws javax.servlet.jsp.JspException {
		reset();
		return super.doEndTag();
	}
	  public void setLink(String l) {
		link = l;
	}
	  public void setAbsolutelink(String l) {
		link = l;
		absolute = true;
	}

	private void out(java.io.Writer out) throws Exception {
		// The link needs a '?', and the parameter is appended straight after the existing query
		// text. For "page.jsp?a=1", path is "page.jsp", and link becomes "page.jsp?a=1" followed
		// by PARAMETER_REAL_PAGE, '=' and "page.jsp".
		int idx = link.indexOf('?');

		String path = ""
			+ link.substring(0, idx);
		// The link field itself is changed here, so after out it holds the extended link.
		link += ""
			+ PARAMETER_REAL_PAGE+'='+path;
		javax.servlet.RequestDispatcher disptcher = pageContext.getServletContext().getRequestDispatcher(
			""
			+ link);
		javax.servlet.http.HttpServletResponse originalResp =
		  (javax.servlet.http.HttpServletResponse)pageContext.getResponse();
		// The target writer goes to the wrapper together with the original response, and the
		// include runs against the current request.
		com.welrelor.util.WriterResponseWrapper myResp =
		  new com.welrelor.util.WriterResponseWrapper(originalResp, out);
		disptcher.include(pageContext.getRequest(), myResp);
	}
	public int doStartTag() throws javax.servlet.jsp.JspException {
		if (link == null)
			return javax.servlet.jsp.tagext.BodyTagSupport.EVAL_BODY_TAG;
		java.io.Writer out = pageContext.getOut();
		try {
			out(out);
		} catch (Exception e) {
			e.printStackTrace();
			try {
		  	 // In the attribute path, a failure writes messages[0] to the page instead of
		  	 // throwing, and any error while writing it is dropped.
		  	 out.write(messages[0]);
	}
	  catch (Exception e2) {}
		}
		return javax.servlet.jsp.tagext.BodyTagSupport.SKIP_BODY;
	}

	public int doAfterBody() throws javax.servlet.jsp.JspTagException {
		setLink(getBodyContent().getString().trim());
		try {
			// getPreviousOut is the writer outside the buffered body, so the include is not
			// captured with the body's own text.
			out(getPreviousOut());
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike the attribute path, failures here abort the page with a JspTagException.
			throw new javax.servlet.jsp.JspTagException(messages[1] + e);
		}
	  return SKIP_BODY;
	}
	private static String[] messages = new String[]{
		decode(toChars("")),
		decode(toChars(""))
	};

	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 0x28;
		return chars;
	}

	// Decodes an encoded string literal
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 37;
					break;
				case 1:
					key = 59;
					break;
				case 2:
					key = 35;
					break;
				case 3:
					key = 83;
					break;
				default:
					key = 40;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
