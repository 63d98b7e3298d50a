/*
 * Abstract base for button template tags that gives no start template id, so subclasses such as
 * CommandButton must supply one. Its setters turn tag attributes into template parameters. Link,
 * vlink, dhtmlid, tabindex and width pass through BpathGetter.replaceBpathString with the current
 * pageContext. Text passes through I18nTag.replaceI18n, and the image passes through a theme
 * resource lookup. Style, submit, formsubmit, javascript and target are stored as given.
 */
package com.valnorel.jsp.templatetags;

import com.valnorel.jsp.tags.ThemeResTag;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.jsp.tags.I18nTag;

public abstract class Button extends DNTemplateTag {
    private static String[] strings = {xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    
    /**
     * Subclasses that do not override this share the bean name strings[8].
     */
    protected String getBeanName() {
        return strings[8];
    }

    public void setStyle(String style){
        addParameter(strings[1], style);
    }

    /**
     * Uses replaceBpath rather than replaceBpathString, so the parameter may hold whatever object
     * the expression yields instead of a string.
     */
    public void setEnabled(String enabled) {
        addParameter(strings[4], BpathGetter.replaceBpath(pageContext, enabled));
    }

    public void setText(String text) {
        addParameter(strings[6], I18nTag.replaceI18n(pageContext, text));
    }

    public void setSubmit ( String submit){
        addParameter(strings[2], submit);
    }


    public void setFormsubmit ( String formsubmit){
        addParameter(strings[13], formsubmit);
    }

    public void setLink(String link) {
        addParameter(strings[12], BpathGetter.replaceBpathString(pageContext, link));
    }

    public void setVlink(String vlink) {
        addParameter(strings[11], BpathGetter.replaceBpathString(pageContext, vlink));
    }

    public void setJavascript(String codeJS) {
        addParameter(strings[5], codeJS);
    }

    public void setTarget(String target) {
        addParameter(strings[9], target);
    }

    public void setImage(String src) {
        BpathGetter.replaceBpathString(pageContext, src);
        // The image path is resolved against the current theme through pageContext before it
        // becomes the strings[7] parameter.
        String srcFull = ThemeResTag.getThemeRes(pageContext, src);
        addParameter(strings[7], srcFull);
    }

    public void setDhtmlid(String dhtmlId) {
        addParameter(strings[10], BpathGetter.replaceBpathString(pageContext, dhtmlId));
    }

    public void setTabindex(String tabindex) {
        addParameter(strings[3], BpathGetter.replaceBpathString(pageContext, tabindex));
    }

    public void setWidth(String groupWidth) {
        addParameter(strings[0],  BpathGetter.replaceBpathString(pageContext, groupWidth));
    }
private static char[] toXorChars(String v){
	char[] ca = v.toCharArray();
    if (ca.length < 2) {
    	// single-character strings get an extra XOR
    	ca[0] ^= 11; 
    }
    return ca;
}
private static String xorDecode(char[] ca) {
	for (int i = 0, len=ca.length; i<len; i++){
		ca[i] = (char) (ca[i] ^ (i % 5 == 0 ? 57 : i % 5 == 1 ? 24 : i % 5 == 2 ? 112 : i % 5 == 3 ? 125 : 11));
	}
	return new String(ca).intern();
}
}
