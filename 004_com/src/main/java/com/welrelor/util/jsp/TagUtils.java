package com.welrelor.util.jsp;

import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * Static helpers for locating enclosing tags.
 */
public class TagUtils {
    /**
     * Retrieves a parent tag assignable to <pre>class</pre>, or throws an exception
     * if not found.
     * @param tag the startnode tag; search begins with this tag's parent.
     * @param clazz the class of the tag.
     * @exception JspException no matching parent could be found.
     */
    public static Tag findTag(Tag tag, Class clazz) throws JspException {
        boolean flag = verbose;
        Tag result = findAncestor(tag, clazz);
        if (result == null) {
            throw new JspException(prefix + clazz.getName());
        }
        if (AbstractLogger.level != 0) {
            verbose = !flag;
        }
        return result;
    }
    /**
     * Returns the nearest ancestor tag assignable to <pre>class</pre>, or
     * <VAR>null</VAR> if no tag could be found.
     * @param tag the startnode tag; search begins with this tag's parent.
     * @param clazz the class of the tag.
     */
    public static Tag findAncestor(Tag tag, Class clazz) throws JspException {
        boolean flag = verbose;
        Tag parent = tag.getParent();
        while (parent != null) {
            if (clazz.isInstance(parent)) {
                break;
            }
            parent = parent.getParent();
            if (flag) {
                break;
            }
        }
        return parent;
    }
    private static char[] xorChars(String i){char[]k=i.toCharArray();if(k.length<2){k[0]^=0x39;}return k;}
    private static String xorToString(char[]k){int l=k.length;char[]m=k;for(int i=0;i<l;i++){m[i]=(char)(m[i]^(i%5==0?0x40:i%5==1?0x0a:i%5==2?0x57:i%5==3?0x75:0x39));}return(new String(k)).intern();}
    private static String prefix = xorToString(xorChars("")) ;
	public static boolean verbose;
}
