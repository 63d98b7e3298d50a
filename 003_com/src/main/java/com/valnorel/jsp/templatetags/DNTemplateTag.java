/*
 * Base for the template tags in this package. It builds each template path from a bean name and
 * resolves that path through the theme. It also offers two helpers that write a themed resource
 * path or a page link straight to the output. Subclasses add parameters and name their start
 * template. The public static dateTimeFlag is shared by every tag instance and is read by
 * DatePick.
 */
package com.valnorel.jsp.templatetags;

import com.valnorel.jsp.tags.ThemeResTag;
import com.valnorel.jsp.tags.ViewPageTag;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.jsp.tags.TemplateTag;

/**
 * Version of TemplateTag that resolves its templates through the
 * themes functionality.
 *
 */
public abstract class DNTemplateTag extends TemplateTag {

    /**
     * Prefix at index 0 and suffix at index 1 that wrap the bean name to form the theme resource
     * path.
     */
    private static String[] strings = {
        decodeString(decodeChars("")), decodeString(decodeChars(""))
    };
    /**
     * Static and mutable, so one value applies to every request and thread. DatePick copies it
     * when it handles an initial value.
     */
    public static int dateTimeFlag;

    @Override
    protected String getTemplatePath(String beanname_) {
        // Concatenation converts whatever getThemeRes returns into a String.
        return "" + ThemeResTag.getThemeRes(
            pageContext,
            strings[0] + beanname_ + strings[1]
        );
    }

    public void fastThemeRes(String path_) throws Exception {
        // The argument is trimmed before bpath lookup, and the result is trimmed again. The lookup
        // must yield a String, or the cast fails.
        path_ = ((String) BpathGetter.get(pageContext, path_.trim())).trim();
        fastOut(ThemeResTag.getThemeRes(pageContext, path_));
    }

    public void fastViewPage(String page_) throws Exception {
        // Writes the link from ViewPageTag directly to the output.
        fastOut(ViewPageTag.getPageLink(this, page_, pageContext));
    }

    private static String decodeString(char[] str) {
        for(int i = 0, l = str.length; i != l; i++) {
            str[i] ^= new int[]{110, 34, 35, 84, 109}[i % 5];
        }
        return new String(str).intern();
    }

    private static char[] decodeChars(String str) {
        char[] strc = str.toCharArray();
        if (strc.length < 2) {
            strc[0] ^= 109;
        }
        return strc;
    }
}
