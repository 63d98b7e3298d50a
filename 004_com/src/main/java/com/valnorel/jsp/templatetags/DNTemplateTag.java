/*
 * Abstract base for the template tags that adds theme-aware template paths and two helpers that
 * write a resolved resource or page link through fastOut. Its strings are built once in the static
 * block. useFallback is a shared public static flag that DatePick reads.
 */
package com.valnorel.jsp.templatetags;

import com.valnorel.jsp.tags.ThemeResTag;
import com.valnorel.jsp.tags.ViewPageTag;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.jsp.tags.TemplateTag;

public abstract class DNTemplateTag extends TemplateTag {
    private static final String   ATTRIBUTE_BASEPATH;
    public  static       boolean  useFallback;
    private static       String[] strings;

    static {
        String[] s = new String[2];
        ATTRIBUTE_BASEPATH = xorDecode(toXorChars(""));
        s[0] = xorDecode(toXorChars(""));
        s[1] = xorDecode(toXorChars(""));
        strings = s;
    }

    protected String getTemplatePath(String filename) {
        StringBuffer fullname = new StringBuffer("");
        // The file name is wrapped as strings[0] + filename + strings[1] and resolved by
        // ThemeResTag.getThemeRes; the empty StringBuffer adds nothing.
        return fullname.append(ThemeResTag.getThemeRes(pageContext, strings[0] + filename + strings[1])).toString();
    }

    public void fastThemeRes(String path) throws Exception {
        // path must be non-null and must resolve through BpathGetter.get to a String, or the cast
        // fails; both the input and the result are trimmed.
        String mainPath = ((String) BpathGetter.get(pageContext, path.trim())).trim();
        String srcFull  = ThemeResTag.getThemeRes(pageContext, mainPath);
        this.fastOut(srcFull);
    }

    public void fastViewPage(String viewPageName) throws Exception {
        this.fastOut(ViewPageTag.getPageLink(this, viewPageName, pageContext));
    }
private static char[] toXorChars(String v){
	char[] ca = v.toCharArray();
    if (ca.length < 2) {
    	// single-character strings get an extra XOR
    	ca[0] ^= 124; 
    }
    return ca;
}
private static String xorDecode(char[] ca) {
	for (int i = 0, len=ca.length; i<len; i++){
		ca[i] = (char) (ca[i] ^ (i % 5 == 0 ? 32 : i % 5 == 1 ? 117 : i % 5 == 2 ? 2 : i % 5 == 3 ? 63 : 124));
	}
	return new String(ca).intern();
}
}
