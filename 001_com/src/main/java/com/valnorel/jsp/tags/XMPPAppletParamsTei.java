/*
 * Declares the eight nested variables the XMPP applet parameters tag fills: user name, domain,
 * server, port, SSL flag, server URL, login id and time-zone offset. Each is named
 * xmppappletparams_ plus a suffix.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class XMPPAppletParamsTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase = "xmppappletparams_";
    static final String USERNAME = nameBase + "username";
    static final String DOMAIN = nameBase + "domain";
    static final String SERVER = nameBase + "server";
    static final String PORT = nameBase + "port";
    static final String SSL = nameBase + "ssl";
    /**
     * For two entries the constant name and the suffix differ: URL resolves to
     * xmppappletparams_serverurl and LOGINID to xmppappletparams_id.
     */
    static final String URL = nameBase + "serverurl";
    static final String LOGINID = nameBase + "id";
    static final String TIMEZONEOFFSET = nameBase + "tzoffset";

    /**
     * PORT and TIMEZONEOFFSET are Integer and SSL is Boolean, matching the boxed values the tag
     * stores. The other entries are declared String, so whatever the tag copies into them must be
     * a String for the body's cast to succeed.
     */
    private static VariableInfo vinfo[] = {
            new VariableInfo(XMPPAppletParamsTei.USERNAME, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(XMPPAppletParamsTei.DOMAIN, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(XMPPAppletParamsTei.SERVER, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(XMPPAppletParamsTei.PORT, "java.lang.Integer", true, VariableInfo.NESTED),
            new VariableInfo(XMPPAppletParamsTei.SSL, "java.lang.Boolean", true, VariableInfo.NESTED),
            new VariableInfo(XMPPAppletParamsTei.URL, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(XMPPAppletParamsTei.LOGINID, "java.lang.String", true, VariableInfo.NESTED),
            new VariableInfo(XMPPAppletParamsTei.TIMEZONEOFFSET, "java.lang.Integer", true, VariableInfo.NESTED)
        };

    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
}
