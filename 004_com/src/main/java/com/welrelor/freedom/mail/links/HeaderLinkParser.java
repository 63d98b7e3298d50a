package com.welrelor.freedom.mail.links;

import com.welrelor.freedom.files.RuntimeContext;

/**
 * Links to pages of this server that go out in mails (a mailing list's confirmation link, ...).
 */
public class HeaderLinkParser {

    /**
     * The absolute link of a path of this server (the path without its leading '/'), on the
     * server's configured host name.
     */
    public static String toAbsoluteLink(String path) {
        return "http://" + RuntimeContext.getContext().getHostName() + '/' + path;
    }
}
