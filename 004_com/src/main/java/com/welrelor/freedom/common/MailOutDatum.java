/*
 * Outgoing mail datum; it adds nothing to MailDatum.
 */
package com.welrelor.freedom.common;

public class MailOutDatum extends MailDatum
{
}
