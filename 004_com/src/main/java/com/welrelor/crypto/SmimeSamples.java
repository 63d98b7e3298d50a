/*
 * Creates a self-signed root key store and a user key store issued from it, writes both stores and
 * their certificates to files, then uses those files to build an S/MIME signed message and an
 * S/MIME encrypted message, each written to disk. Every subject name, alias, password, file path,
 * address and message text comes from static state (keyPassword, keyAlias and the encodedStrings
 * table), all filled during class initialization through decodeString(encodeChars(...)). The
 * methods pass data only through files: buildSignedMail reads the user key store at
 * encodedStrings[2] and buildDecryptedMail reads the user certificate at encodedStrings[17], both
 * written by writeSignedAndEncryptedFiles, so those files must exist before either runs.
 */
package com.welrelor.crypto;

import com.welrelor.a.a.cert.CertificateHelper;
import com.welrelor.a.a.cert.CertKeyStore;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Date;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SmimeSamples {
    /**
     * Used only by createSelfSigned for the root store; the user store is created and reopened
     * with encodedStrings[7] and encodedStrings[8] instead.
     */
    static String keyPassword;
    static String keyAlias;
    /**
     * Slots are fixed by position: writeSignedAndEncryptedFiles uses 2, 7 and 10 to 18,
     * buildSignedMail uses 0 to 9, buildDecryptedMail uses 17 and 19 to 23, and
     * printCertificateInfo uses 24. Slots 2 and 7 link writing and reading the user store, so
     * reordering entries breaks that pairing.
     */
    private static String[] encodedStrings = {
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars(""))
    };

    static {
        // Static field initializers and this block run in source order, so encodedStrings is
        // already built when these two fields are set.
        keyPassword = decodeString(encodeChars(""));
        keyAlias = decodeString(encodeChars(""));
    }

    /**
     * The root store must exist before issueCertificate, because it is passed as the issuing
     * store. The validity 365 * 24L * 3600 * 1000 equals 31,536,000,000 ms; the L makes the
     * product long, whereas int arithmetic would overflow past about 2.1 billion.
     */
    static void writeSignedAndEncryptedFiles() throws Exception {
        // generate a self signed root certificate, valid for one year.
        CertKeyStore selfSignedStore = CertificateHelper.createSelfSigned(encodedStrings[12], keyAlias, keyPassword, 365 * 24L * 3600 * 1000);

        // write the key store to disk.
        OutputStream scertKeyStoreStream = new BufferedOutputStream(new FileOutputStream(encodedStrings[18]));
        // Closing flushes the BufferedOutputStream; without it, buffered bytes could never reach
        // the file.
        selfSignedStore.saveTo(scertKeyStoreStream);
        scertKeyStoreStream.close();

        // Writes the root store a second time, through write rather than saveTo, to
        // encodedStrings[16].
        selfSignedStore.write(new FileOutputStream(encodedStrings[16]));

        // write the certificate to disk.
        selfSignedStore.writeCertificate(new FileOutputStream(encodedStrings[15]));

        // issue a certificate for a user, signed by the root certificate.
        CertKeyStore issuedCertStore = CertificateHelper.issueCertificate(encodedStrings[11], encodedStrings[7], encodedStrings[14], selfSignedStore, 365 * 24L * 3600 * 1000);

        // write the user key store to disk.
        OutputStream ucertKeyStoreStream = new BufferedOutputStream(new FileOutputStream(encodedStrings[2]));
        // encodedStrings[2] is the path buildSignedMail later opens, with encodedStrings[8] and
        // encodedStrings[7] as its other arguments.
        issuedCertStore.saveTo(ucertKeyStoreStream);
        ucertKeyStoreStream.close();

        // write the certificate path to disk.
        issuedCertStore.writeCertificatePath(new FileOutputStream(encodedStrings[10]));

        // write the user certificate to disk.
        issuedCertStore.writeCertificate(new FileOutputStream(encodedStrings[17]));

        issuedCertStore.write(new FileOutputStream(encodedStrings[13]));
    }

    /**
     * Loads the user key store, signs a plain-text part with it, wraps the signed multipart in a
     * message with sender, recipient, subject and date, and writes the message to
     * encodedStrings[9].
     */
    static void buildSignedMail() throws Exception {
        // load the key store from stream.
        FileInputStream certKeyStoreStream = new FileInputStream(encodedStrings[2]);
        // encodedStrings[7] is passed twice here and is the same value given as the second
        // argument of issueCertificate.
        CertKeyStore certKeyStore = new CertKeyStore(certKeyStoreStream, encodedStrings[8], encodedStrings[7], encodedStrings[7]);

        // instantiate an S/MIME signer instance.
        com.welrelor.a.a.cert.SmimeSigner signer = new com.welrelor.a.a.cert.SmimeSigner(certKeyStore);
        certKeyStoreStream.close();

        // create a body part containing test text.
        MimeBodyPart contentPart = new MimeBodyPart();
        contentPart.setText(encodedStrings[3]);

        // sign the body part - the resultant multipart object *is* the signed message.
        MimeMultipart signedContent = signer.sign(contentPart);

        // create a fake message from the signed body part.
        MimeMessage message = new MimeMessage(Session.getDefaultInstance(System.getProperties(), null));
        // Setting a Multipart as content makes the message's Content-Type come from the multipart,
        // so the signed structure becomes the top-level body.
        message.setContent(signedContent);

        // set fake message headers as required.
        message.setFrom(new InternetAddress(encodedStrings[6], encodedStrings[1]));
        message.addRecipient(Message.RecipientType.TO, new InternetAddress(encodedStrings[0], encodedStrings[5]));
        message.setSubject(encodedStrings[4]);
        message.setSentDate(new Date());
        // saveChanges updates headers such as Content-Type and Message-ID from the content set
        // above, before the message is serialized.
        message.saveChanges();

        // write the message to disk.
        OutputStream messageFile = new FileOutputStream(encodedStrings[9]);
        message.writeTo(messageFile);
        messageFile.close();
    }

    /**
     * Despite its name, this method encrypts: it reads the user certificate written by
     * writeSignedAndEncryptedFiles, encrypts a text part for that certificate, and writes the
     * resulting message to encodedStrings[19].
     */
    static void buildDecryptedMail() throws Exception {
        FileInputStream certStream = new FileInputStream(encodedStrings[17]);
        com.welrelor.a.a.cert.CertificateChain vendorCertificate = new com.welrelor.a.a.cert.CertificateChain(certStream);

        com.welrelor.a.a.cert.SmimeEncryptor recipient = new com.welrelor.a.a.cert.SmimeEncryptor(vendorCertificate);
        certStream.close();

        MimeBodyPart contentPart = new MimeBodyPart();
        contentPart.setText(encodedStrings[23]);

        MimeBodyPart encryptedPart = recipient.encrypt(contentPart);

        InternetAddress fromAddress = new InternetAddress(encodedStrings[22]);
        InternetAddress recipientAddress = new InternetAddress(encodedStrings[21]);

        MimeMessage message = new MimeMessage(Session.getDefaultInstance(System.getProperties(), null));
        message.setFrom(fromAddress);
        message.setRecipient(Message.RecipientType.TO, recipientAddress);
        message.setSubject(encodedStrings[20]);
        // Copies the encrypted part's content and content type onto the message itself, so the
        // encrypted data becomes the top-level body rather than a part nested inside a multipart.
        message.setContent(encryptedPart.getContent(), encryptedPart.getContentType());

        message.saveChanges();

        OutputStream out = new FileOutputStream(encodedStrings[19]);
        message.writeTo(out);
        out.close();
    }

    /**
     * Reads encodedStrings[24], which no other method here writes, then prints the certificate and
     * its thumbprint.
     */
    public static void printCertificateInfo() throws Exception {
        com.welrelor.a.a.cert.CertificateChain chain = new com.welrelor.a.a.cert.CertificateChain(new FileInputStream(encodedStrings[24]));
        System.out.println(chain.getCertificate());
        System.out.println(chain.getThumbprint());
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try {
            // Position 1 puts Bouncy Castle ahead of every installed provider for algorithm
            // lookups. Only buildDecryptedMail runs here; the other methods must be called
            // explicitly.
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
            buildDecryptedMail();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns the string's characters unchanged unless there are fewer than two, in which case the
     * first character is XORed with 124 before decodeString applies its own keys.
     */
    private static char[] encodeChars(String s) {
        final char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 124;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by index mod 5 (50, 120, 117, 39, 124), so
     * index 7 gives 7 % 5 = 2 and key 117. It mutates the array it is given, and intern returns
     * the canonical String instance.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
