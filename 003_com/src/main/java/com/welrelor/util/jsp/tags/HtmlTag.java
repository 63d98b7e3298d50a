/*
 * Prints an HTML-escaped value taken from the text attribute or, when bpath is set, from
 * BpathGetter. If that value is null or empty, the tag falls back to the default, depending on
 * convertDefault. It never evaluates a body.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.StringUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class HtmlTag extends TagSupport {
    String text;
    String def;
    String bpath;
    boolean convertDefault=true;
    private static String errorPrefix=fromXorChars(toXorChars(""));

    private void reset() {
        text=null;
        def=null;
        // convertDefault becomes false here, not its initial true, and bpath is left untouched. A
        // reused handler therefore keeps both values unless their setters run again.
        convertDefault=false;
    }
    @Override
    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }
    public void setText(String s) {
        text=s;
    }
    public void setBpath(String s) {
        bpath=s;
    }
    public void setDefault(String s) {
        def=s;
        // Setting a default turns conversion back on, so the final flag depends on whether
        // setDefault or setConvertdefault runs last.
        convertDefault=true;
    }
    public void setConvertdefault(String s) {
        // Boolean.parseBoolean yields true only for true in any letter case; anything else, null
        // included, gives false.
        convertDefault=Boolean.parseBoolean(s);
    }
    public int doStartTag() throws JspException {
        try {
            String msg;
            if (bpath!=null) {
                text=BpathGetter.get(pageContext,bpath,def).toString();
            }
            // For example, empty text with default n/a prints n/a, escaped, when convertDefault is
            // true, and prints nothing when it is false.
            if (text==null || text.length()==0) {
                if (!convertDefault) return SKIP_BODY;
                if (def!=null) text=def;
            }
            msg=StringUtils.escapeHtml(text);
            pageContext.getOut().print(msg);
            return SKIP_BODY;
        } catch (Exception e) {
            e.printStackTrace();
            throw new JspException(errorPrefix+e);
        }
    }
    private static char[] toXorChars(String src) {
        char[] chars=src.toCharArray();
        if (chars.length<2) chars[0]^=119;
        return chars;
    }
    private static String fromXorChars(char[] chars) {
        for (int i=0,j=chars.length;i<j;i++)
            chars[i]^=i%5 == 0 ? 58 : i%5 == 1 ? 36 : i%5 == 2 ? 119 : i%5 == 3 ? 72 : 119;
        return new String(chars).intern();
    }
}
