/*
 * The lookup uses findAttribute, so the flag under strings[2] may come from page, request, session
 * or application scope, searched in that order. A true flag skips the body. Every failure is
 * logged through AbstractLogger and rethrown as a JspTagException prefixed with strings[0].
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Тело выполняется, только если флаг в атрибуте страницы равен false; если флага нет - ошибка.
 */
public class ElseTag extends TagSupport {
    public int doStartTag() throws JspException {
        try {
            Boolean b = (Boolean) pageContext.findAttribute(strings[2]);
            // A value that is not a Boolean fails with ClassCastException and takes the same error
            // path as a missing flag.
            if (b==null) throw new Exception(strings[1]);
            if (!b.booleanValue()) return EVAL_BODY_INCLUDE;
            return SKIP_BODY;
        } catch (Throwable e) {
            AbstractLogger.getInstance().logError(0,e);
            throw new JspTagException(strings[0]+e.getMessage());
        }
    }
    private static String[] strings = new String[] {fromXorChars(toXorChars("")),fromXorChars(toXorChars("")),fromXorChars(toXorChars(""))};
    private static char[] toXorChars(String src) {
        char[] chars=src.toCharArray();
        if (chars.length<2) chars[0]^=45;
        return chars;
    }
    private static String fromXorChars(char[] chars) {
        for (int i=0,j=chars.length;i<j;i++)
            chars[i]^=i%5 == 0 ? 50 : i%5 == 1 ? 44 : i%5 == 2 ? 86 : i%5 == 3 ? 21 : 45;
        return new String(chars).intern();
    }
}
