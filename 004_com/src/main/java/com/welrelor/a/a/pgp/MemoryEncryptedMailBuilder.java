/*
 * Builds a signed multipart in memory. The message is wrapped in a body part and spooled to a
 * temporary body, then signed with the holder's PGP secret key into an armored signature held in a
 * byte array. The result is an EncryptedContentType multipart with the original envelope first and
 * the signature text second; three headers on the second part come from the string table. The
 * spooled copy is deleted before returning, so only the returned parts outlive the call.
 */
package com.welrelor.a.a.pgp;

import com.welrelor.mail.mime.RefreshableBodyPart;
import com.welrelor.mail.mime.RefreshableMultipart;
import com.welrelor.mail.mime.TempFileBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.mail.internet.MimeBodyPart;

public class MemoryEncryptedMailBuilder {
    /**
     * Supplies the secret key and, through its userId field, the passphrase that PgpUtil.sign
     * needs.
     */
    PgpSecretKeyBundle signer;

    private static String[] encodedStrings = new String[]{
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),};

    public MemoryEncryptedMailBuilder(PgpSecretKeyBundle signer) throws KeyStoreException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, IOException, NoSuchAlgorithmException {
        this.signer = signer;
    }

    public RefreshableMultipart encryptMessage(RefreshableMultipart message) throws Exception {
        message.refreshHeaders();
        RefreshableBodyPart bodyPart = new RefreshableBodyPart();
        bodyPart.setContent(message);

        return this.encryptEnvelope(bodyPart);
    }

    /**
     * The signature covers the bytes the spool produced, so the envelope must not change between
     * this call and sending, or the signature will no longer match.
     */
    public RefreshableMultipart encryptEnvelope(RefreshableBodyPart envelope) throws Exception {
        TempFileBody tempFile = new TempFileBody(envelope);
        InputStream body = tempFile.openStream();

        RefreshableMultipart signature;
        try {
            // Armored output is text, so it is gathered in memory and decoded with charset
            // encodedStrings[2] for setText.
            ByteArrayOutputStream armoredSignature = new ByteArrayOutputStream();
            PgpUtil.sign(body, this.signer.secretKey, this.signer.userId, armoredSignature, true);
            EncryptedContentType encrypted = new EncryptedContentType();
            // The live envelope is added, not the spooled copy, which is deleted in the finally
            // block.
            encrypted.addBodyPart(envelope);
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setText(new String(armoredSignature.toByteArray(), encodedStrings[2]));

            bodyPart.setHeader(encodedStrings[5], encodedStrings[1]);
            bodyPart.setHeader(encodedStrings[4], encodedStrings[3]);
            bodyPart.setHeader(encodedStrings[6], encodedStrings[0]);
            encrypted.addBodyPart(bodyPart);
            signature = encrypted;
        } finally {
            // Closes the stream and deletes the spool whether or not signing succeeded.
            body.close();
            tempFile.deleteTempFile();
        }

        return signature;
    }


    // Decodes an obfuscated string constant.
    private static char[] xorChars(String s) {
        char[] a = s.toCharArray();
        // A one-char input gets an extra XOR with 118 before xorDecode.
        if (a.length < 2) {
            a[0] ^= 118;
        }

        return a;
    }

    /**
     * XORs each char in place with a key cycling by position mod 5 (116, 52, 5, 58, 118), then
     * interns the string.
     */
    private static String xorDecode(char[] a) {
        int i = 0;
        char[] b = a;
        int n = a.length;

        for (; i < n; ++i) {
            b[i] = (char) (b[i] ^ switch (i % 5) {
                case 0 -> 116;
                case 1 -> 52;
                case 2 -> 5;
                case 3 -> 58;
                default -> 118;
            });
        }

        return new String(b).intern();
    }

}
