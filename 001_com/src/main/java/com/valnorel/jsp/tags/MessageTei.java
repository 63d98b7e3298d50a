/*
 * Declares the scripting variables that MessageTag stores, so a JSP page can refer to them inside
 * the tag body. Every entry is a newly declared NESTED variable, visible only within the body. Its
 * class name must match the object the tag puts in the page context: Long for the id, Date for the
 * date, Boolean for the flags and String for text and links. The VI_ constants hold the same names
 * for other code in the package.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MessageTei extends TagExtraInfo implements TeiClasses 
{
   /**
    * There are thirteen entries, one for each attribute set in MessageTag.doStartTag; adding an
    * attribute there needs a matching entry here to become a scripting variable.
    */
   private static VariableInfo[] vinfo = new VariableInfo[] {
              new VariableInfo ("message_id", "java.lang.Long", true, VariableInfo.NESTED),
              new VariableInfo ("message_fromname", "java.lang.String", true, VariableInfo.NESTED),
              new VariableInfo ("message_fromusername", "java.lang.String", true, VariableInfo.NESTED),
              new VariableInfo ("message_subject", "java.lang.String", true, VariableInfo.NESTED),              
              new VariableInfo ("message_body", "java.lang.String", true, VariableInfo.NESTED),
              new VariableInfo ("message_hashtmlbody", "java.lang.Boolean", true, VariableInfo.NESTED),   
              new VariableInfo ("message_htmlbody", "java.lang.String", true, VariableInfo.NESTED),              
              new VariableInfo ("message_date", "java.util.Date", true, VariableInfo.NESTED),
              new VariableInfo ("message_isread", "java.lang.Boolean", true, VariableInfo.NESTED),              
              new VariableInfo ("message_hasattachments", "java.lang.Boolean", true, VariableInfo.NESTED),
              new VariableInfo ("message_linkview", "java.lang.String", true, VariableInfo.NESTED),
              new VariableInfo ("message_linkdelete", "java.lang.String", true, VariableInfo.NESTED),              
              new VariableInfo ("message_linkreply", "java.lang.String", true, VariableInfo.NESTED),              
   };
   
   static final String VI_LINKREPLY             = "message_linkreply";
   static final String VI_LINKDELETE            = "message_linkdelete";
   static final String VI_LINKVIEW              = "message_linkview";
   static final String VI_HASATTACHMENTS        = "message_hasattachments";
   static final String VI_ISREAD                = "message_isread";
   static final String VI_DATE                  = "message_date";
   static final String VI_HTMLBODY              = "message_htmlbody";
   static final String VI_HASHTMLBODY           = "message_hashtmlbody";
   static final String VI_BODY                  = "message_body";
   static final String VI_SUBJECT               = "message_subject";
   static final String VI_FROMUSERNAME          = "message_fromusername";
   static final String VI_FROMNAME              = "message_fromname";
   static final String VI_ID                    = "message_id";

   private static final String nameBase = "message_";
   
   /**
    * Returns the shared static array on every call, whatever the TagData.
    */
   public VariableInfo[] getVariableInfo(TagData data)
   {
      return vinfo;
   }

}
