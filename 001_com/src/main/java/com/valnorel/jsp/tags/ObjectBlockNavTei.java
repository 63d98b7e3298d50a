/*
 * Declares the scripting variables that ObjectBlockNavTag stores, so a page can use them by name
 * inside its body. Each is a new NESTED variable visible only between the tag's start and end.
 * Counts and indexes are Integer, the has-next and has-previous flags are Boolean, and links are
 * String. ObjectBlockNavTag passes these constants to pageContext.setAttribute, which keeps the
 * two classes in step.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ObjectBlockNavTei extends TagExtraInfo implements TeiClasses 
{
   /**
    * startindex and endindex are the 1-based first and last positions shown, for example 31 and 40
    * for a 15-row block at start 30 in a list of 40. currentblocksize is the requested size, and
    * actualblocksize is the number actually in the window.
    */
   private static final VariableInfo[] vinfo = new VariableInfo[] {
              new VariableInfo ("objectblocknavigation_startindex", "java.lang.Integer", true, VariableInfo.NESTED),
              new VariableInfo ("objectblocknavigation_endindex", "java.lang.Integer", true, VariableInfo.NESTED),              
              new VariableInfo ("objectblocknavigation_total", "java.lang.Integer", true, VariableInfo.NESTED),
              new VariableInfo ("objectblocknavigation_linkprevblock", "java.lang.String", true, VariableInfo.NESTED),
              new VariableInfo ("objectblocknavigation_linknextblock", "java.lang.String", true, VariableInfo.NESTED),
              new VariableInfo ("objectblocknavigation_currentblocksize", "java.lang.Integer", true, VariableInfo.NESTED),
              new VariableInfo ("objectblocknavigation_actualblocksize", "java.lang.Integer", true, VariableInfo.NESTED),
              new VariableInfo ("objectblocknavigation_linkresizeblock", "java.lang.String", true, VariableInfo.NESTED),
              new VariableInfo ("objectblocknavigation_hasnextblock", "java.lang.Boolean", true, VariableInfo.NESTED),              
              new VariableInfo ("objectblocknavigation_hasprevblock", "java.lang.Boolean", true, VariableInfo.NESTED),
   };
   
   static final String ACTUALBLOCKSIZE             = "objectblocknavigation_actualblocksize";
   static final String CURRENTBLOCKSIZE            = "objectblocknavigation_currentblocksize";
   static final String LINKRESIZEBLOCK             = "objectblocknavigation_linkresizeblock";
   static final String HASPREVBLOCK                = "objectblocknavigation_hasprevblock";
   static final String HASNEXTBLOCK                = "objectblocknavigation_hasnextblock";
   static final String LINKNEXTBLOCK               = "objectblocknavigation_linknextblock";
   static final String LINKPREVBLOCK               = "objectblocknavigation_linkprevblock";
   static final String TOTAL                       = "objectblocknavigation_total";
   static final String ENDINDEX                    = "objectblocknavigation_endindex";
   static final String STARTINDEX                  = "objectblocknavigation_startindex";
                             
   private static final String nameBase = "objectblocknavigation_";
   
   /**
    * Returns the same static array for every use of the tag, ignoring TagData.
    */
   public VariableInfo[] getVariableInfo(TagData data)
   {
      return vinfo;
   
   }
}
