/*
 * Sets the reply flag and a MessageBoardServlet PostMessage URL as page attributes for
 * MessageBoardComposeTei's variables, then includes the body.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.tagext.TagSupport;

/**
 * Exposes the reply flag and the link to post a message to the compose view.
 */
public class MessageBoardComposeTag extends TagSupport {

  public int doStartTag() {
    // An attribute of another type would throw a ClassCastException here, since this method
    // catches nothing.
    Boolean isReply = (Boolean)pageContext.findAttribute("MBoard_IsReply");
    // A missing MBoard_IsReply becomes FALSE, so the declared Boolean variable is never null.
    if (isReply == null)
        isReply = Boolean.FALSE;
    pageContext.setAttribute(MessageBoardComposeTei.IS_REPLY, isReply);


    ServletUrlBuilder ub = new WapUrlBuilder(this, pageContext);
    ub.setServletName(MessageBoardServlet.servletName);
    ub.retainParameters(MessageBoardServlet.PARAM_NAMES);
    ub.setParameter("Action",
                    "PostMessage");
    pageContext.setAttribute(MessageBoardComposeTei.LINK_POST, ub.buildUrl());

    return EVAL_BODY_INCLUDE;
  }

}
