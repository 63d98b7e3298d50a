/*
 * Presents one stored mail message through Pop3Part. The id, POP3 id and size come from the
 * constructor, while the message file is fetched from MailManager on the first getFile call and
 * kept afterwards.
 */
package com.welrelor.freedom.common;

import com.welrelor.io.support.Pop3Part;
import com.welrelor.freedom.mail2.MailManager;

import java.io.File;

public class WelrelorPOP3MailImpl implements Pop3Part
{

    private File file;
    private UserKey key;
    private long length;
    private String pop3Id;

    private long id;

    public WelrelorPOP3MailImpl ( final UserKey ukey, final long mailId,
        final long length, final String pop3Id ) throws Exception
    {
        key = ukey;
        id = mailId;
        this.pop3Id = pop3Id;
        this.length = length;
    }

    public String getPop3Id() throws Exception
    {
        return pop3Id;
    }

    public File getFile() throws Exception
    {
        // The first call asks MailManager for the raw message by key and mail id. Later calls
        // return the cached File without fetching again.
        if ( file == null )
            file = MailManager.instance.getRawMessage ( key, id );
        return file;
    }

    public long getSize() throws Exception
    {
        // Returns the length given at construction, not the size of the fetched file.
        return length;
    }

}
