/*
 * Builds a session-aware URL from a link plus parameters collected from nested
 * CustomUrlParameterTag tags, then prints it or stores it in a page attribute. doStartTag makes a
 * fresh parameter map and the nested tags fill it while the body runs. doEndTag then builds and
 * emits the URL and clears all state for handler reuse.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.QueryUrl;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
* Put the URL denoted by link (and additional params) into pagecontext
* or out.
*/
public class CustomUrlTag extends BodyTagSupport {
    private void reset() {
        link = null;
        additionalParams = null;
        outAttribute = null;
    }
    
    public int doEndTag() throws JspException {
        try {
            out(pageContext.getOut());
        } catch (Throwable e) {
            AbstractLogger.getInstance().logException(0, e);
            throw new JspTagException(errorPrefix + e.getMessage());
        }
        reset();
        return super.doEndTag();
    }
    
    public void setOut(String s) {
        outAttribute = s;
    }
    
    public void setLink(String l) throws Exception {
        // The link is passed through BpathGetter.replaceBpathString when the attribute is set,
        // before the body runs.
        link = BpathGetter.replaceBpathString(pageContext, l);
    }
    
    private void out(JspWriter w) throws Exception {
        QueryUrl qu = new SessionUrlBuilder(this, pageContext, link);
        // Parameters are applied in HashMap iteration order, which is unspecified, and both keys
        // and values go in through toString.
        for (Iterator i = additionalParams.entrySet().iterator();
        i.hasNext(); ) {
            Map.Entry me = (Map.Entry) i.next();
            qu.setParam(me.getKey().toString(), me.getValue().toString());
        }
        String result = qu.toUrl();
        // Without an out attribute the URL is printed; otherwise it is stored in page scope under
        // that name and nothing is written.
        if (outAttribute == null)
            w.print(result);
        else
            pageContext.setAttribute(outAttribute, result);
    }
    
    public int doStartTag()
    throws JspException
    {
        // A new map on each use keeps parameters from an earlier use of a reused handler out of
        // this URL; the map must exist before the nested parameter tags reach their end.
        additionalParams = new HashMap();
        return EVAL_BODY_INCLUDE;
    }
    
    /** link to which to jump */
    private String link;
    /** if not null, the result is the value of the pagecontext
        attribute with that id */
    private String outAttribute;
    
    /**
     * Package-private so CustomUrlParameterTag can add entries; it is null outside a start/end
     * pair.
     */
    Map additionalParams;
    
private static String errorPrefix=decode(toXorChars(""));

// strings are stored XOR-encoded
private static char[]toXorChars(String s){char[] cs=s.toCharArray();if(cs.length<2)cs[0]^=0x18;return cs;}

private static String decode(char[] cs){
for(int i=0,n=0,value[]={57,4,79,17,24},length=cs.length;n<length;n++){
int i1;cs[n]^=value[(i1=i++%value.length)<0?-i1:i1];}
return new String(cs).intern();}

}
