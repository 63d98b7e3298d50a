/*
 * Writes a script include for a URI into the page at most once per request. The URI comes from
 * setUri, or from ThemeResTag.getThemeRes when themeres is given. doStartTag may prepend the
 * static prefix and the context base, then records the URI in a request-scoped set, so repeat tags
 * for the same URI print nothing.
 */
package com.welrelor.util.jsp.tags;

import com.valnorel.jsp.tags.ThemeResTag;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class JavaScriptIncludeTag extends TagSupport
{
    // XOR keys used by decode(), cycled by character position
    private static final int flags[] = {
        34, 93, 38, 65, 61
    };

    private static final String INCLUDED_SCRIPTS_ATTRIBUTE = decode(encodeChars(""));
    String uri;
    String themeRes;
    /**
     * This field is static and public, so one value is shared by every instance and every request.
     */
    public static String prefix = "";

    public JavaScriptIncludeTag()
    {
    }

    protected void reset()
    {
        uri = null;
        themeRes = null;
    }

    public void setUri(String s)
    {
        uri = s;
    }

    public void setThemeres(String s)
    {
        themeRes = s;
    }

    @Override
    public int doEndTag()
        throws JspException
    {
        reset();
        return super.doEndTag();
    }

    public int doStartTag()
        throws JspException
    {
        try
        {
            l1:
            {
                if(themeRes != null)
                {
                    uri = ThemeResTag.getThemeRes(pageContext, themeRes);
                    // With skipLoop false, a theme-resolved URI skips the prefix, and only a plain
                    // uri gets prefix prepended.
                    if(!BpathGetter.skipLoop)
                        break l1;
                }
                uri = prefix + uri;
            }
            // scripts already written during this request (scope 2)
            Set set = (Set)pageContext.getAttribute(INCLUDED_SCRIPTS_ATTRIBUTE, 2);
            // The first include in a request creates the set; later tags in the same request find
            // it through the request attribute.
            if(set == null)
            {
                set = new HashSet(5);
                pageContext.setAttribute(INCLUDED_SCRIPTS_ATTRIBUTE, set, 2);
            }
            if(!set.contains(uri))
            {
                // When this lookup yields a non-null value, the URI is made relative to the
                // context base: base "/app" and "js/a.js" give "/app/js/a.js".
                if(BpathGetter.get(pageContext, strings[2], false) != null)
                    uri = ContextBaseTag.getContextBase(pageContext) + '/' + uri;
                pageContext.getOut().print(strings[1] + uri + strings[3]);
                set.add(uri);
            }
            // Returns SKIP_BODY, so any tag body is ignored.
            return 0;
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
            throw new JspException(strings[0] + throwable);
        }
    }

    private static char[] encodeChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
            ac[0] ^= '=';
        return ac;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(char ac[])
    {
        int j = ac.length;
        for(int l = 0; l < j;)
        {
            int i = j;
            ac[l] ^= flags[l % flags.length];
            l++;
            j = i;
        }

        return String.valueOf(ac).intern();
    }

    private static String strings[];

    static 
    {
        strings = (new String[] {
            decode(encodeChars("")), decode(encodeChars("")), decode(encodeChars("")), decode(encodeChars(""))
        });
    }
}
