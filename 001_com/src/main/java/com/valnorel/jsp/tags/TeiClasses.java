/*
 * Class-name strings that the package's VariableInfo tables give as scripting-variable types.
 */
package com.valnorel.jsp.tags;

public interface TeiClasses
{
  public static final String
    CL_DATE = "java.util.Date"
  , CL_LONG = "java.lang.Long"
  , CL_INTEGER = "java.lang.Integer"
  , CL_BOOLEAN = "java.lang.Boolean"
  , CL_STRING = "java.lang.String"
  ;
}
