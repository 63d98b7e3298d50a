/*
 * Declares objectcount_numobjects, the Integer that ObjectCountTag sets, as a new scripting
 * variable visible only inside the tag body; every call returns the same array.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ObjectCountTei extends TagExtraInfo implements TeiClasses 
{
   private static VariableInfo[] vinfo = new VariableInfo[] {
              new VariableInfo (ObjectCountTei.NUMOBJECTS, "java.lang.Integer", true, VariableInfo.NESTED),   
   };
   
   
   static final String NUMOBJECTS = "objectcount_numobjects";
                             
   private static final String nameBase = "objectcount_";
   
   public VariableInfo[] getVariableInfo(TagData data)
   {
      return vinfo;
   
   }
}
