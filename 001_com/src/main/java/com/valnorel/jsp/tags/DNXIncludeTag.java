/*
 * Passes the link to the include tag. When a "BaseURL" custom setting is found, the link is
 * prefixed with it and set as an absolute link. If the lookup throws or returns null, the plain
 * link goes to the parent setLink. For example, base "B" and link "/x" give "B/x".
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.jsp.tags.XIncludeTag;

public class DNXIncludeTag extends XIncludeTag {
    public void setLink(String link) {
        String customBaseURL=null;
        try {
            customBaseURL = BaseServlet.getCustomSetting("BaseURL",false);
        } catch (Exception e) {
            // no custom base URL: fall back to the plain link
        }

        if (customBaseURL != null) {
            setAbsolutelink(customBaseURL + link);
        }
        else {
            super.setLink(link);
        }
    }
}
