/*
 * Writes script include tags for a given uri into the page, at most once per uri per request. A
 * request-scoped Set records the uris already written, and the first include of a request also
 * writes two fixed scripts ahead of its own. Each tag is assembled from fixed fragments, the
 * JavaScriptIncludeTag.prefix value and an optional context-path prefix from ContextBaseTag;
 * doEndTag then clears the uri field.
 */
package com.welrelor.util.jsp.tags;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class DWRIncludeTag
        extends TagSupport {
    String uri;
    private final static String INCLUDED_SCRIPTS_ATTRIBUTE = decode(toChars(""));

    private static String[] strings = new String[] {
    		decode(toChars("")),/*strings[0]*/
    		decode(toChars("")),/*strings[1]*/
    		decode(toChars("")),/*strings[2]*/
    		decode(toChars("")),/*strings[3]*/
    		decode(toChars("")),/*strings[4]*/
    		decode(toChars("")),/*strings[5]*/
    		decode(toChars("")),/*strings[6]*/
    		decode(toChars(""))/*strings[7]*/
    };

    protected void reset() {
        uri = null;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int doEndTag()
            throws JspException {
        reset();
        return super.doEndTag();
    }

    public int doStartTag()
            throws JspException {
        try {
            // The Set lives in request scope, so it spans every page and include served by the
            // same request; when it is absent, this is the first include of the request.
            Set ids = (Set) pageContext.getAttribute(INCLUDED_SCRIPTS_ATTRIBUTE, PageContext.REQUEST_SCOPE);
            boolean isFirst = ids == null;
            if (ids == null) {
                ids = new HashSet(5);
                pageContext.setAttribute(INCLUDED_SCRIPTS_ATTRIBUTE, ids, PageContext.REQUEST_SCOPE);
            }

            if (!ids.contains(uri)) {
                String requestedUri = uri;
                String prefix = JavaScriptIncludeTag.prefix;
                String cxt_base = null;
                // The context path is prepended only when BpathGetter resolves this fixed path to
                // a non-null value; the lookup is asked not to throw when the path is missing.
                if (BpathGetter.get(pageContext, strings[1], false) != null)
                    cxt_base = ContextBaseTag.getContextBase(pageContext);
                if (isFirst) {
                    // scripts written once per request, before the first include
                    String firstScriptPath = strings[3];
                    String secondScriptPath = strings[7];
                    if (cxt_base != null) {
                        // With a context path of "/app", a script path "lib.js" becomes
                        // "/app/lib.js".
                        firstScriptPath = new StringBuffer().append(cxt_base).append('/').append(firstScriptPath).toString();
                        secondScriptPath = new StringBuffer().append(cxt_base).append('/').append(secondScriptPath).toString();
                    }
                    pageContext.getOut().print(new StringBuffer().append(strings[6]).append(firstScriptPath).append(strings[4]).append(prefix).append(strings[5]).toString());
                    pageContext.getOut().print(new StringBuffer().append(strings[6]).append(secondScriptPath).append(strings[4]).append(prefix).append(strings[5]).toString());
                }
                // uri is overwritten with the prefixed path, so the original value kept in
                // requestedUri is what the Set records; a later tag with the same uri attribute
                // then matches it and writes nothing.
                uri = new StringBuffer().append(strings[0]).append(uri).toString();
                if (cxt_base != null)
                    uri = new StringBuffer().append(cxt_base).append('/').append(uri).toString();
                pageContext.getOut().print(new StringBuffer().append(strings[6]).append(uri).append(strings[4]).append(prefix).append(strings[5]).toString());
                ids.add(requestedUri);
            }
            return SKIP_BODY;
        }
        catch (Throwable e) {
            e.printStackTrace();
            throw new JspException(new StringBuffer().append(strings[2]).append(e).toString());
        }
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] = (char) (chars[0] ^ 17);
        return chars;
    }

    private static String decode(char[] chars) {
        int l = chars.length;
        for (int i = 0; l > i; i++) {
            char c = chars[i];
            int xor;
            switch (i % 5) {
            case 0:
                xor = 121;
                break;
            case 1:
                xor = 113;
                break;
            case 2:
                xor = 20;
                break;
            case 3:
                xor = 12;
                break;
            default:
                xor = 17;
                break;
            }
            chars[i] = (char) (c ^ xor);
        }
        return new String(chars).intern();
    }

}
