/*
 * Adds one key/value pair to the URL built by the nearest enclosing CustomUrlTag. A String value
 * starting with strings[0] is resolved through BpathGetter when it is set. At doEndTag the tag
 * walks up its parents and puts the pair into that tag's additionalParams map.
 */
package com.valnorel.jsp.tags;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

/**
* Add a named value to the parameters of the enclosing CustomUrlTag.
* The name is fixed per value, ie, use only one name=value per tag.
*/
public class CustomUrlParameterTag extends BodyTagSupport {
    public void setName(Object k) {
        this.key = k;
    }
    
    /**
     * Only String values are checked for the prefix, and the part after the first six characters
     * is resolved. Any failure is rethrown unchecked through WrappedThrowable, since the setter
     * declares no exceptions.
     */
    public void setValue(Object v) {
        try {
            if (v instanceof String
            && ((String)v).startsWith(strings[0]))
                v = BpathGetter.get(pageContext, ((String)v).substring(6));
            this.value = v;
        } catch (Throwable t) {
            throw new WrappedThrowable(t);
        }
    }
    
    public int doStartTag() throws JspException {
        return EVAL_BODY_INCLUDE;
    }
    
    /**
     * Runs after the body, when the enclosing tag's doStartTag has already created
     * additionalParams. A repeated key replaces the earlier value in that HashMap, and a null key
     * or value fails later when CustomUrlTag calls toString on it.
     */
    public int doEndTag() throws JspException {
        try {
            Tag current = getParent();
            // The nearest CustomUrlTag ancestor is used, so with nested URL tags the pair goes to
            // the inner one.
            while (current != null
            && !(current instanceof CustomUrlTag))
                current = current.getParent();
            // Without an enclosing CustomUrlTag the exception is only logged; the page carries on
            // and no parameter is added.
            if (current == null)
                throw new RuntimeException(strings[1]);
            ((CustomUrlTag)current).additionalParams.put(key, value);
        } catch (Throwable ex) {
            AbstractLogger.getInstance().logException(0, ex);
        }
        return super.doEndTag();
    }
    
    private Object key, value;
    
private static String[]strings={
decode(toXorChars("")),
decode(toXorChars("")),
};

// strings are stored XOR-encoded
private static char[]toXorChars(String s){char[] cs=s.toCharArray();if(cs.length<2)cs[0]^=0xf;return cs;}

private static String decode(char[] cs){
for(int i=0,n=0,value[]={95,30,15,13,15},length=cs.length;n<length;n++){
int i1;cs[n]^=value[(i1=i++%value.length)<0?-i1:i1];}
return new String(cs).intern();}

}
