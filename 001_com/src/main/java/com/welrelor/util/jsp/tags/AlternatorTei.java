/*
 * Declares to the JSP translator one String scripting variable, visible only inside the tag's
 * body, named by the tag's name attribute to match the page attribute that AlternatorTag sets.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class AlternatorTei extends TagExtraInfo
{
    public javax.servlet.jsp.tagext.VariableInfo[] getVariableInfo(TagData data)
    {
       // The name is taken from translation-time attribute data, so the cast to String holds only
       // when the name is given as a literal.
       String attName = (String)data.getAttribute("name");
       javax.servlet.jsp.tagext.VariableInfo[] res = new javax.servlet.jsp.tagext.VariableInfo[1];
       javax.servlet.jsp.tagext.VariableInfo r =
           new javax.servlet.jsp.tagext.VariableInfo(attName,
                                                     "java.lang.String",
                                                     true,
                                                     VariableInfo.NESTED);
       res[0] = r;
       return res;
    }
}
