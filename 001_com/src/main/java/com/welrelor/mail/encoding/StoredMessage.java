/*
 * Saves a message as one file that holds the MailInfo record followed by the body, either plain or
 * passed through StreamCipher, and loads such files back. store writes the record first and keeps
 * the number of header bytes as bodyOffset; load parses the record again to recover that offset.
 * getBodySize and openBody use the offset to reach the body bytes as stored, with no decryption in
 * this class. The record itself does not say whether the body was encrypted.
 */
package com.welrelor.mail.encoding;

import com.welrelor.mail.StreamCipher;
import com.welrelor.util.CountingInputStream;
import com.welrelor.util.CountingOutputStream;
import com.welrelor.util.StreamCopier;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.MessagingException;

// Referenced classes of package com.welrelor.mail.encoding:
//            MailInfo

public class StoredMessage
{

    private MailInfo info;
    private File file;
    private long bodyOffset;
    /**
     * Shared instance with no info, no file and offset 0.
     */
    public static final StoredMessage EMPTY = new StoredMessage();

    public MailInfo getInfo()
    {
        return info;
    }

    public long getBodySize()
            throws MessagingException
    {
        return file.length() - bodyOffset;
    }

    /**
     * The caller must close the returned stream.
     */
    public InputStream openBody()
            throws IOException
    {
        FileInputStream in = new FileInputStream(file);
        in.skip(bodyOffset);
        return in;
    }

    /**
     * Opening a FileOutputStream truncates any existing file, so storing to a used path replaces
     * its contents.
     */
    public static StoredMessage store(MailInfo info, InputStream data, File file, boolean encrypted)
                    throws Exception
    {
        FileOutputStream out = null;
        java.io.DataOutputStream dout = null;
        CountingOutputStream co = null;
        try
        {
            StoredMessage message = new StoredMessage(info, file);
            out = new FileOutputStream(file);
            co = new CountingOutputStream(out);
            dout = new DataOutputStream(co);
            info.write(dout);
            // DataOutputStream passes writes straight through, so the count here is the header
            // length. The body is then written directly to out, after those bytes.
            message.bodyOffset = co.getCount();
            if(encrypted) {
                StreamCipher.getInstance().encrypt(data, out);
            } else {
                StreamCopier.getInstance().copy(data, out);
            }
            return message;
        }
        finally
        {
            // Close errors are ignored, so an exception from writing the body still reaches the
            // caller; a failed store leaves the partly written file in place.
            if(out != null)
                try
                {
                    out.close();
                    out = null;
                }
                catch(IOException ioexception1) { }
            if(dout != null)
                try
                {
                    dout.close();
                    dout = null;
                }
                catch(IOException ioexception1) { }
            if(co != null)
                try
                {
                    co.close();
                    co = null;
                }
                catch(IOException ioexception1) { }
        }
    }

    public static StoredMessage storeEncrypted(MailInfo info, InputStream data, File file)
            throws Exception {
        return store(info, data, file, true);
    }

    public static StoredMessage storePlain(MailInfo info, InputStream data, File file)
            throws Exception {
        return store(info, data, file, false);
    }

    /**
     * Reads only the header; the body stays in the file until openBody is called.
     */
    public static StoredMessage load(File file)
            throws Exception {
        FileInputStream in = null;
        java.io.DataInputStream din = null;
        CountingInputStream countingInputStream = null;
        try {
            in = new FileInputStream(file);
            countingInputStream = new CountingInputStream(
                    in);
            din = new DataInputStream(countingInputStream);
            MailInfo info = MailInfo.read(din);
            StoredMessage message = new StoredMessage(info, file);
            // DataInputStream reads no further than each field needs, so this count marks the
            // first body byte.
            message.bodyOffset = countingInputStream.getCount();
            return message;
        } finally {
            if (countingInputStream != null) {
                try {
                    countingInputStream.close();
                    countingInputStream = null;
                } catch (IOException ioexception1) {}
            }
            if (din != null) {
                try {
                    din.close();
                    din = null;
                } catch (IOException ioexception1) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException ioexception1) {
                }
            }
        }
    }

    public File getFile()
    {
        return file;
    }

    /**
     * Only the file changes and bodyOffset is kept, so the new file must have the same header
     * length.
     */
    public void setFile(File inFile)
    {
        file = inFile;
    }

    private StoredMessage(MailInfo inInfo, File inFile)
    {
        info = null;
        file = null;
        bodyOffset = 0L;
        info = inInfo;
        file = inFile;
    }

    private StoredMessage()
    {
        info = null;
        file = null;
        bodyOffset = 0L;
    }

}
