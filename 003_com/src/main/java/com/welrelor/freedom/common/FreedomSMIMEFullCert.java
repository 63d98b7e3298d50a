package com.welrelor.freedom.common;

import com.welrelor.a.a.cert.CertKeyStore;
import com.welrelor.mail.crypto.smime.SMIMEFullCert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FreedomSMIMEFullCert
    extends SMIMEFullCert
{

    public FreedomSMIMEFullCert(SMIMEFullCert cert) throws Exception
    {
        super(cert);
    }

    public FreedomSMIMEFullCert(InputStream is) throws Exception
    {
        // convert to data input stream for deserialization
        DataInputStream dis = new DataInputStream(is);
        name = dis.readUTF();
        init0(dis);
    }

    public FreedomSMIMEFullCert(InputStream is, String password) throws Exception
    {
        super(is, password);
    }

    /** The certificate and key of a key store of the newer server's certificate classes. */
    public FreedomSMIMEFullCert(CertKeyStore store) throws Exception
    {
        this(readStoreParts(store));
    }

    private FreedomSMIMEFullCert(Object[] parts) throws Exception
    {
        super((InputStream) parts[0], (String) parts[1], (String) parts[2], (String) parts[3]);
    }

    /**
     * A key store as written by CertKeyStore.write and SMIMEFullCert.write alike (a header, the
     * format version, the store and key passwords, the alias, then PKCS#12): the PKCS#12 stream,
     * the alias and the two passwords.
     */
    private static Object[] readStoreParts(byte[] written) throws Exception
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(written));
        in.readUTF();
        in.readInt();
        String storePassword = in.readUTF();
        String keyPassword = in.readUTF();
        String alias = in.readUTF();
        return new Object[] {in, alias, storePassword, keyPassword};
    }

    private static Object[] readStoreParts(CertKeyStore store) throws Exception
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        store.write(buf);
        return readStoreParts(buf.toByteArray());
    }

    /** This certificate and key as a key store of the newer server's certificate classes. */
    public CertKeyStore toCertKeyStore() throws Exception
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        super.write(buf);
        Object[] parts = readStoreParts(buf.toByteArray());
        return new CertKeyStore((InputStream) parts[0], (String) parts[1], (String) parts[2], (String) parts[3]);
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    /** The mail identity that this certificate signs for. */
    public void setMailIdentity(String mailIdentity)
    {
        this.mailIdentity = mailIdentity;
    }

    public String getMailIdentity()
    {
        return mailIdentity;
    }

    @Override
    public void write(OutputStream os) throws Exception
    {
        DataOutputStream dos = new DataOutputStream(os);
        dos.writeUTF(name);
        dos.flush();
        
        super.write(os);
        return;
    }

    public void setName(String name)
    {
        this.name = name;
        return;
    }

    public String getName()
    {
        return this.name;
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

    private String name;
    private long id;
    private String description;
    private String mailIdentity;
}
