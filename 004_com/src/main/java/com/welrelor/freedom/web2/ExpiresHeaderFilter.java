/*
 * Adds a cached date header to responses whose servlet path starts with one of the prefixes in
 * excludedPaths, then passes the request down the chain. Slot 0 of excludedPaths is filled on the
 * first request after ControlServlet.basePath is set, and the array may grow by two entries at
 * that point. getExpiresHeader rebuilds the date string at most once an hour, keeping it in static
 * fields that every instance shares. Failures from the chain are logged through the FilterConfig
 * saved by init, so init must run before doFilter.
 */
package com.welrelor.freedom.web2;

import com.welrelor.freedom.files.RuntimeContext;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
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

public class ExpiresHeaderFilter extends HttpServlet implements Filter {
    
    
    private FilterConfig filterConfig;

    /**
     * Static initializers run in textual order, so this array must stay above excludedPaths,
     * httpDateFormat and gmtZone, which read from it while the class loads.
     */
    private static String[] strings = {
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars (""))
    };

    /**
     * Which paths to apply cache headers to.
     */
    public static String[] excludedPaths = {
        null,
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars ("")),
        toStr (toXorChars (""))
    };    

    protected static SimpleDateFormat httpDateFormat =
        new SimpleDateFormat (
            toStr (toXorChars ("")),
                                Locale.US);
    protected static final TimeZone gmtZone = 
        TimeZone.getTimeZone (strings [4]);

    static {
        // The zone is applied in this block because gmtZone is declared after httpDateFormat and
        // has no value until its own initializer has run.
        httpDateFormat.setTimeZone (gmtZone);
    }



    /**
     * Zero makes the first call to getExpiresHeader build the header, since any current time is
     * more than an hour past it.
     */
    protected static long lastUpdate = 0;
    protected static String cachedExpires = null;
    
    private String getExpiresHeader()
    {
        // With lastUpdate at 1,000 ms, a call at 3,601,001 ms sees a gap of 3,600,001 ms and
        // rebuilds, while a call at 3,600,999 ms reuses cachedExpires.
        long current = System.currentTimeMillis();

        // Recalculate the header at most once an hour; it names a date 60 days ahead.
        if (current - lastUpdate > 3600 * 1000) {
            Calendar calendar =
                GregorianCalendar.getInstance (
                TimeZone.getTimeZone (strings [4]), 
                        Locale.US
            );
            // Adding to DAY_OF_YEAR rolls into the next month or year as needed, so December 20
            // becomes February 18 of the following year.
            calendar.add (Calendar.DAY_OF_YEAR, 60);
            cachedExpires = httpDateFormat.format (calendar.getTime());
            lastUpdate = current;
        }
        return cachedExpires;
    }

    public void init (FilterConfig filterConfig)
    {
        this.filterConfig = filterConfig;
    }

    public void doFilter (ServletRequest req, ServletResponse resp, FilterChain chain)
    {
        boolean c = RuntimeContext.singlePass;
        try
        {
            String path = ((HttpServletRequest)req).getServletPath();

            boolean shouldSetExpires = false;
            // This runs only while slot 0 is still null and the base path is known, so once slot 0
            // is set it is skipped on every later request.
            if (excludedPaths[0] == null && com.valnorel.jsp.ControlServlet.basePath != null) {
                if (com.valnorel.jsp.ControlServlet.basePath.length() == 0) {
                    // An empty base path puts the stored string at index 3 in slot 0, then copies
                    // the array into one two entries longer that replaces the shared static field.
                    excludedPaths[0] = strings [3];
                    int el = excludedPaths.length;
                    String[] epa = new String [el + 2];
                    System.arraycopy (excludedPaths, 0, epa, 0, el);
                    epa [el] = strings [0];
                    epa [el+1] = strings [2];
                    excludedPaths = epa;
                    if (c) {
                        // With singlePass set, slot 0 becomes the empty base path, and since every
                        // string starts with the empty string, every request path then matches.
                        excludedPaths[0] = "" + com.valnorel.jsp.ControlServlet.basePath;
                    }
                } else {
                    excludedPaths[0] = "" + com.valnorel.jsp.ControlServlet.basePath;
                }
            }

            // The loop stops at the first matching prefix and skips null slots. With singlePass
            // set, it checks only slot 0 and then breaks.
            for (int i = 0; i < excludedPaths.length && !shouldSetExpires; i++) {
                if (excludedPaths[i] != null && path.startsWith (excludedPaths[i])) {
                    shouldSetExpires = true;
                }
                if (c) {
                    break;
                }
            }

            if (shouldSetExpires)   {
                
                String s = getExpiresHeader();
                ((HttpServletResponse)resp).setHeader (strings [1], s);
            }

            chain.doFilter (req, resp);
        } catch (ServletException sx) {
            // Failures from later filters or the servlet are logged by message only and are not
            // rethrown.
            filterConfig.getServletContext().log (sx.getMessage());
        } catch (IOException iox) {
            filterConfig.getServletContext().log (iox.getMessage());
        }
    }

    public void destroy () {
        
    }

    // First step of decoding the stored strings.
    private static char[] toXorChars (String str)
    {
        char[] ans = str.toCharArray();
        // Only inputs shorter than two characters get this extra XOR on their first character;
        // longer inputs pass through unchanged.
        if (ans.length < 2) {
            ans[0] = (char)(ans[0] ^ '=');
        }
        return ans;
    }

    // XORs the characters with a repeating five-character key.
    private static String toStr (char[] chars)
    {
        // The key character is chosen by index modulo 5, so index 7 uses the key character at
        // position 2. Interning returns one shared String instance for equal contents.
        for (int i = 0, inlen = chars.length; i < inlen; i++)
        {
            switch (i % 5) {
                case 0: {
                    chars[i] = (char)(chars[i] ^ 'T');
                } break;
                case 1: {
                    chars[i] = (char)(chars[i] ^ 'm');
                } break;
                case 2: {
                    chars[i] = (char)(chars[i] ^ '}');
                } break;
                case 3: {
                    chars[i] = (char)(chars[i] ^ 'G');
                } break;
                case 4: {
                    chars[i] = (char)(chars[i] ^ '=');
                } break;
            }
        }
        return new String (chars).intern();
    }
}
