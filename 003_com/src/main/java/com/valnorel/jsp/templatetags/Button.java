/*
 * Abstract base for button tags. It supplies the bean name and turns each button attribute into a
 * template parameter, leaving the start template id to subclasses. Most setters first resolve
 * bpath expressions against the page context. The text is passed through i18n replacement, and the
 * image is resolved through the current theme. Because several setters read pageContext, they need
 * it to be set before attributes are applied.
 */
package com.valnorel.jsp.templatetags;

import com.valnorel.jsp.tags.ThemeResTag;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.jsp.tags.I18nTag;

public abstract class Button extends DNTemplateTag {

    /**
     * Fourteen parameter keys shared by every setter. Setters reach them by index, not in
     * declaration order; for example, the width uses index 0 and the text uses index 12.
     */
    private static String[] strings = new String[] {

        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars(""))
    };

    /**
     * Fixed bean name for all button subclasses that do not override it.
     */
    @Override
    protected String getBeanName() {
        return strings[5];
    }

    /**
    *
    Used to attach tags you add (such as class="topbutton").
    */
    public void setStyle(String style_) {
        addParameter(strings[10], style_);
    }

    /**
    *
    Whether the button is enabled; accepts a bpath.
    */
    public void setEnabled(String enabled_) {
        // Uses replaceBpath rather than replaceBpathString, so the stored value is whatever object
        // the bpath resolves to, not necessarily a String.
        addParameter(strings[2], BpathGetter.replaceBpath(pageContext, enabled_));
    }

    /**
        The text for the button
    */
    public void setText(String text_) {
        // Replaces i18n markers in the label before storing it, so the template receives
        // already-translated text.
        addParameter(strings[12], I18nTag.replaceI18n(pageContext, text_));
    }

    /**
    True => do a form submit
    */
    public void setSubmit(String submit_) {
        addParameter(strings[3], submit_);
    }

    public void setFormsubmit(String formsubmit_) {
        addParameter(strings[13], formsubmit_);
    }


    public void setLink(String link_) {
        // Resolves bpath expressions inside the link string, as setVlink does for its own key.
        addParameter(strings[4], BpathGetter.replaceBpathString(pageContext, link_));
    }

    public void setVlink(String vlink_) {
        addParameter(strings[7], BpathGetter.replaceBpathString(pageContext, vlink_));
    }

    public void setJavascript(String javascript_) {
        addParameter(strings[6], javascript_);
    }

    public void setTarget(String target_) {
        addParameter(strings[9], target_);
    }


    public void setImage(String image_) {
        BpathGetter.replaceBpathString(pageContext, image_);
        // Resolves the image path through the current theme, so the template receives a themed
        // resource path.
        image_ = ThemeResTag.getThemeRes(pageContext, image_);
        addParameter(strings[11], image_);
    }


    public void setDhtmlid(String id_) {
        addParameter(strings[1], BpathGetter.replaceBpathString(pageContext, id_));
    }

    public void setTabindex(String tabindex_) {
        addParameter(strings[8], BpathGetter.replaceBpathString(pageContext, tabindex_));
    }

    /**
    * Set Width of button.
    */
    public void setWidth(String width_) {
        addParameter(strings[0], BpathGetter.replaceBpathString(pageContext, width_));
    }

    /**
     * Position-keyed XOR over a five-value key, then interned.
     */
    private static String decodeString(char[] str) {
        for(int i = 0, l = str.length; i != l; i++) {
            str[i] ^= new int[]{62, 46, 114, 89, 27}[i % 5];
        }
        return new String(str).intern();
    }

    private static char[] decodeChars(String str) {
        char[] strc = str.toCharArray();
        if (strc.length < 2) {
            strc[0] ^= 27;
        }
        return strc;
    }
}
