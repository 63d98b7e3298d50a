/*
 * When FreedomServlet reports a status message, the filter HTML-encodes and wraps that message,
 * stores it as a request attribute and forwards the request to a fixed page. Otherwise the request
 * goes on down the filter chain. The config saved by init is used only to log failures to the
 * servlet context. The attribute name and the page path are held in encodedStrings, which
 * decodeString builds once when the class loads.
 */
package com.welrelor.freedom.web2;

import com.welrelor.freedom.files.FreedomServlet;
import com.welrelor.util.RequestUtil;
import com.welrelor.util.TextUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards requests to a message page while the server reports a status message.
 */
public class ForwardFilter extends HttpServlet implements Filter
{
	private FilterConfig filterConfig;

	@Override
	public void init(FilterConfig pFilterConfig)
	{
		filterConfig = pFilterConfig;
	}

	private static String[] encodedStrings = { decodeString(xorChars((""))), decodeString(xorChars(("")))};

	/**
	 * If the server has a status message, forward the request to the message page, otherwise pass it down the chain.
	 */
	public void doFilter ( ServletRequest pRequest, ServletResponse pResponse, FilterChain pFilterChain )
	{
		try
		{
			// A null status is the normal case, and the request goes straight to the chain.
			String message = FreedomServlet.getStatus ();
			if ( null != message )
			{
				String page = TextUtils.wrapTags(TextUtils.encodeHtml(message));
				// These casts assume an HTTP request and response. Any other type throws
				// ClassCastException, which neither catch block handles.
				RequestUtil.setResponseHeaders((HttpServletRequest) pRequest, (HttpServletResponse) pResponse, false);

				pRequest.setAttribute(encodedStrings[0], page);

				RequestDispatcher dispatcher = ((HttpServletRequest) pRequest).getRequestDispatcher(encodedStrings[1]);

				dispatcher.forward(pRequest, pResponse);

				// Without reverseFlag, the request ends at the message page. With reverseFlag set,
				// the same request and response also continue down the chain.
				if ( ! AbstractPublishServlet.reverseFlag )
					return;
			}

			pFilterChain.doFilter(pRequest, pResponse);
		}
		catch (ServletException e)
		{
			// Failures are only logged and not rethrown, so no checked exception leaves doFilter.
			filterConfig.getServletContext().log(e.getMessage());
		}
		catch (IOException e)
		{
			filterConfig.getServletContext().log(e.getMessage());
		}
	}

		@Override
	public void destroy()
	{
	}

	
	private static char[] xorChars(String s){char[] a=s.toCharArray();if (a.length<2)a[0]^=(char)20;return a;}
	/**
	 * Each character is XORed with a key picked by its index mod 5: 68, 68, 52, 114, 20. For
	 * example, index 7 uses 52. The result is interned.
	 */
	private static String decodeString(char[] chars) { int keyIndex = 0, numOfChars = chars.length;
		char[] in = chars, out = new char[chars.length];
		for (keyIndex = 0; keyIndex < numOfChars; keyIndex++)
			out[keyIndex] = (char) (in[keyIndex] ^ (0xff & (0 == keyIndex % 5 ? 68
				: 1 == keyIndex % 5 ? 68 : 2 == keyIndex % 5 ? 52
				: 3 == keyIndex % 5 ? 114 : 20)));
		String s = new String(out);
		return s.intern();
	}
}
