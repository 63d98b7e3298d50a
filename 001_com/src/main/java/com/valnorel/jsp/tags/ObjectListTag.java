/*
 * Repeats its body once for each element of an object array, taken from Base_Objects or a named
 * attribute, optionally limited to folders or to items. Before each pass, outItem puts the element
 * into page scope as Base_Folder or Base_Item, where MessageBoardTag and MessageTag look it up,
 * together with an iteration counter and is-folder and is-item flags. Both doStartTag and
 * doAfterBody call outItem, and its return value decides whether another pass follows. doEndTag
 * removes both page attributes and restores the defaults, so a reused handler starts fresh.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.TreeNode;
import com.welrelor.util.LeveledLogger;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ObjectListTag extends BodyTagSupport
{
   private int counter;
   private int index;
   private Object[] objects;   
   private String listName;
   private boolean listFolders = true;
   private boolean listItems = true;
   private boolean publishFolder;
   
   public int doEndTag() throws JspException 
   {
      pageContext.removeAttribute("Base_Folder", PageContext.PAGE_SCOPE);
      pageContext.removeAttribute("Base_Item", PageContext.PAGE_SCOPE);      
      reset();
      return super.doEndTag();
   }

   /**
    * The buffered output of the pass just finished is copied to the enclosing writer and then
    * cleared, so each element's rendering appears once.
    */
   public int doAfterBody() throws JspTagException
   {
      BodyContent bc = getBodyContent();

      try 
      {
         bc.writeOut(getPreviousOut());
      }
      catch(IOException e) 
      {
         throw new JspTagException("ObjectListTag: " + e.getMessage());
      } 
      bc.clearBody();
      return outItem(); 
   }

   private int outItem()
   {
      if (objects == null || index >= objects.length) 
      {
         return SKIP_BODY;
      }
   
      Object o = objects[index];

      // Only TreeNode elements whose isContainer is true count as folders; every other element,
      // including non-TreeNode objects, is treated as an item.
      boolean isFolder = false;
      
      TreeNode folder = null;
      if (o instanceof TreeNode)
      {
         folder = (TreeNode)o;
         isFolder = folder.isContainer();
      }

      // An element dropped by the type filter gets no body pass; the loop moves on to the next one.
      if (isFolder ? !listFolders : !listItems)
      {
         index++;
         return outItem();
      }

      if (isFolder)
      {
         // The counter advances only for elements that get a pass, so it numbers the shown
         // elements from 0, while index walks every element.
         pageContext.setAttribute(ObjectListTei.ATTR_ITERATION_COUNTER, new Integer(counter++));
         pageContext.setAttribute("Base_Folder", o, PageContext.PAGE_SCOPE);
         pageContext.setAttribute(ObjectListTei.IS_FOLDER, Boolean.TRUE, PageContext.PAGE_SCOPE);
         pageContext.setAttribute(ObjectListTei.IS_ITEM, Boolean.FALSE, PageContext.PAGE_SCOPE);
      }
      else
      {
         pageContext.setAttribute(ObjectListTei.ATTR_ITERATION_COUNTER, new Integer(counter++));
         pageContext.setAttribute("Base_Item", o, PageContext.PAGE_SCOPE);
         pageContext.setAttribute(ObjectListTei.IS_FOLDER, Boolean.FALSE, PageContext.PAGE_SCOPE);
         pageContext.setAttribute(ObjectListTei.IS_ITEM, Boolean.TRUE, PageContext.PAGE_SCOPE);
         
         // When outputfolder is on, an item that is a TreeNode has its parent node published as
         // Base_Folder. Otherwise a Base_Folder set for an earlier folder stays until it is
         // replaced or doEndTag removes it.
         if (publishFolder && folder != null)
         {
            pageContext.setAttribute("Base_Folder", folder.getParentNode(), 
               PageContext.PAGE_SCOPE);
         }
      } 
      
      index++;
      // EVAL_BODY_AGAIN has the same value as EVAL_BODY_BUFFERED, so when doStartTag returns it,
      // the body starts buffered, which doAfterBody relies on.
      return EVAL_BODY_AGAIN;

   }
   
   public int doStartTag() throws JspException 
   {
      try
      {
         if (listName == null)
         {
            listName = "Base_Objects";
         
         }
         objects = (Object[])pageContext.findAttribute(listName);
         return outItem();
      }
      catch (Exception ex)
      {
         LeveledLogger.getInstance().log(0, ex);
         throw new JspTagException("ObjectListTag: " + ex.getMessage());
      }
   }  
   
   public void setOutputfolder(boolean b)
   {
      publishFolder = b;
   }
   
   public void setListname(String s)
   {
      listName = s;
   }
   
   /**
    * Any value other than items or folders leaves both kinds listed, and a null value throws
    * NullPointerException.
    */
   public void setType(String s)
   {
      if (s.equals("items"))
      {      
         listFolders = false;
      }
      if (s.equals("folders"))
      {
         listItems = false;
      }
   }

   private void reset() 
   { 
      objects = null;
      index = 0;
      counter = 0;
      listFolders = true;
      listItems = true;   
      listName = null;
      publishFolder = false;
   }
}
