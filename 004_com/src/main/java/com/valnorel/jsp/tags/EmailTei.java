/*
 * Tells the JSP container which scripting variables exist inside the mail tag's body, each pairing
 * a name string with a type-name string. Both strings are produced at class load by passing fixed
 * char data through toCharBuffer and then xorDecrypt. The name constants are package-visible, not
 * private. getVariableInfo returns one shared, prebuilt array for every tag instance, whatever
 * TagData is passed in.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailTei extends TagExtraInfo implements TeiClasses {

    final static String nameBase = xorDecrypt(toCharBuffer(""));
    
    /**
     * Each VI_ constant is a variable name used as the first argument of a vinfo entry below. The
     * entries there follow their own order, not the order of these declarations.
     */
    final static String VI_ID = xorDecrypt(toCharBuffer(""));

    final static String VI_FROMNAME = xorDecrypt(toCharBuffer(""));

    final static String VI_FROM = xorDecrypt(toCharBuffer(""));

    final static String VI_TONAME = xorDecrypt(toCharBuffer(""));
    
    final static String VI_TO = xorDecrypt(toCharBuffer(""));
    
    final static String VI_CC = xorDecrypt(toCharBuffer(""));

    final static String VI_BCC = xorDecrypt(toCharBuffer(""));

    final static String VI_HAS_BCC = xorDecrypt(toCharBuffer(""));

    final static String VI_SUBJECT = xorDecrypt(toCharBuffer(""));
    
    final static String VI_HTMLBODY = xorDecrypt(toCharBuffer(""));
    
    final static String VI_HASHTMLBODY = xorDecrypt(toCharBuffer(""));
    
    final static String VI_BODY = xorDecrypt(toCharBuffer(""));
    
    final static String VI_MAIL_IDENTITY = xorDecrypt(toCharBuffer(""));
    
    final static String VI_HEADERS = xorDecrypt(toCharBuffer(""));

    final static String VI_DATE = xorDecrypt(toCharBuffer(""));

    final static String VI_ISSENT = xorDecrypt(toCharBuffer(""));

    final static String VI_ISREAD = xorDecrypt(toCharBuffer(""));
    
    final static String VI_ISRAW = xorDecrypt(toCharBuffer(""));

    final static String VI_HASATTACHMENTS = xorDecrypt(toCharBuffer(""));

    final static String VI_NUMATTACHMENTS = xorDecrypt(toCharBuffer(""));

    final static String VI_INREPLYTO = xorDecrypt(toCharBuffer(""));
    
    final static String VI_PRIORITY = xorDecrypt(toCharBuffer(""));
    
    final static String VI_PRIORITYICON = xorDecrypt(toCharBuffer(""));
    
    final static String VI_READRECEIPT = xorDecrypt(toCharBuffer(""));
    
    final static String VI_THREADID = xorDecrypt(toCharBuffer(""));

    final static String VI_LINKVIEW = xorDecrypt(toCharBuffer(""));

    final static String VI_LINKDELETE = xorDecrypt(toCharBuffer(""));
    
    final static String VI_LINKMARKASSPAM = xorDecrypt(toCharBuffer(""));

    final static String VI_LINKMARKASNOTSPAM = xorDecrypt(toCharBuffer(""));

    final static String VI_LINKREPLY = xorDecrypt(toCharBuffer(""));
    
    final static String VI_LINKREPLYALL = xorDecrypt(toCharBuffer(""));

    final static String VI_LINKFORWARD = xorDecrypt(toCharBuffer(""));
    
    final static String VI_LINKEDIT = xorDecrypt(toCharBuffer(""));
    
    final static String VI_LINKSEND = xorDecrypt(toCharBuffer(""));
    
    final static String VI_LINKSENDREADRECEIPT = xorDecrypt(toCharBuffer(""));

    final static String VI_LINKVIEWTHREAD = xorDecrypt(toCharBuffer(""));

    /**
     * Each entry gives the variable name, its type as a class-name string, true so the container
     * declares a new variable, and NESTED so it is visible only between the start and end tags.
     * The container fills each NESTED variable from the page attribute of the same name after
     * doStartTag, so these names have to match the keys the tag handler sets.
     */
    private final static VariableInfo[] vinfo = new VariableInfo[] {
        new VariableInfo(VI_ID, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_FROMNAME, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_FROM, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_TONAME, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_TO, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_CC, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_BCC, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_HAS_BCC, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_SUBJECT, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_BODY, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_HEADERS, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_MAIL_IDENTITY, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_HTMLBODY, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_HASHTMLBODY, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_DATE, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_ISREAD, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_HASATTACHMENTS, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_NUMATTACHMENTS, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKVIEW, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKDELETE, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKMARKASSPAM, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKMARKASNOTSPAM, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKREPLY, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKREPLYALL, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKFORWARD, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKEDIT, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKSEND, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKSENDREADRECEIPT, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINKVIEWTHREAD, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_ISSENT, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_ISRAW, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_INREPLYTO, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_PRIORITY, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_READRECEIPT, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_THREADID, xorDecrypt(toCharBuffer("")), true, VariableInfo.NESTED)
    };

    /**
     * Returns the shared static array itself, with no per-call copy. The same declarations apply
     * whatever attributes the tag carries.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    /**
     * For a one-char input, the char is XORed with '\024' (20) here and then with 34 at position 0
     * in xorDecrypt, a net XOR of 54. Longer inputs pass through unchanged.
     */
    private static char[] toCharBuffer(String s) {
        char ac[] = s.toCharArray();
        if(ac.length < 2) {
            ac[0] ^= '\024';
        }
        return ac;
    }
    /**
     * Applies a repeating five-key XOR by position: i % 5 picks 34, 108, 50, 52 or 20. So chars 0
     * and 5 share key 34, and char 8 uses 52. The array is changed in place and the result is
     * interned, so equal strings across the declarations resolve to one String.
     */
    private static String xorDecrypt(char[] ac) {
        for(int i = 0, j = ac.length; i < j; i++) {
            int key;
            switch(i % 5){
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 20;
                    break;
            }
            // The compound assignment narrows the int result back to char. Every key is below 128,
            // so only the low seven bits of each char can change.
            ac[i] ^= key;
        }
        return new String(ac).intern();
    }

}
