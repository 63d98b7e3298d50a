/*
 * Writes a session-aware URL built from a link, with one parameter set to a page name. The link
 * comes from the link attribute or, when that is absent, from the trimmed body. Either value, and
 * the page, may be resolved through BpathGetter. doEndTag clears both fields so a reused handler
 * starts empty.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.QueryUrl;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class CustomPageTag extends BodyTagSupport {
    private void reset() {
        page = link = null;
    }
    
    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }
    
    public void setPage(String page) throws Exception {
        this.page = page;
    }
    
    public void setLink(String link) throws Exception {
        this.link = link;
    }
    
    private void out(JspWriter w) throws Exception {
        // A value starting with strings[1] is replaced by BpathGetter's lookup of everything after
        // its first six characters, and the resolved value overwrites the field.
        if (link.startsWith(strings[1]))
            link = (String) BpathGetter.get(pageContext, link.substring(6));
        // page must be set: a null page throws here and ends up as a JspTagException.
        if (page.startsWith(strings[1]))
            page = (String) BpathGetter.get(pageContext, page.substring(6));
        QueryUrl qu = new SessionUrlBuilder(this, pageContext, link);
        qu.setParam(strings[0], page);
        w.print(qu.toUrl());
    }
    
    public int doStartTag() throws JspException {
        try {
            // without a link attribute the link is taken from the body
            if (link == null)
                return EVAL_BODY_TAG;
            // With the link attribute given, the body is skipped and the URL goes straight to the
            // page output.
            out(pageContext.getOut());
            return SKIP_BODY;
        } catch (Throwable ex) {
            AbstractLogger.getInstance().logException(0, ex);
            throw new JspTagException(strings[2] + ex.getMessage());
        }
    }
    
    public int doAfterBody() throws JspTagException {
        // Runs only when doStartTag asked for the body; trimming keeps surrounding whitespace in
        // the body out of the link.
        link = getBodyContent().getString().trim();
        try {
            // getPreviousOut is the writer outside the body buffer; text left in the body content
            // is discarded, so the URL must go here.
            out(getPreviousOut());
            return SKIP_BODY;
        } catch (Throwable ex) {
            AbstractLogger.getInstance().logException(0, ex);
            throw new JspTagException(strings[2] + ex);
        }
    }


    /** link to which to jump */
    private String link;
    private String page;
    
private static String[]strings={
decode(toXorChars("")),
decode(toXorChars("")),
decode(toXorChars("")),
};

// strings are stored XOR-encoded
private static char[]toXorChars(String s){char[] cs=s.toCharArray();if(cs.length<2)cs[0]^=0x30;return cs;}

private static String decode(char[] cs){
for(int i=0,n=0,value[]={59,16,84,19,48},length=cs.length;n<length;n++){
int i1;cs[n]^=value[(i1=i++%value.length)<0?-i1:i1];}
return new String(cs).intern();}

}
