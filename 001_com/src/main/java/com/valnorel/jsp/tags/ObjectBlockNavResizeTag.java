/*
 * Prints a link to the current listing page with a new block size, reusing the URL builder of the
 * nearest enclosing ObjectBlockNavTag. The builder is shared, so the BlockSize set here stays on
 * it, and each later resize tag in the same body overwrites it.
 */
package com.valnorel.jsp.tags;

import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class ObjectBlockNavResizeTag extends TagSupport 
{  
   private String blockSize;
   
   public int doStartTag()
         throws JspException
   {
      try
      {
         // Obtain the enclosing ObjectBlockNavTag
         Tag parent = getParent();
         // Walks up the tag tree past unrelated tags. The builder exists only while the enclosing
         // ObjectBlockNavTag is open, because its doEndTag drops it.
         while (parent != null && !(parent instanceof ObjectBlockNavTag)) 
         {
            parent = parent.getParent();
         }

         if (parent == null) 
         {
            throw new JspException("Enclosing ObjectBlockNavTag not found");
         }

         ServletUrlBuilder reqPB =
             ((ObjectBlockNavTag) parent).getRequestParameterBearer();

         // Set the requested block size
         reqPB.setParameter("BlockSize", blockSize);

         // Write the link to the current page with the new block size
         pageContext.getOut().print(reqPB.buildUrl());
         
         return SKIP_BODY;
      }
      catch (Exception e) 
      {
         // Any failure, such as a missing parent or a write error, becomes a JspException whose
         // text includes the original exception.
         throw new JspException("ObjectBlockNavResizeTag: " + e);
      }
   } 
   
   public void setSize(String s)
   {
      blockSize = s;
   }
   
  public int doEndTag() throws JspException 
  {
     reset();
     return super.doEndTag();
  }

  private void reset() 
  { 
     blockSize = null;
  }
}
