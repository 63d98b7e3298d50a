/*
 * Publishes one message, looked up under Base_Item, to the tag body as escaped text fields, a
 * date, flags and action links. ObjectListTag sets Base_Item for each item it iterates. Text
 * values go through TextUtil.escape before being stored. The links come from one URL builder that
 * keeps MessageBoardServlet.PARAM_NAMES and then gets IDItem and the servlet name; only Action is
 * swapped between buildUrl calls. The message stays in a field until doEndTag clears it.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.model.MessageBoard;
import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.TextUtil;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MessageTag extends TagSupport
{       
   private MessageBoard msg;
   
   public int doStartTag() throws JspException
   {
      try
      {
         msg = (MessageBoard)pageContext.findAttribute("Base_Item");
      
         ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, pageContext);
         urlBuilder.retainParameters(MessageBoardServlet.PARAM_NAMES);  

         pageContext.setAttribute("message_fromname", TextUtil.escape(msg.getFriendlyName())); 
            
         pageContext.setAttribute("message_fromusername", TextUtil.escape(msg.getEmailAddress()));
         
         pageContext.setAttribute("message_subject", TextUtil.escape(msg.sender));
         
         pageContext.setAttribute("message_date", new Date(msg.created));      
         
         pageContext.setAttribute("message_body", TextUtil.escape(msg.body));
         
         pageContext.setAttribute("message_hashtmlbody", new Boolean(msg.pinned));
         
         String htmlmsg = msg.subject;
   
         // Strip a local file BASE tag from the HTML body
         if (htmlmsg != null)
         {
            String searchStr = "<BASE \r\nhref=\"file://";
            int pos = htmlmsg.indexOf(searchStr);
            if (pos != -1)
            {
               int pos2 = htmlmsg.indexOf('>', pos);
               if (pos2 != -1)
               {
                  htmlmsg = htmlmsg.substring(0, pos) + 
                     htmlmsg.substring(pos2+1);
               }
            }
         }
         
         pageContext.setAttribute("message_htmlbody", TextUtil.escape(htmlmsg));
         
         pageContext.setAttribute("message_isread", new Boolean(msg.unread));    
            
         boolean ha = msg.hasAttachments();
         
         Attachment2[] qds = msg.getAttachments();
         
         // A lone attachment named message.html is not counted, so the flag is false in that case.
         // Because ha is tested first, the array is only indexed when attachments are reported.
         if (ha && qds.length == 1 && qds[0].name.equals("message.html"))
         {
            ha = false;           
         }
         
         pageContext.setAttribute("message_hasattachments", new Boolean(ha));
                     
      
         pageContext.setAttribute("message_id", new Long(msg.getId()));
         
         urlBuilder.setParameter("IDItem", Long.toString(msg.getId()));
         
         urlBuilder.setServletName(MessageBoardServlet.servletName);
         
         // IDItem and the servlet name stay on the builder, so the view, delete and reply links
         // differ only in Action.
         urlBuilder.setParameter("Action", "ViewItem");
         pageContext.setAttribute("message_linkview", urlBuilder.buildUrl());

            urlBuilder.setParameter("Action", "Delete");
            pageContext.setAttribute("message_linkdelete", urlBuilder.buildUrl());      
            
            urlBuilder.setParameter("Action", "Reply");
            pageContext.setAttribute("message_linkreply", urlBuilder.buildUrl());
            
         return EVAL_BODY_INCLUDE;      }
      catch(Throwable ex)
      {
         // Any Throwable is logged at level 0 and rethrown as a JspTagException carrying only its
         // message. This includes the NullPointerException raised when Base_Item is absent.
         LeveledLogger.getInstance().log(0, ex);
         throw new JspTagException("MessageTag: " + ex.getMessage());
      }
   }

   public int doEndTag() throws JspException 
   {
      reset();
      return super.doEndTag();
   }
   
   private void reset() 
   { 
      msg = null;
   }   
}
