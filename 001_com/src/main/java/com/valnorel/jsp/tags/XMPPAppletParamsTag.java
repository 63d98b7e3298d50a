/*
 * Copies XMPP applet settings from a SortParams object found under Home_XMPPAppletInfo into page
 * attributes for the tag body. It picks the port and SSL flag from the request's security and two
 * port fields, and adds the time-zone offset. The attribute names come from XMPPAppletParamsTei.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.SortParams;

import java.util.TimeZone;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class XMPPAppletParamsTag extends TagSupport {
    public int doStartTag() throws JspException {
        try {
            SortParams appletParams = (SortParams) pageContext.findAttribute("Home_XMPPAppletInfo");
            boolean requestIsSecure = pageContext.getRequest().isSecure();
            // SSL is chosen when the request is secure or blockStart is -1, and only if blockSize
            // is not -1. A secure request with blockStart 100 and blockSize 200 gives SSL on port
            // 200. A plain request with blockStart 100 gives port 100. A blockSize of -1 always
            // gives blockStart.
            boolean useSSL = (requestIsSecure || appletParams.blockStart == -1) && appletParams.blockSize != -1;
            pageContext.setAttribute(XMPPAppletParamsTei.USERNAME, appletParams.sortField);
            pageContext.setAttribute(XMPPAppletParamsTei.DOMAIN, appletParams.folder);
            pageContext.setAttribute(XMPPAppletParamsTei.LOGINID, appletParams.itemId);
            pageContext.setAttribute(XMPPAppletParamsTei.PORT, Integer.valueOf(useSSL ? appletParams.blockSize : appletParams.blockStart));
            pageContext.setAttribute(XMPPAppletParamsTei.SERVER, appletParams.pageText);
            pageContext.setAttribute(XMPPAppletParamsTei.SSL, Boolean.valueOf(useSSL));
            pageContext.setAttribute(XMPPAppletParamsTei.URL, appletParams.sortDir);
            // Without a Base_TimeZone attribute, the server's default zone is used.
            TimeZone tz = (TimeZone) pageContext.findAttribute("Base_TimeZone");
            if (tz == null) {
                tz = TimeZone.getDefault();
            }
            // getRawOffset is in milliseconds and ignores daylight saving, so a zone two hours
            // ahead of UTC gives 7200000 all year.
            int offset = tz.getRawOffset();
            pageContext.setAttribute(XMPPAppletParamsTei.TIMEZONEOFFSET, Integer.valueOf(offset));
            return EVAL_BODY_INCLUDE;
        } catch (Exception e) {
            e.printStackTrace();
            throw new JspException("XMPPAppletTag: " + e.getMessage());
        }
    }
}
