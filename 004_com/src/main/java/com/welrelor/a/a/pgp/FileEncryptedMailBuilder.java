/*
 * Encrypts a whole MIME message for one PGP recipient and wraps the result as a two-part
 * multipart. encryptMessage refreshes the headers and puts the message in a body part.
 * encryptEnvelope then spools that part to a TempFileBody and encrypts its stream into a new temp
 * file with the recipient's encryption key. It builds a short text part plus a file-backed
 * attachment. The encrypted file must outlive the call because the attachment reads it lazily
 * through a FileDataSource, so deleteTempFile has to be called separately once the message has
 * been written.
 */
package com.welrelor.a.a.pgp;

import com.welrelor.mail.mime.RefreshableBodyPart;
import com.welrelor.mail.mime.RefreshableMultipart;
import com.welrelor.mail.mime.TempFileBody;
import com.welrelor.util.SharedCounters;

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

public class FileEncryptedMailBuilder {
    PgpPublicKeyBundle recipient;
    /**
     * Encrypted output file from the latest encryptEnvelope call; each call replaces it, so an
     * earlier file is no longer tracked for deletion.
     */
    File tempFile;

    private static String[] encodedStrings = new String[]{
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars(""))};

    /**
     * Only stores the recipient; none of the declared checked exceptions can come from this body.
     */
    public FileEncryptedMailBuilder(PgpPublicKeyBundle recipient) throws KeyStoreException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, IOException, NoSuchAlgorithmException {
        this.recipient = recipient;
    }

    public RefreshableMultipart encryptMessage(RefreshableMultipart message) throws Exception {
        message.refreshHeaders();
        RefreshableBodyPart bodyPart = new RefreshableBodyPart();
        bodyPart.setContent(message);

        return this.encryptEnvelope(bodyPart);
    }

    public RefreshableMultipart encryptEnvelope(RefreshableBodyPart envelope) throws Exception {
        // Snapshot of PgpSecretKeyBundle.checkFlag, incremented and written back after a
        // successful build when SharedCounters.level is nonzero.
        int m = PgpSecretKeyBundle.checkFlag;
        // Serialises the envelope so it can be read as a stream. This spool is deleted in the
        // finally block, unlike this.tempFile.
        TempFileBody tempFile = new TempFileBody(envelope);
        InputStream envelopeStream = tempFile.openStream();
        FileOutputStream fileOutputStream = null;

        SignatureContentType signatureContentType;
        try {
            this.tempFile = File.createTempFile(encodedStrings[0], encodedStrings[5]);
            fileOutputStream = new FileOutputStream(this.tempFile);
            // The two boolean flags go straight to PgpUtil.encrypt, which defines their meaning.
            PgpUtil.encrypt(envelopeStream, fileOutputStream, this.recipient.encryptionKey, true, true);
            fileOutputStream.close();
            // Nulling after the close tells the finally block that the stream is already closed,
            // so it is not closed twice.
            fileOutputStream = null;
            // The result is a SignatureContentType multipart: first a short text part, then the
            // encrypted file as a named attachment, both carrying header encodedStrings[2] with
            // different values.
            SignatureContentType signature = new SignatureContentType();
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setHeader(encodedStrings[2], encodedStrings[4]);
            bodyPart.setText(encodedStrings[1]);
            signature.addBodyPart(bodyPart);
            MimeBodyPart bodyPart2 = new MimeBodyPart();
            FileDataSource fileDataSource = new FileDataSource(this.tempFile);
            bodyPart2.setDataHandler(new DataHandler(fileDataSource));
            bodyPart2.setFileName(encodedStrings[3]);
            bodyPart2.setHeader(encodedStrings[2], encodedStrings[6]);
            signature.addBodyPart(bodyPart2);
            signatureContentType = signature;
        } finally {
            // Runs on success and failure alike. It closes the input and deletes the spooled
            // envelope. It closes the output only if an exception left it open, and logs instead
            // of throwing so the first exception survives.
            envelopeStream.close();
            tempFile.deleteTempFile();
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    SharedCounters.getInstance().logException(2, e);
                }
            }
        }
        if (SharedCounters.level != 0) {
            ++m;
            PgpSecretKeyBundle.checkFlag = m;
        }
        return signatureContentType;
    }

    public void deleteTempFile() {
        // Requires an earlier encryptEnvelope call, since tempFile is otherwise null. If the file
        // exists but cannot be deleted, its absolute path is logged at level 2.
        if (this.tempFile.exists() && !this.tempFile.delete()) {
            SharedCounters.getInstance().logMessage(2, new StringBuffer().append(encodedStrings[7]).append(this.tempFile.getAbsolutePath()).toString());
        }
    }

    // Decodes an obfuscated string constant.
    private static char[] xorChars(String s) {
        char[] a = s.toCharArray();

        // A one-char input gets an extra XOR with 22 before xorDecode.
        if (a.length < 2) {
            a[0] ^= 22;
        }

        return a;
    }

    /**
     * XORs each char in place with a key cycling by position mod 5 (81, 18, 9, 57, 22), then
     * interns the string.
     */
    private static String xorDecode(char[] a) {
        int i = 0;
        char[] b = a;
        int n = a.length;

        for (; i < n; ++i) {
            b[i] = (char) (b[i] ^ switch (i % 5) {
                case 0 -> 81;
                case 1 -> 18;
                case 2 -> 9;
                case 3 -> 57;
                default -> 22;
            });
        }

        return new String(b).intern();
    }

}
