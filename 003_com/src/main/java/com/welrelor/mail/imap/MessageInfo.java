/*
 * Adds a message's number, UID, mod-sequence, folder and size to its flags.
 */
package com.welrelor.mail.imap;

public class MessageInfo extends MailFlags
{
    public long modSeq;
    public int number;	
    public long uid;
    public String folderName;
    public long size;
}
