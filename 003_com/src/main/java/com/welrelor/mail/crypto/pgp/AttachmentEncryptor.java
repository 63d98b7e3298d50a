/*
 * Encrypts a MIME body part to the public bundle's encryption key and returns a two-part
 * multipart: a text part, then an attachment whose data is the encrypted bytes in a temporary
 * file. encryptMessage first wraps a whole multipart into one body part and hands it to
 * encryptPart. The attachment reads that file through a FileDataSource, so the file must outlive
 * the returned multipart. deleteTempFile removes it afterwards and works only once encryptPart has
 * set tempFile.
 */
package com.welrelor.mail.crypto.pgp;

import com.welrelor.mail.mime.HeaderRefreshingBodyPart;
import com.welrelor.mail.mime.HeaderRefreshingMultipart;
import com.welrelor.mail.mime.TempFileBody;
import com.welrelor.util.AbstractLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.internet.MimeBodyPart;

public class AttachmentEncryptor
{
    //++| Construction |++

    PublicKeyBundle publicBundle;
    /**
     * Set on each encryptPart call, so a second call replaces it and the earlier file can no
     * longer be removed through deleteTempFile.
     */
    File tempFile;

    public AttachmentEncryptor(PublicKeyBundle publicBundle)
        throws KeyStoreException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, IOException, NoSuchAlgorithmException
    {
        this.publicBundle = publicBundle;
    }

    //++| Interface |++

    public HeaderRefreshingMultipart encryptMessage(HeaderRefreshingMultipart source) throws Exception
    {
        // Headers are refreshed before wrapping, so the part encrypted below is built from the
        // multipart's refreshed headers.
        source.refreshHeaders();

        // Wrap the multipart content into a body-part

        HeaderRefreshingBodyPart body = new HeaderRefreshingBodyPart();
        body.setContent(source);

        // Process this as usual

        return encryptPart(body);
    }

    public HeaderRefreshingMultipart encryptPart(HeaderRefreshingBodyPart body) throws Exception
    {
        // The body is first copied through TempFileBody and read back from that copy, which
        // finally closes and deletes whether or not encryption succeeds.
        TempFileBody tempFileBody = new TempFileBody(body);
        InputStream tempInputStream = tempFileBody.openStream();
        FileOutputStream target = null;
        try
        {
            // The encrypted output is written to a temporary file that backs the attachment

            tempFile = File.createTempFile(encodedStrings[0x01], encodedStrings[0x02]);

            target = new FileOutputStream(tempFile);
            PgpUtils.encrypt(tempInputStream, target, publicBundle.encryptionKey, true, true);
            target.close();
            // Clearing target after a successful close keeps finally from closing it twice; it
            // stays non-null only when encrypt or close throws.
            target = null;

            // Build the outgoing multipart: a text part followed by the encrypted file

            MimeSignedContentType multipart = new MimeSignedContentType();

            MimeBodyPart capabilityPart = new MimeBodyPart();
            capabilityPart.setHeader(encodedStrings[0x06], encodedStrings[0x03]);
            capabilityPart.setText(encodedStrings[0x05]);
            multipart.addBodyPart(capabilityPart);

            MimeBodyPart part = new MimeBodyPart();
            // FileDataSource reads tempFile later, when the message is written, which is why this
            // method leaves the file in place.
            FileDataSource dataSource = new FileDataSource(tempFile);
            part.setDataHandler(new DataHandler(dataSource));
            part.setFileName(encodedStrings[0x04]);
            part.setHeader(encodedStrings[0x06], encodedStrings[0x00]);
            multipart.addBodyPart(part);

            return multipart;
        }
        finally
        {
            tempInputStream.close();
            tempFileBody.deleteTempFile();
            if (target != null)
            {
                // A close failure here is only logged, so it cannot replace the exception that
                // sent control into finally.
                try { target.close(); }
                catch (IOException ex) { AbstractLogger.getInstance().logErrorAt(2, ex); }
            }
        }
    }

    public void deleteTempFile()
    {
        // tempFile is null until encryptPart has run, so call this only after it; a failed delete
        // is logged with the file's absolute path, not thrown.
        if (tempFile.exists())
        {
            if (!tempFile.delete())
            {
                AbstractLogger.getInstance().logMessageAt(
                    2, encodedStrings[0x07] + tempFile.getAbsolutePath());
            }
        }
    }

    //++++++  Internal Utilities  ++++++

    private static char[] toXorChars(String input)
    {
        char[] bytes = input.toCharArray();
        // Only a one-character input is changed: its char is XORed with 0x2e before xorDecode
        // applies the index-0 value, so it gets two XORs.
        if (bytes.length < 2) { bytes[0] = (char)(bytes[0] ^ 0x2e); }
        return bytes;
    }

    private static String xorDecode(char[] chars)
    {
        // Each char is XORed in place with one of five values picked by index mod 5, so index 7
        // uses 0x0d; the result is interned.
        for (int i = 0, len = chars.length; i < len; ++i)
        {
            switch (i % 5)
            {
                case 0: { chars[i] = (char)(chars[i] ^ 0x73); break; }
                case 1: { chars[i] = (char)(chars[i] ^ 0x1d); break; }
                case 2: { chars[i] = (char)(chars[i] ^ 0x0d); break; }
                case 3: { chars[i] = (char)(chars[i] ^ 0x1a); break; }
                case 4: { chars[i] = (char)(chars[i] ^ 0x2e); break; }
            }
        }
        return new String(chars).intern();
    }

    //++++++  Strings in need of decoding  ++++++

    private static String[] encodedStrings = new String[]
    {
        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),
    };
}
