/*
 * Extends a CertKeyStore with a description, a mail identity name and a server-side id. write puts
 * the description and identity as two modified-UTF-8 strings ahead of the base keystore data, and
 * the stream constructor reads them back in the same order before handing the rest to readFrom.
 * The id is not part of that stream and must be set separately through setID.
 */
package com.welrelor.freedom.common;

import com.welrelor.a.a.cert.CertKeyStore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FreedomSMIMEFullCert extends CertKeyStore 
{
    private long id;
    private String description;
    private String mailIdentityName;

    public FreedomSMIMEFullCert(CertKeyStore serverKeystore) throws Exception
    {
        super(serverKeystore);
    }

    public FreedomSMIMEFullCert(InputStream inputStream) throws Exception
    {
        DataInputStream in = new DataInputStream(inputStream);
        description = in.readUTF();
        mailIdentityName = in.readUTF();
        readFrom(in);
    }

    public void write(OutputStream os) throws  Exception
    {
        // DataOutputStream.writeUTF throws NullPointerException on a null string, so description
        // and mail identity must both be set before writing.
        DataOutputStream out = new DataOutputStream(os);

        // Output our personal info first:
        out.writeUTF(description);
        out.writeUTF(mailIdentityName);
        // Flushes the wrapper so both strings reach os before super.write writes to os directly.
        out.flush();

        // Then call the CertKeyStore version to output the base class's fields:
        super.write(os);
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    public void setMailIdentity(String mailIdentity)
    {
        this.mailIdentityName = mailIdentity;
    }

    public String getMailIdentity()
    {
        return mailIdentityName;
    }

    /**
     * Get server-side ID of this keystore
     * @return ID in the server's cache/datastore
     */
    public long getID()
    {
        return id;
    }

    public void setID(long id)
    {
        this.id = id;
    }
}
