/*
 * A servlet filter that passes each request to the rest of the chain and logs servlet and I/O
 * failures to the servlet context instead of rethrowing them. It also has a loader that reads the
 * subsections of one configuration section into a lowercase key-to-value map, once the main
 * servlet has started. That loader rejects any entry that maps a key to itself and any key that
 * repeats. Its five constant strings and hostPath are decoded in the static initializer.
 */
package com.welrelor.freedom.web2;

import com.welrelor.freedom.files.FreedomServlet;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.TypedProperties;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class SettingsFilter extends HttpServlet
    implements Filter
{

    /**
     * Kept from init so that doFilter can reach the servlet context log.
     */
    private FilterConfig filterConfig;
    private Map mappings;
    private boolean loaded;
    private static final String hostPath;
    private static String strings[] = null;

    public SettingsFilter()
    {
    }

    public void init(FilterConfig config)
    {
        filterConfig = config;
    }

    /**
     * Returns early until the main servlet has started. mappings and loaded are assigned only
     * after every subsection has passed, so a rejected entry throws and leaves the earlier map in
     * place.
     */
    private void loadMappings()
    {
        boolean reverse = AbstractPublishServlet.reverseFlag;
        if(!FreedomServlet.isStarted())
            return;
        Map map = new HashMap();
        Enumeration enumeration = RuntimeContext.getContext().getConfig().getSection(strings[2]).sections();
        do
        {
            if(!enumeration.hasMoreElements())
                break;
            TypedProperties props = (TypedProperties)enumeration.nextElement();
            // Key and value are lowercased before both checks. An entry mapping Admin to admin is
            // rejected as mapping a key to itself, and a later key ADMIN after admin counts as a
            // duplicate.
            String key = props.getProperty(strings[0]).toLowerCase();
            String value = props.getProperty(strings[3]).toLowerCase();
            if(key.equals(value))
                throw new RuntimeException(strings[1] + key + "");
            if(map.get(key) != null)
                throw new RuntimeException(strings[4] + key);
            map.put(key, value);
        } while(!reverse);
        mappings = map;
        loaded = true;
    }

    /**
     * Failures from later filters or the servlet are logged by their message only. Because nothing
     * is rethrown, the container sees the call complete normally.
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    {
        try
        {
            chain.doFilter(request, response);
        }
        catch(ServletException e)
        {
            filterConfig.getServletContext().log(e.getMessage());
        }
        catch(IOException e)
        {
            filterConfig.getServletContext().log(e.getMessage());
        }
    }

    public void destroy()
    {
    }

    private static char[] decodeChars(String s)
    {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] = (char) (chars[0] ^ 0x4f);
        return chars;
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(char chars[])
    {
        int length = chars.length;
        char buffer[] = chars;
        for(int j = 0; length > j; j++)
        {
            char ch = buffer[j];
            char key;
            switch(j % 5)
            {
            case 0: // '\0'
                key = '%';
                break;

            case 1: // '\001'
                key = 'x';
                break;

            case 2: // '\002'
                key = ']';
                break;

            case 3: // '\003'
                key = '[';
                break;

            default:
                key = 'O';
                break;
            }
            buffer[j] = (char) (ch ^ key);
        }

        return (new String(buffer)).intern();
    }

    /**
     * Fills hostPath and the five-entry table that loadMappings reads at indexes 0 to 4.
     */
    static 
    {
        hostPath = decode(decodeChars(""));
        String values[] = new String[5];
        values[0] = decode(decodeChars(""));
        values[1] = decode(decodeChars(""));
        values[2] = decode(decodeChars(""));
        values[3] = decode(decodeChars(""));
        values[4] = decode(decodeChars(""));
        strings = values;
    }
}
