/*
 * Declares the four columnsort_ String variables that ColumnSortTag sets, visible from the start
 * tag on.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ColumnSortTei extends TagExtraInfo implements TeiClasses {

    private static final VariableInfo[] vinfo = new VariableInfo[]{
            new VariableInfo(ColumnSortTei.SORTING, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(ColumnSortTei.LINKSORTASC, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(ColumnSortTei.LINKSORTDESC, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(ColumnSortTei.LINKTOGGLESORTING, "java.lang.String", true, VariableInfo.AT_BEGIN),
    };


    /**
     * The three SORTING_ values are not variable names but the values of currentsorting, so they
     * carry no prefix.
     */
    static final String SORTING_DESC = "descending";
    static final String SORTING_ASC = "ascending";
    static final String SORTING_NONE = "none";
    static final String SORTING = ColumnSortTei.nameBase + "currentsorting";
    static final String LINKSORTDESC = ColumnSortTei.nameBase + "linksortdescending";
    static final String LINKSORTASC = ColumnSortTei.nameBase + "linksortascending";
    static final String LINKTOGGLESORTING = ColumnSortTei.nameBase + "linktogglesorting";


    /**
     * Prefix for the variable names; for example, SORTING becomes "columnsort_currentsorting".
     */
    private static final String nameBase = "columnsort_";


    /**
     * Returns the same four-entry array for every use of the tag.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
}
