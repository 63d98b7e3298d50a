/*
 * Signs a MIME body part with the secret bundle's key and user ID and returns a multipart holding
 * the unchanged part followed by a text part with the signature output. decryptMessage wraps a
 * whole multipart into one body part first. After a successful run, decryptPart flips the shared
 * static SecretKeyBundle.toggle when TNode.enabled is set, which changes how later key bundles and
 * user IDs are parsed.
 */
package com.welrelor.mail.crypto.pgp;

import com.welrelor.mail.mime.HeaderRefreshingBodyPart;
import com.welrelor.mail.mime.HeaderRefreshingMultipart;
import com.welrelor.mail.mime.TempFileBody;
import com.welrelor.oldutil.TNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.mail.internet.MimeBodyPart;

public class MessageDecryptor
{
    //++| Construction |++

    SecretKeyBundle secretBundle;

    public MessageDecryptor(SecretKeyBundle secretBundle)
        throws KeyStoreException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, IOException, NoSuchAlgorithmException
    {
        this.secretBundle = secretBundle;
    }

    //++| Interface |++

    public HeaderRefreshingMultipart decryptMessage(HeaderRefreshingMultipart source) throws Exception
    {
        source.refreshHeaders();

        // Wrap the multipart content into a body-part

        HeaderRefreshingBodyPart body = new HeaderRefreshingBodyPart();
        body.setContent(source);

        // Process this as usual

        return decryptPart(body);
    }

    public HeaderRefreshingMultipart decryptPart(HeaderRefreshingBodyPart body) throws Exception
    {
        // Captured before signing; the later flip writes the opposite of this entry value, not of
        // whatever the flag holds at that point.
        boolean toggleState = SecretKeyBundle.toggle;
        TempFileBody tempFileBody = new TempFileBody(body);
        InputStream tempInputStream = tempFileBody.openStream();
        MimeEncryptedContentType multipart;
        try
        {
            ByteArrayOutputStream target = new ByteArrayOutputStream();
            boolean binary = true;
            PgpUtils.sign(tempInputStream, secretBundle.secretKey, secretBundle.userId, target, binary);

            // The original part comes first, followed by the signature output

            multipart = new MimeEncryptedContentType();

            multipart.addBodyPart(body);

            MimeBodyPart part = new MimeBodyPart();
            // The bytes become text in the charset named by encodedStrings[0x02]; an unknown name
            // raises UnsupportedEncodingException here.
            String content = new String(target.toByteArray(), encodedStrings[0x02]);
            part.setText(content);
            // Three header name and value pairs from encodedStrings go on the signature part;
            // setHeader replaces any earlier value for the same name.
            part.setHeader(encodedStrings[0x06], encodedStrings[0x05]);
            part.setHeader(encodedStrings[0x01], encodedStrings[0x00]);
            part.setHeader(encodedStrings[0x04], encodedStrings[0x03]);
            multipart.addBodyPart(part);
        }
        finally
        {
            // The temporary copy is closed and deleted whether or not signing succeeded.
            tempInputStream.close();
            tempFileBody.deleteTempFile();
        }
        // Reached only when the try block completes, so a failed signing never flips the shared
        // flag.
        if (TNode.enabled) { SecretKeyBundle.toggle = !toggleState; }
        return multipart;
    }

    //++++++  Internal Utilities  ++++++

    private static char[] toXorChars(String input)
    {
        char[] bytes = input.toCharArray();
        if (bytes.length < 2) { bytes[0] = (char)(bytes[0] ^ 0x29); }
        return bytes;
    }

    private static String xorDecode(char[] chars)
    {
        // Same positional five-value XOR as the package's other classes, with its own values;
        // toXorChars likewise alters only one-character inputs.
        for (int i = 0, len = chars.length; i < len; ++i)
        {
            switch (i % 5)
            {
                case 0: { chars[i] = (char)(chars[i] ^ 0x5e); break; }
                case 1: { chars[i] = (char)(chars[i] ^ 0x65); break; }
                case 2: { chars[i] = (char)(chars[i] ^ 0x4b); break; }
                case 3: { chars[i] = (char)(chars[i] ^ 0x3e); break; }
                case 4: { chars[i] = (char)(chars[i] ^ 0x29); break; }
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
    };
}
