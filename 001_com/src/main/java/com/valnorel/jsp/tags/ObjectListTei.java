/*
 * Declares the three Integer and Boolean scripting variables that ObjectListTag sets before each
 * pass, as new NESTED variables visible only inside its body. The constants name the same
 * attributes for use by that tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ObjectListTei extends TagExtraInfo implements TeiClasses 
{
   private static VariableInfo[] vinfo = new VariableInfo[] {
              new VariableInfo (ObjectListTei.ATTR_ITERATION_COUNTER, "java.lang.Integer", true, VariableInfo.NESTED),
              new VariableInfo (ObjectListTei.IS_ITEM, "java.lang.Boolean", true, VariableInfo.NESTED),
              new VariableInfo (ObjectListTei.IS_FOLDER, "java.lang.Boolean", true, VariableInfo.NESTED),   
   };
   
   static final String IS_ITEM                  = "objectlist_isitem";
   static final String IS_FOLDER                   = "objectlist_isfolder";                 
   static final String ATTR_ITERATION_COUNTER     = "objectlist_iterationcounter";
                             
   private static final String nameBase = "objectlist_";
   
   public VariableInfo[] getVariableInfo(TagData data)
   {
      return vinfo;
   
   }
}
