/*
 * Public-field holder for footer text and two append flags, with no behavior of its own.
 */
package com.welrelor.mail.delivery;

public class MailFooter {

    public String text;
    public boolean appendPlain;
    public boolean appendHtml;
}
