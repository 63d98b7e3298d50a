package com.welrelor.freedom.common;

import com.welrelor.mail.crypto.smime.SMIMEFullCert;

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
}
