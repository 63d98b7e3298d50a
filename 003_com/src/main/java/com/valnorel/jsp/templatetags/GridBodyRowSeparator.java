/*
 * Separator row tag that renders template strings[2] and passes its text and span attributes to
 * the template as parameters. The text is first run through I18nTag.replaceI18n and is added with
 * an extra empty-string argument that setSpan does not pass.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.util.jsp.tags.I18nTag;

public class GridBodyRowSeparator extends DNTemplateTag {
    @Override
    protected java.lang.String getStartTemplateId() {
	return strings[2];
    }

    public void setText(String text) {
	text = I18nTag.replaceI18n(pageContext, text);
	addParameter(strings[0], text, "");
    }

    public void setSpan(String span) {
	addParameter(strings[1], span);
    }

    private static String[] strings = {
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars("")), 
	    decodeString(decodeChars(""))
    };

    private static char[] decodeChars(String string) {
	char[] chars = string.toCharArray();
	if (chars.length < 2)
	    chars[0] ^= 16;
	return chars;
    }

    /**
     * Uses the same index-modulo-5 XOR as the other tags, with keys 66, 43, 72, 124 and 16; index
     * 3 uses key 124.
     */
    private static String decodeString(char[] chars) {
	int len = chars.length;
	for (int i = 0; i < len; i++) {
	    int c = i % 5;
	    switch (c) {
		case 0:
		    c = 66;
		    break;
		case 1:
		    c = 43;
		    break;
		case 2:
		    c = 72;
		    break;
		case 3:
		    c = 124;
		    break;
		default:
		    c = 16;
		    break;
	    }
	    chars[i] ^= c;
	}
	return new String(chars).intern();
    }

}
