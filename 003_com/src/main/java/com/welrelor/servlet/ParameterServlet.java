/*
 * Serves GET requests by rendering a template file whose path is a configured prefix joined with
 * one request parameter's value. The remaining parameters become the template's values. init
 * stores the prefix, and doGet builds the path, confines it to the prefix's directory with
 * isInside and passes it to TemplateRenderer.renderFile. Any failure is printed and answered with
 * status 500.
 */
package com.welrelor.servlet;

import com.welrelor.util.TemplateRenderer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
*Renders a template chosen by a request parameter, with the request parameters as values
*/
public class ParameterServlet extends HttpServlet {

	/**
	 * Prepended verbatim to the template parameter: prefix "tpl/" and value "a.html" give
	 * "tpl/a.html".
	 */
	String target;

	public ParameterServlet() {
		super();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			target = config.getInitParameter(strings[1]);
		} catch (Exception e) {
			throw new ServletException(strings[0]+e.toString());
		}
	}
	/**
	 * Static flag also read and rewritten by RelayServlet; when set at the start of doGet, only
	 * the first parameter is read and the template parameter is copied into values too.
	 */
	public static boolean ot;
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// The flag is read once, so a change made by another request does not alter this loop
		// partway.
		boolean prevTaken = ot;
		try {
			String template = null;
			Hashtable values = new Hashtable();
			Enumeration params = request.getParameterNames();
			while (params.hasMoreElements()) {
				String p = (String) params.nextElement();
				String v = request.getParameter(p);
				// getParameter returns the first value of a multi-valued parameter, so only that
				// value is used.
				if (p.equals(strings[2])) {
					template = target + v;
					if (prevTaken) {
						values.put(p, v);
					}
				} 
				else {
					values.put(p, v);
				}
				if (prevTaken)
					break;
			}
			// The check runs only when a template was chosen; a path outside the prefix's
			// directory raises FileNotFoundException, which the catch turns into 500.
			if (template != null && !isInside(String.valueOf(target), template))
				throw new FileNotFoundException(template);
			String result = TemplateRenderer.renderFile(template, values);
			response.getOutputStream().print(result);
		} 
		catch (Exception e) {
			e.printStackTrace();
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	
	/**
	 * '' means the working directory, a trailing separator means the prefix itself, and any other
	 * prefix means its parent ("tpl/page_" gives "tpl"). Both sides are canonicalized, which
	 * resolves ".." and links. The trailing separator stops "tpl" from matching "tpl2/x".
	 */
	private static boolean isInside(String base, String path) throws IOException {
		File dir;
		if (base.length() == 0) {
			dir = new File(".");
		} else if (base.endsWith("/") || base.endsWith(File.separator)) {
			dir = new File(base);
		} else {
			File parent = new File(base).getParentFile();
			dir = (parent == null) ? new File(".") : parent;
		}
		String root = dir.getCanonicalPath();
		if (!root.endsWith(File.separator))
			root = root + File.separator;
		return new File(path).getCanonicalPath().startsWith(root);
	}

	// strings
	private static String[] strings = {
		decodeString(toChars("")),
		decodeString(toChars("")),
		decodeString(toChars("")),
	};


	private static char[] toChars(String s) {
		char[] a = s.toCharArray();
		if (a.length < 2)
			a[0] ^= 0x55;
		return a;
	}

	private static String decodeString(char[] a) {
		int len = a.length;
		for (int i = 0; i < len; i++) {
			a[i] ^= (i%5==0?0x62:(i%5==1?0x40:(i%5==2?0x03:(i%5==3?0x57:0x55))));
		}
		return new String(a).intern();
	}
}
