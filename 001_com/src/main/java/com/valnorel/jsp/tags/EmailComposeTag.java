/*
 * Publishes reply and forward flags and the send and save URLs for a compose page. Both URLs come
 * from one MailServlet2 builder that keeps the default parameters, drops IDItem and differs only
 * in Action.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.MailFolder;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.tagext.TagSupport;

public class EmailComposeTag extends TagSupport {


  public int doStartTag() {

    // Either value may be absent from every scope; it is then published as FALSE so the body
    // always sees a Boolean.
    Boolean iReply = (Boolean) pageContext.findAttribute("Mail_IsReply");
    Boolean iFwd = (Boolean) pageContext.findAttribute("Mail_IsForward");

    if (iReply == null) {
      iReply = Boolean.FALSE;
    }

    if (iFwd == null) {
      iFwd = Boolean.FALSE;
    }

    pageContext.setAttribute(EmailComposeTei.IS_REPLY, iReply);
    pageContext.setAttribute(EmailComposeTei.IS_FORWARD, iFwd);

    ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, pageContext);
    urlBuilder.setServletName(MailServlet2.servletName);

    urlBuilder.retainParameters(MailServlet2.defaultParams);
    urlBuilder.removeParameter("IDItem");
    urlBuilder.setParameter("Action", "Send");

    // When the request carried no IDFolder, the id of Base_Folder is used instead.
    if (urlBuilder.getParameter("IDFolder") == null) {
      MailFolder folder = (MailFolder) pageContext.findAttribute(
          "Base_Folder");

      urlBuilder.setParameter("IDFolder", Long.toString(folder.getId()));
    }

    pageContext.setAttribute(EmailComposeTei.LINK_SEND, urlBuilder.buildUrl());


    // save

    urlBuilder.setParameter("Action", "Save");

    pageContext.setAttribute(EmailComposeTei.LINK_SAVE, urlBuilder.buildUrl());



    return EVAL_BODY_INCLUDE;
  }

}
