/*
 * Declares to the JSP translator the scripting variables that MessageBoardTag publishes, so a page
 * can use them by name inside the tag body. Each entry is declared new and NESTED, which makes it
 * visible only between the start and end tags. Its class must match the object the tag stores,
 * such as Long for the id and Integer for the unread count. The string constants repeat the same
 * names for other classes in this package.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MessageBoardTei extends TagExtraInfo implements TeiClasses 
{
   /**
    * The names here are literals, not the constants below. Renaming an attribute therefore means
    * changing the tag, this array and the constant together.
    */
   private static VariableInfo[] vinfo = new VariableInfo[] {
              new VariableInfo ("messageboard_id", "java.lang.Long", true, VariableInfo.NESTED),
              new VariableInfo ("messageboard_linkview", "java.lang.String", true, VariableInfo.NESTED),
              new VariableInfo ("messageboard_linkcompose", "java.lang.String", true, VariableInfo.NESTED),              
              new VariableInfo ("messageboard_linkdeleteselected", "java.lang.String", true, VariableInfo.NESTED),
              new VariableInfo ("messageboard_linkmarkselectedread", "java.lang.String", true, VariableInfo.NESTED),              
              new VariableInfo ("messageboard_linkmarkselectedunread", "java.lang.String", true, VariableInfo.NESTED),              
              new VariableInfo ("messageboard_canpost", "java.lang.Boolean", true, VariableInfo.NESTED),              
              new VariableInfo ("messageboard_candelete", "java.lang.Boolean", true, VariableInfo.NESTED),              
              new VariableInfo ("messageboard_name", "java.lang.String", true, VariableInfo.NESTED),
              new VariableInfo ("messageboard_numnew", "java.lang.Integer", true, VariableInfo.NESTED),
   };
   
   static final String NUMNEW              = "messageboard_numnew";
   static final String LINK_MARK_SELECTED_UNREAD      = "messageboard_linkmarkselectedunread";
   static final String LINK_MARK_SELECTED_READ        = "messageboard_linkmarkselectedread";
   static final String LINK_DELETE_SELECTED           = "messageboard_linkdeleteselected";
   static final String LINK_COMPOSE        = "messageboard_linkcompose";
   static final String LINK_MSGBOARD       = "messageboard_linkview";
   static final String NAME                = "messageboard_name";
   static final String CAN_DELETE          = "messageboard_candelete";
   static final String CAN_POST            = "messageboard_canpost";   
   static final String ID                  = "messageboard_id";
                             
   private static final String nameBase = "messageboard_";
   
   /**
    * Every call returns the same shared array. TagData is not consulted, so the declared variables
    * never depend on tag attributes.
    */
   public VariableInfo[] getVariableInfo(TagData data)
   {
      return vinfo;
   
   }
}
