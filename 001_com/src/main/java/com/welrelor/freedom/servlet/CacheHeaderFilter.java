/*
 * Servlet filter that adds an Expires header to responses whose servlet path starts with one of a
 * fixed list of static-resource prefixes, then passes the request on down the chain. The header
 * value is shared by all instances through static fields. getExpiresHeader rebuilds it, under a
 * lock on the shared formatter, only when it is more than a minute old. Servlet or I/O failures
 * from the chain are logged to the servlet context and rethrown unchanged, so init must have run
 * to supply that context.
 */
package com.welrelor.freedom.servlet;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CacheHeaderFilter extends HttpServlet implements Filter {
    protected static String expiresHeaderValue;
    /**
     * Millisecond timestamp of the last rebuild; its initial zero forces a rebuild on the first
     * call.
     */
    protected static long lastExpiresUpdate;
    /**
     * Matched with startsWith, so "/ti" also matches any path beginning with those letters, such
     * as "/tiles".
     */
    private static String[] cachedPrefixes =
    {"/applets",
     "/help",
     "/icons",
     "/images",
     "/javascript",
     "/sounds",
     "/ti"};

    protected static final TimeZone gmtZone;
    /**
     * the http date formatter
     */
    protected static SimpleDateFormat httpDateFormat =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
    private FilterConfig filterConfig;

    static {
        gmtZone = TimeZone.getTimeZone("GMT");
        httpDateFormat.setTimeZone(gmtZone);
        lastExpiresUpdate = 0;
        expiresHeaderValue = null;
    }

    public void init(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }

    /**
     * Sets an Expires header on responses for the static resource paths.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            String servletPath = ((HttpServletRequest) request).getServletPath();
            // There is no break, so a path matching several prefixes just sets the same header
            // again.
            for (int i = 0; i < cachedPrefixes.length; i++) {
                if (servletPath.startsWith(cachedPrefixes[i])) {
                    String value = getExpiresHeader();
                    ((HttpServletResponse) response).setHeader("Expires", value);
                }
            }
            chain.doFilter(request, response);
        } catch (ServletException sx) {
            filterConfig.getServletContext().log(sx.getMessage());
            throw sx;
        } catch (IOException iox) {
            filterConfig.getServletContext().log(iox.getMessage());
            throw iox;
        }
    }

    /**
     * Does nothing.
     */
    public void destroy() {
    }

    /**
     * Returns an HTTP date one week ahead, recomputed at most once a minute.
     */
    protected String getExpiresHeader() {
        long now = System.currentTimeMillis();

        // SimpleDateFormat is not thread-safe, and the lock also keeps the two static cache fields
        // consistent between concurrent requests.
        synchronized (httpDateFormat) {
            // Example: with lastExpiresUpdate at 0 the first call rebuilds; a call 30 seconds
            // after a rebuild returns the cached string, and one 61 seconds after rebuilds it.
            if (now - lastExpiresUpdate > 60000) {
                Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
                instance.add(Calendar.DAY_OF_YEAR, 7);
                expiresHeaderValue = httpDateFormat.format(instance.getTime());
                lastExpiresUpdate = now;
            }

            return expiresHeaderValue;
        }
    }

}
