/*
 * Exposes two links to the home servlet for sending an XMPP message, one with Action
 * SendXMPPToAllDomains and one with SendXMPPToDomain. The builder is cleared once and then reused
 * with only Action changed. Each URL is stored right after it is built.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.HomeServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class XMPPBroadcastTag extends TagSupport {
    public int doStartTag() throws JspException {
        try {
            ServletUrlBuilder linkMaker = new WapUrlBuilder(this, pageContext);
            linkMaker.setServletName(HomeServlet.homePage);
            linkMaker.clearParameters();
            linkMaker.setParameter("Action", "SendXMPPToAllDomains");
            pageContext.setAttribute(XMPPBroadcastTei.LINK_SEND_TO_ALL_DOMAINS, linkMaker.buildUrl());
            linkMaker.setParameter("Action", "SendXMPPToDomain");
            pageContext.setAttribute(XMPPBroadcastTei.LINK_SEND_TO_DOMAIN, linkMaker.buildUrl());
            return EVAL_BODY_INCLUDE;
        } catch (Exception e) {
            e.printStackTrace();
            throw new JspException("AccountTag: " + e.getMessage());
        }
    }
}
