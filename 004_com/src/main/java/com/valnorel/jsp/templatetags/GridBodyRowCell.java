/*
 * Grid cell tag in which each setter adds one template parameter after resolving the value by its
 * kind. Text, tips and CSS classes go through I18nTag.replaceI18n, image paths through
 * ThemeResTag.getThemeRes, and links through BpathGetter.replaceBpathString. The remaining
 * attributes pass through unchanged, and only a start template id is defined.
 */
package com.valnorel.jsp.templatetags;

import com.valnorel.jsp.tags.ThemeResTag;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.jsp.tags.I18nTag;

public class GridBodyRowCell extends DNTemplateTag {
    
    
    protected String getStartTemplateId() {        
        return strings[3];
    }
    
    
    public void setJavascript (String val) {
        this.addParameter (strings[18], val);
    }
    
    public void setAlign (String val) {
        this.addParameter (strings[11], val);
    }
    
    public void setSpan (String val) {
        this.addParameter (strings[5], val);
    }
    
    public void setWidth (String val) {
        this.addParameter (strings[13], val);
    }
    
    /**
     * The tip is resolved through I18nTag before storing, like the text setters and setCssclass.
     */
    public void setTip (String tip) {
        tip = I18nTag.replaceI18n (pageContext, tip);
        this.addParameter (strings[12], tip);
    }
    
    public void setCssclass (String cssclass) {
        cssclass = I18nTag.replaceI18n (pageContext, cssclass);
        this.addParameter (strings[16], cssclass);
    }
    
    public void setNowrap (String val) {
        this.addParameter (strings[8], val);
    }
    
    /**
     * Bpath expressions in the link are resolved against the page context before it is stored.
     */
    public void setLink (String val) {
        val = BpathGetter.replaceBpathString (pageContext, val);
        this.addParameter (strings[0], val);
    }
    
    public void setItalic (String val) {
        this.addParameter (strings[2], val);
    }
    
    /**
     * The path is resolved as a theme resource before storing; setImage2 and setImage3 do the
     * same.
     */
    public void setImage (String val) {
        val = ThemeResTag.getThemeRes (pageContext, val);
        this.addParameter (strings[17], val);
    }
    
    /**
     * Passed as given, with no bpath resolution, unlike setLink.
     */
    public void setImagedhtmlid (String id) {
        this.addParameter (strings[15], id);
    }
    
    public void setImage2 (String val) {
        val = ThemeResTag.getThemeRes (pageContext, val);
        this.addParameter (strings[10], val);
    }
    
    public void setImage3 (String val) {
        val = ThemeResTag.getThemeRes (pageContext, val);
        this.addParameter (strings[9], val);
    }
    
    public void setLinkTarget (String target) {
        this.addParameter (strings[4], target);
    }
    
    /**
     * All four text setters pass an extra empty-string argument to addParameter, unlike every
     * other setter here.
     */
    public void setText2 (String text) { 
        text = I18nTag.replaceI18n (pageContext, text);
        this.addParameter (strings[1], text, "");
    }
    
    public void setText (String text) {
        text = I18nTag.replaceI18n (pageContext, text);
        this.addParameter (strings[6], text, "");
    }
    
    public void setText1 (String text) {
        text = I18nTag.replaceI18n (pageContext, text);
        this.addParameter (strings[14], text, "");
    }
    
    public void setText3 (String text) {
        text = I18nTag.replaceI18n (pageContext, text);
        this.addParameter (strings[7], text, "");
    }
    

    private static String[] strings = new String[] {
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

		xorDecode(toXorChars("")),

		xorDecode(toXorChars("")),

		xorDecode(toXorChars("")),

		xorDecode(toXorChars("")),
    };

     // Decodes the string constants above.
     private static char[] toXorChars (String value) {
        char[] chars = value.toCharArray();
        // A value shorter than two chars also has its first char XORed with 7, which matches the
        // fifth mask.
        if (chars.length < 2) {
        	chars[0] ^=  7;
        }
        return chars;
    }
    /**
     * The masks are 59, 100, 65, 66 and 7, chosen by index mod 5; for example, index 9 gives 4 and
     * uses 7. The result is interned.
     */
    private static String xorDecode (char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
        	int mask;
            switch (i % 5) {
            case 0: mask = 59;break;
            case 1: mask = 100;break;
            case 2: mask = 65;break;
            case 3: mask = 66;break;
            default: mask = 7 ;break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }            
}
