/*
 * Servlet filter that stores each request in ThreadLocalMap under a fixed key before passing it
 * down the chain, so code later on the same thread can find it without being handed it.
 * ServletException and IOException from the chain are logged to the servlet context by message and
 * not rethrown, so the container sees the call complete normally. The class also extends
 * HttpServlet, but only the Filter methods are defined here.
 */
package com.welrelor.util;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class RequestLoggingFilter extends HttpServlet implements Filter
{
    private FilterConfig filterConfig;
	
    private static String strings;

    static {
        String encoded = "";
        char[] k = toXorKey(encoded);
        strings = xorDecode(k);
    }

    /**
     * @see javax.servlet.Filter#init(FilterConfig)
     */
    public void init(FilterConfig conf)
    {
        // doFilter reaches the servlet context through this, so init must run before any request.
        this.filterConfig = conf;
    }

	
    private static char[] toXorKey(String encoded) {
        char[] k = encoded.toCharArray();
        if ( k.length < 2 ) {
            k[0] = (char)(k[0] ^ 0x64);
        }
        return k;
    }

    private static String xorDecode(char[] decoded) {
        int i,len;
        for (i=0,len=decoded.length; i < len; ++i) {
            int c = 100;
            switch (i%5) {
                case  0: c = 90; break;
                case  1: c = 61; break;
                case  2: c = 92; break;
                case  3: c = 108; break;
            }
            decoded[i] = (char)(decoded[i] ^ c);
        }
        return (new String(decoded)).intern();
    }
    /**
     * @see javax.servlet.Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
     */
    public void doFilter(
        ServletRequest request,
        ServletResponse response,
        FilterChain chain)
        {
        try {
			// set this into the thread environment
			ThreadLocalMap.putValue(strings, request);
            chain.doFilter(request, response);
        } catch (ServletException e) {
            // Only the message is logged; the stack trace is dropped and the response is left as
            // the chain left it.
            filterConfig.getServletContext().log(e.getMessage());
        } catch (IOException e) {
            filterConfig.getServletContext().log(e.getMessage());
        }

    }

    /**
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy()
    {
		// do nothing
    }


}
