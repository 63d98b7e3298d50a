/*
 * Declares the two link variables, xmppbroadcast_linksendtoalldomains and
 * xmppbroadcast_linksendtodomain, that the broadcast tag stores for its body. Both are Strings
 * visible only inside the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class XMPPBroadcastTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase = "xmppbroadcast_";
    static final String LINK_SEND_TO_ALL_DOMAINS = nameBase + "linksendtoalldomains";
    static final String LINK_SEND_TO_DOMAIN = nameBase + "linksendtodomain";

    private static VariableInfo vinfo[] = {
            new VariableInfo(XMPPBroadcastTei.LINK_SEND_TO_ALL_DOMAINS, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(XMPPBroadcastTei.LINK_SEND_TO_DOMAIN, "java.lang.String", true, VariableInfo.NESTED)
        };

    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
}
