/*
 * Fully qualified Java class names that implementing classes can use as VariableInfo type names.
 */
package com.valnorel.jsp.tags;

/**
 * Class names of the TagExtraInfo attributes
 */
public interface TeiClasses
{
    static final String  CL_STRING		= "java.lang.String";
    static final String  CL_BOOLEAN		= "java.lang.Boolean";
    static final String  CL_INTEGER		= "java.lang.Integer";
    static final String  CL_LONG		= "java.lang.Long";
    static final String  CL_DATE		= "java.util.Date";
}
