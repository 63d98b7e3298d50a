/*
 * Exposes the message-board folder found under Base_Folder to the tag body as page attributes.
 * These cover the delete and post flags, the resolved name, the id, the unread count and five
 * action links. One URL builder is set up once with the retained parameters, servlet name and
 * IDFolder. After that only its Action changes between buildUrl calls, so every link has the same
 * base and differs only in Action. All values are set before EVAL_BODY_INCLUDE, under the names
 * MessageBoardTei declares.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.MessageBoardCollection;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.tagext.TagSupport;

public class MessageBoardTag extends TagSupport
{  
   public int doStartTag()
   {
      // Get current folder
      MessageBoardCollection folder = (MessageBoardCollection)pageContext.findAttribute("Base_Folder");
      
      pageContext.setAttribute("messageboard_candelete", new Boolean(folder.canDelete()));
      pageContext.setAttribute("messageboard_canpost", new Boolean(folder.canPost()));
      // The name is resolved with the bundle code taken from the current session.
      pageContext.setAttribute("messageboard_name", folder.resolveName(BaseServlet.getBundleCode(pageContext.getSession())));
      pageContext.setAttribute("messageboard_id", new Long(folder.getId()));

      ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, pageContext);
      
      urlBuilder.retainParameters(MessageBoardServlet.PARAM_NAMES);  
      urlBuilder.setServletName(MessageBoardServlet.servletName); 
      
      // IDFolder is set before the first buildUrl, so all five links below carry it.
      urlBuilder.setParameter("IDFolder", Long.toString(folder.getId()));
      urlBuilder.setParameter("Action", "Compose");
      
      pageContext.setAttribute("messageboard_linkcompose", urlBuilder.buildUrl());
      
      urlBuilder.setParameter("Action", "DeleteGroup");
      
      pageContext.setAttribute("messageboard_linkdeleteselected", urlBuilder.buildUrl());
      
      urlBuilder.setParameter("Action", "MarkGroupRead");
      
      pageContext.setAttribute("messageboard_linkmarkselectedread", urlBuilder.buildUrl());
      
      urlBuilder.setParameter("Action", "MarkGroupUnread");
      
      pageContext.setAttribute("messageboard_linkmarkselectedunread", urlBuilder.buildUrl());
                  
      urlBuilder.setParameter("Action", "ViewFolder");
      pageContext.setAttribute("messageboard_linkview", urlBuilder.buildUrl());
   
      
      // The unread count is exposed as the new-message count.
      int numnew = folder.getUnreadCount();
      pageContext.setAttribute("messageboard_numnew", new Integer(numnew));
   

      // The body is emitted directly, and the attributes set above are visible to it.
      return EVAL_BODY_INCLUDE;
   }
}
