/*
 * Adapts one stored message of a user into a SpoolEntry, returning the POP3 id and size exactly as
 * they were given to the constructor. The message file is fetched from MailService on the first
 * getFile call and cached in the field, so later calls reuse that File.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.service.MailService;
import com.welrelor.mail.delivery.io.SpoolEntry;

import java.io.File;

public class WelrelorPOP3MailImpl  implements SpoolEntry
{
    private long id;
    private String pop3Id;
    private long length;
    private File file;
    private UserKey key;

    public WelrelorPOP3MailImpl(UserKey key, long id, long length, String pop3Id) throws Exception
    {
        this.key = key;
        this.id = id;
        this.pop3Id = pop3Id;
        this.length = length;
    }
    public String getPop3Id() throws Exception
    {
        return pop3Id;
    }
    public File getFile() throws Exception
    {
        // If getRawMessage throws or returns null, the field stays null, and the next call fetches
        // again.
        if (file == null)
            file = MailService.instance.getRawMessage(key, id);
        return file;
    }
    public long getSize() throws Exception
    {
        return length;
    }
}
