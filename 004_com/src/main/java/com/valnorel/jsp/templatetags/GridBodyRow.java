/*
 * Tag for one grid row. Its setters map attributes to template parameters, and most of them first
 * resolve bpath expressions against the page context. initDefaultParameters finds the enclosing
 * GridBody and records that body's current rowNumber, whether the number is even, and a default
 * for the hover setting. doEndTag then increments the counter, so the next row gets the next
 * number. The row must sit inside a GridBody.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.util.jsp.TagUtils;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.jsp.tags.IfTag;

import javax.servlet.jsp.JspException;

public class GridBodyRow extends DNTemplateTag {
    /**
     * Set in initDefaultParameters; doEndTag increments its counter, so it must be found first.
     */
    private GridBody gridBody;
    
    protected String getStartTemplateId() {
        return strings[11];
    }
    
    protected String getEndTemplateId() {
        return strings [8];
    }
    
    public void setLink (String link) {
        link = BpathGetter.replaceBpathString (pageContext, link);    
        this.addParameter (strings[2], link);
    }
    
    public void setVlink (String link) {
        link = BpathGetter.replaceBpathString (pageContext, link);
        this.addParameter (strings[1], link);
    }
    
    public void setJsOnClick (String js) {
        this.addParameter (strings[10], js);
    }
    
    public void setJsOnDoubleClick (String js) {
        this.addParameter (strings[13], js);
    }
    
    /**
     * Unlike the other setters, it keeps the resolved object as it is rather than a string.
     */
    public void setSelectionId(String id) {
        Object value = BpathGetter.replaceBpath (pageContext, id);
        this.addParameter (strings[14], value);
    }
    
    public void setSelectionValue(String jsExpression) {
        jsExpression = BpathGetter.replaceBpathString (pageContext, jsExpression);
        this.addParameter (strings[12], jsExpression);
    }    
    
    public void setDhtmlid(String id) {
        id = BpathGetter.replaceBpathString (pageContext, id);
        this.addParameter (strings[0], id);
    }
    
    /**
     * Adds the flag only when the condition holds; otherwise no parameter is added at all.
     */
    public void setHighlight (String test) {
        if (IfTag.parseCondition (pageContext, test)) {
            this.addParameter (strings[9], Boolean.TRUE);
        }
    }
    
    /**
     * Uses the same parameter name that initDefaultParameters fills with a default.
     */
    public void setEnableHoverEffects (String val) {
        this.addParameter (strings[6], val);
    }
    
    /**
     * This row's number was already stored as a parameter, so the increment only affects later
     * rows; rows 0, 1 and 2 get the even flags true, false and true.
     */
    public int doEndTag () throws JspException {
        gridBody.rowNumber++;
        return super.doEndTag ();
    }
    
    protected void initDefaultParameters () throws JspException {
        // The GridBody class is resolved once and cached in the static gridBodyClass; findTag then
        // looks up the nearest enclosing tag of that class.
        gridBody = (GridBody)TagUtils.findTag (this, (gridBodyClass == null ? (gridBodyClass = classForName (strings[4])) : gridBodyClass));
        this.addParameter (strings[7], new Integer (gridBody.rowNumber));
        // Even test on the number: 0 gives true and 1 gives false, so alternate rows can be told
        // apart.
        this.addParameter (strings[3], Boolean.valueOf (gridBody.rowNumber % 2 == 0));
        this.addParameter (strings[6], strings[5]);
    }
    
    private static String strings [] = new String [] {
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    	xorDecode(toXorChars("")),
    };
    
    /**
     * Filled lazily on the first initDefaultParameters call.
     */
    static Class gridBodyClass;
    /**
     * Turns a missing class into a NoClassDefFoundError, an Error, so callers need no
     * checked-exception handling.
     */
    static Class classForName (String arg0) {
    	try {
    		return Class.forName (arg0);
    	}catch (ClassNotFoundException cnfe) {
    		throw new NoClassDefFoundError(cnfe.getMessage ()); 	
    	}
    }
    // Decodes the string constants above.
     private static char[] toXorChars (String value) {
        char[] chars = value.toCharArray();
        // A value shorter than two chars also has its first char XORed with 77, which matches the
        // fifth mask.
        if (chars.length < 2) {
        	chars[0] ^= 77;
        }
        return chars;
    }
    /**
     * The masks are 123, 43, 99, 19 and 77, chosen by index mod 5; for example, index 7 uses 99.
     * The result is interned.
     */
    private static String xorDecode (char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
        	int mask;
            switch (i % 5) {
            case 0: mask = 123;break;
            case 1: mask = 43; break;
            case 2: mask = 99; break;
            case 3: mask = 19; break;
            default: mask =77; break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }        
    
}
