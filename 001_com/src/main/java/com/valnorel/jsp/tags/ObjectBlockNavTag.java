/*
 * Works out the current window over a long object list and publishes its bounds, sizes, flags and
 * previous and next links to the tag body. The start and size come from request attributes,
 * request parameters and a user preference. The total comes from the BlockList stored in the
 * session under Base_BlockNav. One WapUrlBuilder, aimed at the servlet named for the group in
 * Manage_GroupName, builds both links. It is then left without BlockStart and BlockSize for nested
 * ObjectBlockNavResizeTag tags, which reach it through getRequestParameterBearer until doEndTag
 * clears it.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.BlockList;
import com.welrelor.freedom.web.ObjectGroupNames;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ObjectBlockNavTag extends TagSupport 
{
   private WapUrlBuilder reqparams;
   
   ServletUrlBuilder getRequestParameterBearer()
   {
      return reqparams;
   }
   
   /**
    * The start is chosen in order. A Base_ActualBlockStart request attribute wins, a
    * Base_FolderChanged attribute resets it to 0, and otherwise the BlockStart parameter is
    * parsed, with a missing one meaning 0. A non-numeric value throws NumberFormatException, which
    * doStartTag turns into a JspTagException.
    */
   private int getStart()
   {
      Integer istart = (Integer) pageContext.getRequest().
         getAttribute("Base_ActualBlockStart");
         
      if (istart != null)
      {
         return istart.intValue();
      }
      else if (pageContext.getRequest().getAttribute(
            "Base_FolderChanged") != null)
         return 0;
      else
      {
         String sstart = reqparams.getParameter("BlockStart");
         if (sstart == null)
            return 0;
         else
            return Integer.parseInt(sstart);
      }
   }
   
   /**
    * After a folder change the BlockSize parameter is ignored. The size then falls back to the
    * web_defaultnrows preference, and finally to 15 rows.
    */
   private int getSize(HttpSession session) throws Exception
   {
      String size = null;
      
      if (pageContext.getRequest().getAttribute(
            "Base_FolderChanged") != null)
      {
         size = null;
      }
      else
      {
         size = reqparams.getParameter("BlockSize");
      }
      
      if (size == null)
         size = BaseServlet.getWebPreference(session, 
                  "web_defaultnrows");
                  
      if (size == null)
         return 15;
      
      return Integer.parseInt(size);
   }
   
   public int doStartTag() throws JspException
   {
      try
      {
         String gname = (String)pageContext.findAttribute("Manage_GroupName");

         int gtype = ObjectGroupNames.indexOfGroupName(gname);

         String servlet = ObjectGroupNames.getSingularLabel(gtype);

         reqparams = new WapUrlBuilder(this, pageContext);
         reqparams.setServletName(servlet);

         String customPage = reqparams.getParameter("CustomPage");
         reqparams.getParameter("Action");

         reqparams.retainParameters(ObjectGroupNames.getGroupServiceNames(gtype));

         if (customPage != null)
            reqparams.setParameter("CustomPage", customPage);

         int size = getSize(pageContext.getSession());
         int start = getStart();
         int end = start + size;
         int total = ((BlockList)pageContext.getSession().
                 getAttribute("Base_BlockNav")).getTotalCount();

         // Clamps the window to the list. With start 30, size 15 and total 40, end becomes 40,
         // actualSize 10 and the displayed range 31 to 40. A start past the end, such as 50, is
         // pulled back to 40, which gives an empty window.
         if (end > total) 
         {
            end = total;
            if (start > end)
               start = end;
         }

         int actualSize = end - start;
         // The display start is 1-based, and 0 for an empty window.
         int displayStart = actualSize == 0 ? 0 : start + 1;

         pageContext.setAttribute(ObjectBlockNavTei.STARTINDEX, new Integer(displayStart));
         pageContext.setAttribute(ObjectBlockNavTei.ENDINDEX, new Integer(end));
         pageContext.setAttribute(ObjectBlockNavTei.TOTAL, new Integer(total));
         pageContext.setAttribute(ObjectBlockNavTei.CURRENTBLOCKSIZE, new Integer(size));
         pageContext.setAttribute(ObjectBlockNavTei.ACTUALBLOCKSIZE, new Integer(actualSize));
         pageContext.setAttribute(ObjectBlockNavTei.HASNEXTBLOCK, new Boolean(end < total));
         pageContext.setAttribute(ObjectBlockNavTei.HASPREVBLOCK, new Boolean(start > 0));

         // The previous link steps back one block but never below 0. The next link uses start +
         // size without clamping; hasNextBlock tells the page whether to show it.
         int prevStart = start - size;

         if (prevStart < 0) prevStart = 0;

         String raction = (String) pageContext.findAttribute("Base_RepeatAction");

         if (raction == null)
            raction = "ViewFolder";

         reqparams.setParameter("Action", raction);

         TreeNode folder = (TreeNode) pageContext.findAttribute("Base_Folder");

         if (folder != null)
         {
            reqparams.setParameter("IDFolder", 
               Long.toString(folder.getContent()));
         }

         reqparams.setParameter("BlockStart", Integer.toString(prevStart));
         pageContext.setAttribute(ObjectBlockNavTei.LINKPREVBLOCK, reqparams.buildUrl());

         int nextStart = start + size;

         reqparams.setParameter("BlockStart", Integer.toString(nextStart));
         pageContext.setAttribute(ObjectBlockNavTei.LINKNEXTBLOCK, reqparams.buildUrl());

         // With these removed, a resize tag that uses the builder gets a link carrying the new
         // BlockSize and no start position.
         reqparams.removeParameter("BlockStart");
         reqparams.removeParameter("BlockSize");
      }
      catch (Exception ex)
      {
         LeveledLogger.getInstance().log(0, ex);
         throw new JspTagException(ex.getMessage());
      }
      
      return EVAL_BODY_INCLUDE;
   }
   
   public int doEndTag() throws JspException 
   {
     reset();
     return super.doEndTag();
   }

   private void reset() 
   { 
      reqparams = null;
   }   
}
