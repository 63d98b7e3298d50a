/*
 * Stores the settings of an IMAP import as string properties of a Job in a fixed group, so a
 * stored job can be rebuilt from a plain Job through the copy constructor. The remote password is
 * encrypted through the runtime context when stored and decrypted only when read. Port and SSL
 * flag are also kept as strings and parsed back by their getters, so every setting passes through
 * the same property map.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.files.RuntimeContext;

import java.util.HashMap;

/**
 * Job holding the settings of an IMAP account import.
 */
public class ImapImportJob extends Job
{
    /**
     * Entries 0, 1, 2, 4, 7 and 8 serve as property names, 5 as the job group, and 3 and 6 as the
     * stored true and false values of the SSL setting.
     */
    private static String[] propertyKeys = new String[] {decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars("")), decodeXorChars(toXorChars(""))};
    public ImapImportJob(String localUserAccount, String remoteHost, int port, String remoteUsername, String remotePassword, boolean useSSL) throws Exception
    {
        super();

        setGroup(propertyKeys[5]);

        HashMap properties = new HashMap();
        properties.put(propertyKeys[4], localUserAccount);
        properties.put(propertyKeys[8], remoteUsername);
        properties.put(propertyKeys[7], RuntimeContext.getContext().encrypt(remotePassword));
        properties.put(propertyKeys[2], remoteHost);
        properties.put(propertyKeys[0], Integer.toString(port));
        properties.put(propertyKeys[1], useSSL ? propertyKeys[3] : propertyKeys[6]);

        setProperties(properties);
    }

    public ImapImportJob(Job job)
    {
        super(job);
    }

    public String getLocalUserAccount()
    {
        return (String)getProperties().get(propertyKeys[4]);
    }

    public String getRemoteUsername()
    {
        return (String)getProperties().get(propertyKeys[8]);
    }

    public String getRemotePassword() throws Exception
    {
        return RuntimeContext.getContext().decrypt((String)getProperties().get(
            propertyKeys[7]));
    }

    public String getImapServer()
    {
        return (String)getProperties().get(propertyKeys[2]);
    }

    public int getImapPort()
    {
        // Integer.parseInt throws NumberFormatException if the port property is absent or not
        // numeric, as in a job copied from one without it.
        return Integer.parseInt((String)getProperties().get(propertyKeys[0]));
    }

    public boolean getSSL()
    {
        String s = (String)getProperties().get(propertyKeys[1]);
        return s != null && s.equals(propertyKeys[3]);
    }
    private static char[] toXorChars(String s) {
        char[] c = s.toCharArray();
        if(c.length < 2)
           c[0] ^= 24;
        return c;
    }

    private static String decodeXorChars(char[] c) {
        for(int i = 0; i < c.length; i++)
           c[i] ^= i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? '\030' : 'A' : '?' : '=' : 'e';
        return (new String(c)).intern();
    }
}
