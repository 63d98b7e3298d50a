/*
 * Writes include lines for DWR scripts into the page and keeps a request-scoped set of URIs, so
 * every instance of this tag in one request shares the same record. The first tag to run in a
 * request finds no set and creates it. That same tag also writes the two base entries from
 * strings[5] and strings[4] before its own entry. Each output line is built from fixed pieces of
 * strings placed around the path and JavaScriptIncludeTag.prefix, and the tag never evaluates its
 * body.
 */
package com.welrelor.util.jsp.tags;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class DWRIncludeTag extends TagSupport {
    String uri;
    /**
     * Called from doEndTag so that a pooled handler does not carry the previous uri into its next
     * use.
     */
    protected void reset() {
        uri=null;
    }
    public void setUri(String s) {
        uri=s;
    }
    @Override
    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }
    private static final String INCLUDED_SCRIPTS_ATTRIBUTE = fromXorChars(toXorChars(""));
    private static String[] strings = new String[] {fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars(""))};
    public int doStartTag() throws JspException {
        try {
                Set includedScripts=(Set)pageContext.getAttribute(INCLUDED_SCRIPTS_ATTRIBUTE,PageContext.REQUEST_SCOPE);
                // This is captured before the set is created, so it is true only for the first tag
                // of the request, which is the one that writes the base entries.
                boolean notSet=includedScripts==null;
                if (includedScripts==null) {
                    includedScripts=new HashSet(5);
                    pageContext.setAttribute(INCLUDED_SCRIPTS_ATTRIBUTE,includedScripts,PageContext.REQUEST_SCOPE);
                }
                if (!includedScripts.contains(uri)) {
                    String bpath=null;
                    // The context base is used only when BpathGetter yields a non-null value for
                    // strings[1]; otherwise the paths are written without it.
                    if (BpathGetter.get(pageContext,strings[1],false)!=null) {
                        bpath=ContextBaseTag.getContextBase(pageContext);
                    }
                    if (notSet) {
                        //первый раз на странице - подключаем два базовых скрипта
                        String uriApi=strings[5];
                        String uriEngine=strings[4];
                        if (bpath!=null) {uriApi=bpath+'/'+uriApi;uriEngine=bpath+'/'+uriEngine;};
                        pageContext.getOut().print(strings[6]+uriApi+strings[2]+JavaScriptIncludeTag.prefix+strings[7]);
                        pageContext.getOut().print(strings[6]+uriEngine+strings[2]+JavaScriptIncludeTag.prefix+strings[7]);
                    }
                    // The uri field itself is rewritten; with a context base of /ctx it becomes
                    // /ctx/ followed by strings[0] and the original value.
                    uri=strings[0]+uri;
                    if (bpath!=null) {uri=bpath+'/'+uri;};
                    pageContext.getOut().print(strings[6]+uri+strings[2]+JavaScriptIncludeTag.prefix+strings[7]);
                    includedScripts.add(uri);
                }
            return SKIP_BODY;
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure, errors included, is printed and rethrown as a JspException whose
            // message is strings[3] followed by the cause's text.
            throw new JspException(strings[3]+e);
        }
    }
    private static char[] toXorChars(String src) {
        char[] chars=src.toCharArray();
        if (chars.length<2) chars[0]^=75;
        return chars;
    }
    /**
     * Each character is XORed in place with one of five keys chosen by its index modulo 5, and the
     * result is interned so that equal values share one instance.
     */
    private static String fromXorChars(char[] chars) {
        for (int i=0,j=chars.length;i<j;i++)
            chars[i]^=i%5 == 0 ? 109 : i%5 == 1 ? 77 : i%5 == 2 ? 39 : i%5 == 3 ? 85 : 75;
        return new String(chars).intern();
    }
}
