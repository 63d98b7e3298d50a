/*
 * Places MessageCatalog's default locale under strings[1] and then includes the body directly, so
 * the value is available while the body runs. The attribute is not removed when the tag ends. A
 * failure is logged through AbstractLogger and rethrown as a JspTagException with the strings[0]
 * prefix.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Кладёт в атрибут страницы локаль, установленную по умолчанию в подсистеме MessageCatalog
 */
public class I18NDefaultCodeTag extends TagSupport {

    private static String[] strings = new String[] {fromXorChars(toXorChars("")),fromXorChars(toXorChars(""))};

    public int doStartTag() throws JspException {
        try {
            // The two-argument setAttribute uses page scope and replaces any earlier value under
            // the same name.
            pageContext.setAttribute(strings[1],MessageCatalog.getDefaultLocale());
            return EVAL_BODY_INCLUDE;
        } catch (Exception e) {
            AbstractLogger.getInstance().logError(0,e);
            throw new JspTagException(strings[0]+e.getMessage());
        }
    }
    private static char[] toXorChars(String src) {
        char[] chars=src.toCharArray();
        if (chars.length<2) chars[0]^=114;
        return chars;
    }
    private static String fromXorChars(char[] chars) {
        for (int i=0,j=chars.length;i<j;i++)
            chars[i]^=i%5 == 0 ? 123 : i%5 == 1 ? 101 : i%5 == 2 ? 33 : i%5 == 3 ? 21 : 114;
        return new String(chars).intern();
    }
}
