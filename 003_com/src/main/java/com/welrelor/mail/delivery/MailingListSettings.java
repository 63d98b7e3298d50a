/*
 * Public-field holder pairing a list's address with its MailFooter.
 */
package com.welrelor.mail.delivery;

public class MailingListSettings {

    public String address;
    public MailFooter footer;
}
