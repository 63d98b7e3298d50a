/*
 * Publishes, as objectcount_numobjects, the length of an object array looked up through
 * findAttribute. The array is Base_Objects unless a listname attribute names another.
 */
package com.valnorel.jsp.tags;

import com.welrelor.util.LeveledLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ObjectCountTag extends TagSupport
{
   private String listName;
   public int doStartTag() 
      throws JspException
   {
      try
      {
         if (listName == null)
         {
            listName = "Base_Objects";
         
         }
         Object[] objects = (Object[])pageContext.findAttribute(listName);
         
         // A missing attribute counts as 0. A value that is not an Object array fails the cast and
         // surfaces as a JspTagException.
         int num = (objects == null) ? 0 : objects.length;        
         
         pageContext.setAttribute(ObjectCountTei.NUMOBJECTS, new Integer(num));
                  
         return EVAL_BODY_INCLUDE;
      }
      catch (Exception ex)
      {
         LeveledLogger.getInstance().log(0, ex);
         throw new JspTagException("ObjectCountTag: " + ex.getMessage());
      
      }
   }
   
   public void setListname(String s)
   {
      listName = s;
   }
   
  public int doEndTag() throws JspException 
  {
     reset();
     return super.doEndTag();
  }

  private void reset() 
  { 
     listName = null;
  }
}
