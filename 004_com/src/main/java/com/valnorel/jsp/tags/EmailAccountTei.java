/*
 * Tells the JSP translator which scripting variables the account tag exposes: sixteen entries,
 * each newly declared and NESTED, so they exist only inside the tag's body. The container fills
 * each variable from the page attribute of the same name, so every name here has to match one that
 * EmailAccountTag sets. Names and type names are decoded from char arrays at class load, with the
 * same XOR scheme as the tag but with different keys.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailAccountTei extends TagExtraInfo implements TeiClasses {
    
    /**
     * These variable names are decoded before vinfo below because static fields initialize in
     * textual order. If vinfo were moved above them, its entries would receive null names.
     */
    final static String VI_ID               = decodeString(toChars(""));
    final static String VI_IS_NEW           = decodeString(toChars(""));
    final static String VI_USER_NAME        = decodeString(toChars(""));
    final static String VI_PASSWORD         = decodeString(toChars(""));
    final static String VI_SERVER_NAME      = decodeString(toChars(""));
    final static String VI_PORT             = decodeString(toChars(""));
    final static String VI_TO_FOLDER        = decodeString(toChars(""));
    final static String VI_LEAVE_ON_SERVER  = decodeString(toChars(""));
    final static String VI_AS_DAEMON        = decodeString(toChars(""));
    final static String VI_ON_LOGIN         = decodeString(toChars(""));
    final static String VI_SSL              = decodeString(toChars(""));
    final static String VI_LINKEDIT         = decodeString(toChars(""));
    final static String VI_LINKDELETE       = decodeString(toChars(""));
    final static String VI_LINKCHECK        = decodeString(toChars(""));
    final static String VI_LINKPOST         = decodeString(toChars(""));
    
    /**
     * Each entry pairs a variable name with the Java type name the translator uses to declare it,
     * and true asks for a new declaration. Order here does not have to follow the tag's
     * setAttribute order. One entry takes its name straight from a decoded literal rather than
     * from a VI_ constant.
     */
    private static VariableInfo [] vinfo = new VariableInfo[] {
        new VariableInfo(
            VI_ID, 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
        new VariableInfo(
            VI_USER_NAME, 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
        new VariableInfo(
            VI_PASSWORD, 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
        new VariableInfo(
            VI_SERVER_NAME, 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
        new VariableInfo(
            VI_PORT, 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
        new VariableInfo(
            VI_TO_FOLDER, 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
        new VariableInfo(
            VI_IS_NEW, 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
        new VariableInfo(
            VI_LEAVE_ON_SERVER, 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
        new VariableInfo(
            VI_AS_DAEMON, 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
        new VariableInfo(
            VI_ON_LOGIN, 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
        new VariableInfo(
            VI_SSL, 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
        new VariableInfo(
            VI_LINKEDIT, 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
        new VariableInfo(
            VI_LINKDELETE, 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
        new VariableInfo(
            VI_LINKCHECK, 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
        new VariableInfo(
            decodeString(toChars("")), 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
        new VariableInfo(
            VI_LINKPOST, 
            decodeString(toChars("")), 
            true, 
            VariableInfo.NESTED),
    };
    
    
    /**
     * Ignores TagData and returns the same static array on every call, so the variable set never
     * depends on tag attributes. A caller that changed the array would change it for every page.
     */
    public VariableInfo[] getVariableInfo(TagData data) { 
        return vinfo;
    }
    
    
    /**
     * Arrays shorter than two chars get their first char XORed with 76 before decodeString runs;
     * other arrays are returned as given.
     */
    private static char[] toChars(String s) {
        char[] ca = s.toCharArray();
        if (ca.length < 2) {
            ca[0] ^= 76;
        }
        return ca;
    }
    
    /**
     * The keys cycle by position mod 5 (2, 77, 56, 69, 76) and differ from the tag classes' keys,
     * so text prepared for one class does not decode the same way in another. The result is
     * interned.
     */
    private static String decodeString(char[] ca) {
        int len = ca.length;
        for (int i=0; i<len; i++) {
            ca[i] ^= (i%5 == 0 ? 2 :
                        i%5 == 1 ? 77 :
                        i%5 == 2 ? 56 :
                        i%5 == 3 ? 69 :
                        76);
        }
        return new String(ca).intern();
    }
    
}
