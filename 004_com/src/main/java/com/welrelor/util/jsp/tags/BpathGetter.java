package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.PropertyAccessor;
import com.welrelor.util.WrappedThrowable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * Resolves bpath expressions against JSP page context attributes
 */
public class BpathGetter
{
    private final static String ATTRIBUTE_CONTEXTS = decode(toChars(""));

    /** Returns bpath replacement or String passed if no replacement applicable
       Throws runtime exception if not a single String replacement
    */ 
    public static String replaceBpathString(PageContext pageContext, String path)
    {
        Object o = replaceBpath(pageContext, path);
        if (o instanceof List)
            o = ((List)o).get(0);
        if (!(o instanceof String))
            throw new RuntimeException(strings[5] + path + strings[4] + o);
        return (String)o;
    }

    private static ArrayList getContexts(PageContext pageContext)
    {
        ArrayList al = (ArrayList)pageContext.getAttribute(ATTRIBUTE_CONTEXTS, PageContext.REQUEST_SCOPE);
        if (al == null)
        {
            al = new ArrayList();
            pageContext.setAttribute(ATTRIBUTE_CONTEXTS, al, PageContext.REQUEST_SCOPE);
        }
        return al;
    }

    /** Push a new page context to use when resolving the first part of a path
        @param pageContext Context to push
    */
    public static void pushContext(PageContext pageContext)
    {
        getContexts(pageContext).add(0, pageContext);
    }

    /** Pop the most recently pushed context off the attribute context list. Call in a finally block matched to a previous pushContext call
        @param pageContext Context
    */
    public static void popContext(PageContext pageContext)
    {
        getContexts(pageContext).remove(0);
    }

    public static Object replaceBpath(PageContext pageContext, Object oPath)
    {
        Object o = replaceBpath(pageContext, oPath, null);
        if (o == null)
            throw new RuntimeException(strings[11] + oPath);
        return o;
    }

    /** Returns bpath replacement or thing passed if no replacement applicable
    */ 
    public static Object replaceBpath(PageContext pageContext, Object oPath, Object defaultResult)
    {
        if (oPath instanceof String)
        {
            String path = (String)oPath;
            try
            {
                if (path.startsWith(strings[1]))
                    oPath = get(pageContext, path.substring(6), defaultResult);
            }
            catch (Throwable e)
            {
                AbstractLogger.getInstance().logMessageException(0, strings[0] + path, e);
                throw new WrappedThrowable(e);
            }
        }
        return oPath;
    }

    /** Return a value from bpath, or the default, or exception if both are missing
        @param pageContext Context
        @param path Bpath address
        @param defaultResult Default to return if we don't get a result
        @return Result
    */
    public static Object get(PageContext pageContext, String path, Object defaultResult) throws Exception
    {
        Object o = get(pageContext, path, false);
        if (o == null)
            o = defaultResult;
        if (o == null)
            throw new Exception(strings[3] + path);
        return o;
    }

    /** Return a value from bpath, or exception if this fails
        @param pageContext Context
        @param path Bpath address
        @return result or exception if fails
    */
    public static Object get(PageContext pageContext, String path) throws Exception
    {
        return get(pageContext, path, true);
    }

    /** Clear the attribute cache from the current request
     * 
     * @param pageContext Context
     */
    public static void clearCache(PageContext pageContext)
    {
        Map map = (Map)pageContext.getAttribute(strings[2], PageContext.REQUEST_SCOPE);
        if ( map != null )
        {
            map.clear();
        }
    }

    public static Object get(PageContext pageContext, String path, boolean throwExceptionOnNotFound)
    {
        boolean highlight = flag;

        if (path.startsWith(strings[10]))
            return path.substring(6);

        if (path.startsWith(strings[8]))
        {
            String param = path.substring(9);
            return pageContext.getRequest().getParameter(param);
        }
        if (path.startsWith(strings[7]))
        {
            // default value runs up to ')', the parameter name follows after it
            int i = path.indexOf(')');
            if (i == -1)
                throw new RuntimeException(strings[6]  + path);
            String param = path.substring(i + 2);
            Object r = pageContext.getRequest().getParameter(param);
            if (r == null)
                r = path.substring(9, i);
            return r;
        }
        Map attributeCache = (Map)pageContext.getAttribute(strings[2], PageContext.REQUEST_SCOPE);
        
        if (attributeCache != null) // cached result
        {
           Object cachedResult = attributeCache.get(path);
           if (cachedResult != null)
               return cachedResult;
        }

        int dotIndex = path.indexOf('.');
        String startOfPath = dotIndex == -1 ? path : path.substring(0, dotIndex);
        Object startObject = pageContext.getAttribute(startOfPath, PageContext.PAGE_SCOPE);
        
        if ( startObject == null )
        {
           ArrayList contexts = (ArrayList)pageContext.getAttribute(ATTRIBUTE_CONTEXTS, PageContext.REQUEST_SCOPE);
           if (contexts != null)
           {
               int l = contexts.size();
               for (int i=0; i<l && startObject == null; i++)
               {
                   startObject = ((PageContext)contexts.get(i)).getAttribute(startOfPath);
                   if (highlight) break;
               }
           }
        }
        if (startObject == null)
            startObject = pageContext.findAttribute(startOfPath);
        if (startObject == null && throwExceptionOnNotFound)
           throw new RuntimeException(strings[9] + startOfPath);
        
        Object decodedResult;
        
        if (dotIndex == -1 || startObject == null)
            decodedResult = startObject;
        else
            decodedResult = PropertyAccessor.getProperty(startObject, path.substring(dotIndex + 1),  throwExceptionOnNotFound);
        if (decodedResult != null) // cache result
        {
            if (attributeCache == null) // create cache map
            {
                attributeCache = new HashMap(256);
                pageContext.setAttribute(strings[2], attributeCache, PageContext.REQUEST_SCOPE);     
            }
            attributeCache.put(path, decodedResult);
        }
        return decodedResult;
    }

    public static boolean flag;

    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] = (char)(chars[0]^12);
        return chars;
    }

    private static String[] strings = new String[]
        {
        decode(toChars("")),/*strings[0]*/
        decode(toChars("")),/*strings[1]*/
        decode(toChars("")),/*strings[2]*/
        decode(toChars("")),/*strings[3]*/
        decode(toChars("")),/*strings[4]*/
        decode(toChars("")),/*strings[5]*/
        decode(toChars("")),/*strings[6]*/
        decode(toChars("")),/*strings[7]*/
        decode(toChars("")),/*strings[8]*/
        decode(toChars("")),/*strings[9]*/
        decode(toChars("")),/*strings[10]*/
        decode(toChars(""))/*strings[11]*/
        };
        
    private static String decode(char[] chars)
    {
        int l = chars.length;
        for (int i=0; l>i; i++)
        {
            char c = chars[i];
            int xor;
            switch (i%5)
            {
            case 0: xor =5;break;
            case 1: xor =124;break;
            case 2: xor =26;break;
            case 3: xor =109;break;
            default:
                xor=12;break;
            }
            chars[i] = (char)(c^xor);
        }
        return new String(chars).intern();
    }
        
}
