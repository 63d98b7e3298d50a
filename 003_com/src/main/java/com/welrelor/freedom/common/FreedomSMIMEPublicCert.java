/*
 * Wraps an S/MIME public certificate with bookkeeping: its own id, the id of its contact, the id
 * of a matching full certificate, and a free-text description. No constructor sets these values,
 * so each starts at 0 or null until its setter is called.
 */
package com.welrelor.freedom.common;

import com.welrelor.mail.crypto.smime.SMIMEPublicCert;

import java.io.InputStream;
import java.security.cert.X509Certificate;

public class FreedomSMIMEPublicCert extends SMIMEPublicCert
{
    public long getIdFullCert()
    {
        return idFullCert;
    }

    public void setIdFullCert(long idFullCert)
    {
        this.idFullCert = idFullCert;
    }

    private long idFullCert;

    public FreedomSMIMEPublicCert(SMIMEPublicCert cert) throws Exception
    {
        // Only the X.509 certificate of the given object is passed on; none of its other state is
        // carried over.
        super(cert.getX509Certificate());
    }

    public FreedomSMIMEPublicCert(X509Certificate cert) throws Exception
    {
        super(cert);
    }

    public FreedomSMIMEPublicCert(InputStream is) throws Exception
    {
        super(is);
    }

    public void setDescription(String description)
    {
        this.description = description;
        return;
    }

    public String getDescription()
    {
        return this.description;
    }

    public long getID()
    {
        return id;
    }

    public void setID(long id)
    {
        this.id = id;
        return;
    }

    public long getIDContact()
    {
        return idContact;
    }

    public void setIDContact(long idContact)
    {
        this.idContact = idContact;
        return;
    }

    private String description;
    private long id;
    private long idContact;
}
