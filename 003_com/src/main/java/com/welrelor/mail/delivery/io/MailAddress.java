package com.welrelor.mail.delivery.io;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.ParseException;

/**
 * A mail address (local part and domain) as the delivery code names it: the parser of
 * com.welrelor.io.support.MailAddress.
 */
public class MailAddress extends com.welrelor.io.support.MailAddress {

    public static boolean DEBUG = false;

    public MailAddress(String address) throws ParseException {
        super(address);
    }

    public MailAddress(String localPart, String domain) throws ParseException {
        super(localPart, domain);
    }

    public MailAddress(InternetAddress address) throws ParseException {
        super(address);
    }

    /** The address as local-part@domain. */
    public String getAddress() {
        return getLocalPart() + "@" + getDomain();
    }

    public String getUser() {
        return getLocalPart();
    }
}
