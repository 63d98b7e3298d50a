/*
 * Tag-extra-info for the calendar task tag, telling the JSP translator which scripting variables
 * exist inside the tag body. The variable names are static constants, each produced at class load
 * by the same two private helpers. vinfo pairs each name with a type string, marks it as newly
 * declared, and limits it to NESTED scope. The container then fills each variable from the
 * page-scope attribute of the same name, which the tag handler sets in doStartTag. getVariableInfo
 * ignores the tag's attributes and returns that one array.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarTaskTei extends TagExtraInfo implements TeiClasses {

    static final String nameBase = decode(stringToChars(""));

    /**
     * The name constants are initialized in textual order before vinfo, which is declared after
     * them. Moving vinfo above any of them would hand VariableInfo a null name.
     */
    static final String VI_ID = decode(stringToChars(""));

    static final String VI_IDCALENDAR = decode(stringToChars(""));

    static final String VI_NAMECALENDAR = decode(stringToChars(""));

    static final String VI_TITLE = decode(stringToChars(""));

    static final String VI_LOCATION = decode(stringToChars(""));

    static final String VI_DESCRIPTION = decode(stringToChars(""));

    static final String VI_HASDUEDATE = decode(stringToChars(""));

    static final String VI_ISDONE = decode(stringToChars(""));

    static final String VI_ISOVERDUE = decode(stringToChars(""));

    static final String VI_END = decode(stringToChars(""));

    static final String VI_ENDDAY = decode(stringToChars(""));

    static final String VI_ENDMONTH = decode(stringToChars(""));

    static final String VI_ENDYEAR = decode(stringToChars(""));

    static final String VI_ENDHOUR = decode(stringToChars(""));

    static final String VI_ENDMINUTE = decode(stringToChars(""));

    static final String VI_ENDDATE = decode(stringToChars(""));

    static final String VI_ENDTIME = decode(stringToChars(""));

    static final String VI_LINK_EDIT = decode(stringToChars(""));

    static final String VI_LINK_VIEW = decode(stringToChars(""));

    static final String VI_LINK_DELETE = decode(stringToChars(""));

    static final String VI_LINK_MARKCOMPLETED = decode(stringToChars(""));

    static final String VI_LINK_MARKNOTCOMPLETED = decode(stringToChars(""));

    static final String VI_ISNEW = decode(stringToChars(""));

    static final String VI_LINK_UPDATE = decode(stringToChars(""));

    static final String CAN_WRITE = decode(stringToChars(""));

    static final String CAN_DELETE = decode(stringToChars(""));

    static final String INDEX = decode(stringToChars(""));

    /**
     * Each VI_, permission and index constant appears here exactly once. The second argument is
     * the variable's type name, true makes the translator declare a new variable, and NESTED
     * limits visibility to between the start and end tags. Adding a variable the handler sets
     * means adding both a constant and an entry here.
     */
    private static final VariableInfo[] vinfo = new VariableInfo[] { new VariableInfo(VI_ID, decode(stringToChars("")), true,
            VariableInfo.NESTED), new VariableInfo(VI_IDCALENDAR, decode(stringToChars(""))
            , true, VariableInfo.NESTED), new VariableInfo(VI_NAMECALENDAR,
            decode(stringToChars("")), true, VariableInfo.NESTED),
            new VariableInfo(VI_TITLE , decode(stringToChars("")), true,
                    VariableInfo.NESTED), new VariableInfo(VI_LOCATION,
                    decode(stringToChars("")), true, VariableInfo.NESTED),
            new VariableInfo(VI_DESCRIPTION , decode(stringToChars("")),
                    true, VariableInfo.NESTED), new VariableInfo(
                    VI_HASDUEDATE, decode(stringToChars("")), true,
                    VariableInfo.NESTED), new VariableInfo(VI_ISDONE ,
                    decode(stringToChars("")), true,
                    VariableInfo.NESTED), new VariableInfo(VI_ISOVERDUE,
                    decode(stringToChars("")), true, VariableInfo.NESTED),
            new VariableInfo(VI_ENDDAY, decode(stringToChars("")), true,
                    VariableInfo.NESTED), new VariableInfo(VI_ENDMONTH,
                    decode(stringToChars("")), true, VariableInfo.NESTED),
            new VariableInfo(VI_ENDYEAR , decode(stringToChars("")), true,
                    VariableInfo.NESTED), new VariableInfo(VI_ENDHOUR,
                    decode(stringToChars("")), true, VariableInfo.NESTED),
            new VariableInfo(VI_ENDMINUTE, decode(stringToChars("")), true,
                    VariableInfo.NESTED), new VariableInfo(VI_ENDDATE,
                    decode(stringToChars("")), true, VariableInfo.NESTED),
            new VariableInfo(VI_ENDTIME , decode(stringToChars("")),
                    true, VariableInfo.NESTED), new VariableInfo(VI_END,
                    decode(stringToChars("")), true, VariableInfo.NESTED),
            new VariableInfo(VI_LINK_EDIT, decode(stringToChars("")), true,
                    VariableInfo.NESTED), new VariableInfo(VI_LINK_VIEW,
                    decode(stringToChars("")), true, VariableInfo.NESTED),
            new VariableInfo(VI_LINK_DELETE , decode(stringToChars("")),
                    true, VariableInfo.NESTED), new VariableInfo(
                    VI_LINK_UPDATE, decode(stringToChars("")), true,
                    VariableInfo.NESTED), new VariableInfo(
                    VI_LINK_MARKCOMPLETED , decode(stringToChars("")),
                    true, VariableInfo.NESTED), new VariableInfo(
                    VI_LINK_MARKNOTCOMPLETED, decode(stringToChars("")),
                    true, VariableInfo.NESTED),
            new VariableInfo(CAN_WRITE, decode(stringToChars("")),
                    true, VariableInfo.NESTED), new VariableInfo(
                    CAN_DELETE, decode(stringToChars("")), true,
                    VariableInfo.NESTED), new VariableInfo(INDEX ,
                    decode(stringToChars("")), true,
                    VariableInfo.NESTED), new VariableInfo(VI_ISNEW , decode(stringToChars("")), true,
            VariableInfo.NESTED) };

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.jsp.tagext.TagExtraInfo#getVariableInfo(javax.servlet.jsp.tagext.TagData)
     */
    public VariableInfo[] getVariableInfo(TagData data) {

        // The same array instance is returned for every use of the tag, whatever TagData holds, so
        // a caller that changed its elements would change them for all pages.
        return vinfo;
    }

    /**
     * Same pattern as in the tag handler, but with its own constant applied to one-character
     * input.
     */
    private static char [] stringToChars(String str) {
        char[] arr = str.toCharArray();
        if (arr.length < 2)
            arr[0] ^= 0x3c;
        return arr;
    }
    /**
     * XORs each character in place with a key repeating every five positions, then interns the
     * result so equal names share one String instance.
     */
    private static String decode(char [] arr) {
        for(int i = 0, l = arr.length; i < l;i++)
            arr[i] ^= (i % 5 == 0 ? 72 : (i % 5 == 1 ? 94 : (i % 5 == 2 ? 77 : (i % 5 == 3 ? 126 :  60))));
        return new String(arr).intern();
    }
}
