/*
 * Extends JavaMail's InternetHeaders with presence checks and output of the header block.
 * hasRequiredHeaders needs Date, To and From to each have at least one value. writeTo and
 * toByteArray print every header line in stored order and end with a blank line. They go through a
 * PrintStream, so line endings follow the platform separator and text uses the default charset.
 */
package com.welrelor.mail.encoding;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Enumeration;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public class MailHeaders extends InternetHeaders implements Cloneable, Serializable
{

    public boolean hasRequiredHeaders()
    {
        return hasHeader("Date") && hasHeader("To") && hasHeader("From");
    }

    public boolean hasHeader(String name)
    {
        String values[] = super.getHeader(name);
        return values != null && values.length != 0;
    }

    public byte[] toByteArray()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return out.toByteArray();
    }

    public void writeTo(OutputStream out)
    {
        printHeaders(new PrintStream(out));
    }

    public void printHeaders(PrintStream out)
    {
        for(Enumeration headers = super.getAllHeaderLines(); headers.hasMoreElements(); out.println((String)headers.nextElement()));
        out.println("");
    }

    public MailHeaders()
            throws MessagingException
    {
        super();
    }

    public MailHeaders(InputStream in)
            throws MessagingException
    {
        super(in);
    }
}
