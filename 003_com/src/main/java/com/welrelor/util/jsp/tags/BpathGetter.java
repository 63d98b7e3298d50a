/*
 * Resolves bpath expressions used by JSP tags into objects. An expression can be a literal, a
 * request parameter, a parameter with a fallback, or a dotted path. In a dotted path the first
 * segment names an attribute, and PropertyResolver resolves the rest. Attribute lookups are cached
 * per request in a request-scope map. Tags can push and pop page contexts on a request-scope
 * stack, so attributes in the page scope of pushed contexts are searched too. replaceBpath is the
 * entry for tag attribute values: prefixed strings are resolved, and anything else passes through
 * unchanged.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.PropertyResolver;
import com.welrelor.util.WrappedException2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.PageContext;

public class BpathGetter
{
    /**
     * Request-scope key for the context stack, where index 0 holds the most recently pushed
     * context.
     */
    private static final String ATTRIBUTE_CONTEXTS = xorDecode(toXorChars(""));
    public static boolean skipLoop=!true;
    private static String[]messages={xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(
                    toXorChars("")),xorDecode(
                    toXorChars("")),xorDecode(
                    toXorChars("")),xorDecode(
                    toXorChars("")),
                    xorDecode(toXorChars("")),xorDecode(
                    toXorChars("")),xorDecode(
                    toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars(""))};
    
   
    /**
     * A List result yields its first element, so an empty list throws IndexOutOfBoundsException.
     * Any result that is not a String throws a RuntimeException naming the template and the
     * result.
     */
    public static String replaceBpathString (PageContext pageContext, String template)
    {
        Object result=replaceBpath(pageContext,template);
        if (result instanceof List)
        {
            result=((List)result).get(0);
        }
        if (!(result instanceof String))
        {
            throw new RuntimeException (messages[4]+template+messages[3]+result);
        }
        return (String)result;
    }
    
    private static ArrayList getContexts (PageContext pageContext)
    {
        // The list is created on first use in a request, so push, pop and get all share one stack
        // per request.
        ArrayList contexts=(ArrayList)pageContext.getAttribute(ATTRIBUTE_CONTEXTS,PageContext.REQUEST_SCOPE);
        if (contexts==null)
        {
            contexts=new ArrayList();
            pageContext.setAttribute(ATTRIBUTE_CONTEXTS,contexts,PageContext.REQUEST_SCOPE);
        }
        return contexts;
    }
    
    public static void pushContext (PageContext pageContext)
    {
        // Inserting at index 0 makes get search the newest context first. Each push needs a
        // matching popContext, and a pop on an empty stack throws IndexOutOfBoundsException.
        getContexts(pageContext).add(0,pageContext);
    }
    
    public static void popContext (PageContext pageContext)
    {
        getContexts(pageContext).remove(0);
    }
    
    public static Object replaceBpath (PageContext pageContext, Object parameter)
    {
        // A null result here means the parameter itself was null, because an unresolvable prefixed
        // string already fails inside get.
        Object result=replaceBpath(pageContext,parameter,null);
        
        if (result == null) throw new RuntimeException(messages[0]+parameter);
        
        return result;
    }
    
    public static Object replaceBpath (PageContext pageContext, Object parameter, Object defaultValue)
    {
        if (parameter instanceof String)
        {
            String param=(String)parameter;
            try 
            {
                // Only strings with this prefix are resolved, and the expression starts after the
                // first six characters.
                if (param.startsWith(messages[11]))
                {
                    parameter = get(pageContext,param.substring(6),defaultValue);
                }
            }
            catch (Throwable t)
            {
                // Every failure, including checked exceptions from get, is logged and rethrown
                // unchecked as WrappedException2.
                AbstractLogger.getInstance().logErrorMessageAt(0,messages[10]+param,t);
                throw new WrappedException2(t);
            }
        }
        return parameter;
    }
    
    public static Object get (PageContext pageContext, String expression, Object defaultValue) throws Exception
    {
        // Lookup runs with throwEx false, so a missing value falls back to defaultValue. If that
        // is also null, a checked Exception is thrown.
        Object o = get (pageContext,expression,false);
        if (o == null)
            o=defaultValue;
        if (o == null)
            throw new Exception(messages[2] + expression);
        return o;
    }
    
    public static Object get (PageContext pageContext, String expression) throws Exception
    {
        // Strict lookup: a missing top-level attribute throws a RuntimeException, and property
        // resolution is also asked to throw.
        Object o = get (pageContext,expression,true);
        return o;
    }
    
    public static void clearCache (PageContext pageContext)
    {
        final Map cache = (Map) pageContext.getAttribute(messages[1], PageContext.REQUEST_SCOPE);
        // Only empties the map, which stays attached to the request, so later calls see attribute
        // changes.
        if (cache != null)
            cache.clear();
    }
    
    public static Object get (PageContext pageContext, String expression, boolean throwEx)
    {
        boolean skp=skipLoop;

        if (expression.startsWith(messages[5]))
        {
            // Literal form: the text after six characters is returned as is, with no cache
            // involved.
            return expression.substring(6);
        }

        if (expression.startsWith(messages[9]))
        {
            // Parameter form: the parameter name starts at index 9, and the value, which may be
            // null, is returned uncached.
            String param =expression.substring(9);
            return pageContext.getRequest().getParameter(param);
        }

        if (expression.startsWith(messages[8]))
        {
            // The default sits between index 9 and the first ')', and the parameter name starts
            // two characters after it. For example, with a nine-character prefix,
            // "xxxxxxxxxabc)?id" reads parameter id and falls back to abc.
            int pindex = expression.indexOf(')');
            if (pindex == -1)
            {
                throw new RuntimeException(messages[6]+expression);
            }
            String paramRequest = expression.substring(pindex+2);
            String paramValue = pageContext.getRequest().getParameter(paramRequest);
            if (paramValue==null)
            {
                paramValue=expression.substring(9,pindex);
            }
            return paramValue;
        }

        // Only plain and dotted attribute lookups reach the cache, keyed by the full expression; a
        // stored value is returned only if non-null.
        final Map cache = (Map) pageContext.getAttribute(messages[1], PageContext.REQUEST_SCOPE);
        if (cache != null)
        {
            Object o = cache.get(expression);
            if (o != null)
            return o;
        }
        
        // For example, "order.customer.name" gives the top-level name "order" and the property
        // path "customer.name". Without a dot, the whole expression is the attribute name.
        final int delimPos = expression.indexOf('.');
        final String topLevelBpath = (delimPos == -1) ? expression : expression.substring(0,delimPos);
        
        // Look in page scope first, then in the stacked page contexts, then in all scopes
        Object parent1=pageContext.getAttribute(topLevelBpath,PageContext.PAGE_SCOPE);
        if (parent1==null)
        {
            ArrayList contexts = (ArrayList)pageContext.getAttribute(ATTRIBUTE_CONTEXTS,PageContext.REQUEST_SCOPE);
            if (contexts!=null)
            {
                int tot=contexts.size();
                // Stops at the first context whose page scope holds the name, searching newest
                // first.
                for (int i=0;i<tot&&parent1==null;i++)
                {
                    PageContext pc = (PageContext) contexts.get(i);
                    parent1 = pc.getAttribute(topLevelBpath);
                    if (skp)
                    {
                        break;
                    }
                }
            }
        }
        if (parent1==null)
        {
            // findAttribute searches page, request, session and application scope in that order.
            parent1 = pageContext.findAttribute(topLevelBpath);
        }
        // With throwEx false, a missing attribute is not an error, and null is returned uncached.
        if ((parent1 == null) && throwEx)
        {
            throw new RuntimeException(messages[7]+topLevelBpath);
        }
        else             
        if (delimPos != -1 && parent1!=null)
        {
            parent1 = PropertyResolver.getProperty(parent1, expression.substring(delimPos+1),throwEx);
        }
        if (parent1!=null)
        {
            // Only non-null results are cached, so a failed lookup is retried on each call. The
            // map is created with its first entry.
            if (cache==null)
            {
                HashMap cacheRepl=new HashMap(256);
                pageContext.setAttribute(messages[1], cacheRepl,PageContext.REQUEST_SCOPE);
                cacheRepl.put(expression,parent1);
            }
            else
            {
                cache.put(expression,parent1);
            }
        }
        return parent1;
    }

    private static char [] toXorChars(String s)
    {
        char[] cs = s.toCharArray();
        // For a one-character input, the char is first XORed with an extra key.
        if (cs.length < 2) cs[0]^=125;
        return cs;
    }

    private static String xorDecode(char [] cs)
    {
        char i = (char) cs.length;
        for(char a = 0; i > a; a++) {
            int b = a % 5;
            // XORs each char in place with one of five keys chosen by index mod 5, then interns
            // the string.
            cs[a] = (char) (cs[a] ^ (b==0?79:b==1?41:b==2?91:b==3?100:125));
        }
        return new String(cs).intern();
    }
}
