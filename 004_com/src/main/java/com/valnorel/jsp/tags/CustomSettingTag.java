/*
 * Looks up a custom setting by name through BaseServlet and stores it as a page attribute before
 * including the body. When the lookup gives null, the default is stored instead. Both the name and
 * the default are cleared in doEndTag for handler reuse.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.DatumKinds;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
* Put named custom settings into page context, or specified default.
*/
public class CustomSettingTag extends TagSupport implements DatumKinds {
    private void reset() {
        name = def = null;
    }
    
    public int doEndTag()
    throws JspException
    {
        reset();
        return super.doEndTag();
    }
    
    
    public void setName(String k) throws Exception {
        name = k;
    }
    
    public void setDefault(String d) throws Exception {
        def = d;
    }
    
    public int doStartTag() throws JspException {
        try {
            // The second argument is true exactly when no default was given; for example, with
            // default "x" it passes false, and a null result then yields "x".
            String s = BaseServlet.getCustomSetting(name,
            def == null);
            if (s == null)
                s = def;
            // The attribute key is fixed, so a later use of this tag on the same page replaces the
            // earlier value.
            pageContext.setAttribute(strings[1], s);
        } catch (Throwable ex) {
            AbstractLogger.getInstance().logException(0, ex);
            // Only the message text of the cause reaches the page; the full exception is in the
            // log.
            throw new JspException(strings[0] + ex.getMessage());
        }
        return EVAL_BODY_INCLUDE;
    }
    
    
    private String name, def;
    
private static String[]strings={
decode(toXorChars("")),
decode(toXorChars("")),
};

// strings are stored XOR-encoded
private static char[]toXorChars(String s){char[] cs=s.toCharArray();if(cs.length<2)cs[0]^=0x72;return cs;}

private static String decode(char[] cs){
for(int i=0,n=0,value[]={49,1,63,79,114},length=cs.length;n<length;n++){
int i1;cs[n]^=value[(i1=i++%value.length)<0?-i1:i1];}
return new String(cs).intern();}

}
