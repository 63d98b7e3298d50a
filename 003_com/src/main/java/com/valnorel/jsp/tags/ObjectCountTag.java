package com.valnorel.jsp.tags;

import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * <p>Tag to get the length of a list of object items.</p>
 *
 * <br>Attributes:<br>
 * <ul>
 *     <li>listname -
 *     The name of the bean attribute that holds the list of objects.</li>
 * </ul>
 * Constants used by this tag:<br>
 * <ul>
 *   <li>count attribute name - {@link ObjectCountTag#strings} elem: 0</li>
 *   <li>default listname - {@link ObjectCountTag#strings} elem: 1</li>
 *   <li>error message prefix - {@link ObjectCountTag#strings} elem: 2</li>
 * </ul>
 */
public class ObjectCountTag extends TagSupport {
    
    private String listName;
    
    /**
     * <p>Constant bean and attribute names built by this tag.</p>
     */
    private static String[] strings = {
            decode(toXorChars("")), //name of bean to hold result
            decode(toXorChars("")),
            decode(toXorChars("")),
    };
    
    private void reset() {
        this.listName = null;
    }
    
    @Override
    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }

    public void setListname(String listName) {
        this.listName = listName;
    }
    
    public int doStartTag() throws JspException {
        try {
            if (this.listName == null)
                this.listName = strings[1];
            Object[] listObjects = (Object[]) pageContext.findAttribute(this.listName);
            int count = (listObjects == null) ? 0 : listObjects.length;
            pageContext.setAttribute(strings[0], new Integer(count));
            return TagSupport.EVAL_BODY_INCLUDE;
        } catch (Exception e) {
            AbstractLogger.getInstance().logErrorAt(0, e);
            throw new JspTagException(strings[2] + e.getMessage());
        }
    }
    
    // Single-character strings get an extra XOR before decoding.
    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x3b;
        return chars;
    }

    // XORs each character with a key repeating every five characters.
    private static String decode(char[] data) {
        int len = data.length;
        char[] temp = data;
        for (int n = 0; n < len; n++) {
            char ch = temp[n];
            int mask;
            switch (n % 5) {
                case 0: mask = '.'; break;
                case 1: mask = 'P'; break;
                case 2: mask = 0x14; break;
                case 3: mask = 0x07; break;
                case 4: default: mask = ';'; break;
            }
            temp[n] = (char) (ch ^ mask);
        }
        return new String(temp).intern();
    }

}
