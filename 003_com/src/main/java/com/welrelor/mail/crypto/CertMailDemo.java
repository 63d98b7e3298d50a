/*
 * Produces S/MIME demo material, with each step writing files. createCertificates issues a root
 * certificate and a user certificate signed by that root, and exports both in several formats.
 * signDemoMail builds a signed mail and encryptDemoMail an encrypted one, and printPublicCert
 * prints a stored public certificate. Every path, address, subject and body text comes from the
 * strings table, which is decoded once at class load. The PKCS7 file that createCertificates
 * writes at strings[13] is the one encryptDemoMail reads, so the certificates must exist before
 * encryption runs.
 */
package com.welrelor.mail.crypto;

import com.welrelor.mail.crypto.smime.SMIMECertManager;
import com.welrelor.mail.crypto.smime.SMIMEFullCert;
import com.welrelor.mail.crypto.smime.SMIMEMailEncrypter;
import com.welrelor.mail.crypto.smime.SMIMEMailSigner;
import com.welrelor.mail.crypto.smime.SMIMEPublicCert;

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

public class CertMailDemo {
    /**
     * Decoded during static initialization, like every table entry below; the same password is
     * passed when creating both the root and the user certificate.
     */
    static String rootSubject =  xorToString(xorToChars(""));
    static String password    =  xorToString(xorToChars(""));

    /**
     * Entries are addressed by position, so inserting or removing one shifts every later index the
     * methods use. Some indices are shared: 13 is both an export target and the encryption input,
     * and 0 is passed twice when loading the signing certificate.
     */
    private static String [] strings = new String [] {
        xorToString(xorToChars("")),         // 0
        xorToString(xorToChars("")),         // 1
        xorToString(xorToChars("")),         // 2
        xorToString(xorToChars("")),         // 3
        xorToString(xorToChars("")),         // 4
        xorToString(xorToChars("")),        // 5
        xorToString(xorToChars("")),             // 6
        xorToString(xorToChars("")),// 7
        xorToString(xorToChars("")),            // 8
        xorToString(xorToChars("")),               // 9
        xorToString(xorToChars("")),              // 10
        xorToString(xorToChars("")),        // 11
        xorToString(xorToChars("")),              // 12
        xorToString(xorToChars("")),             // 13
        xorToString(xorToChars("")),                          // 14
        xorToString(xorToChars("")),                          // 15
        xorToString(xorToChars("")),         // 16
        xorToString(xorToChars("")),                         // 17
        xorToString(xorToChars("")),                     // 18
        xorToString(xorToChars("")),              // 19
        xorToString(xorToChars("")),            // 20
        xorToString(xorToChars("")),          // 21
        xorToString(xorToChars("")),                 // 22
        xorToString(xorToChars("")),                        // 23
        xorToString(xorToChars("")),             // 24
        xorToString(xorToChars("")),                 // 25
    };
    /**
     * Step 1:  Create a root certificate and an identity certificate issued by it,
     * and export both to several file formats.
     */
    static void createCertificates() throws Exception {
        // 31536000000 ms is 365 × 24 × 3600 × 1000, so the root is valid for 365 days; the user
        // certificate below uses the same span and is issued from this root object.
        SMIMEFullCert rootCert  = SMIMECertManager.createRootCertificate(strings[18], password, rootSubject, 31536000000L /* 1 year */);
        OutputStream  out=null;

        out = new BufferedOutputStream(new FileOutputStream(strings[17]));

        // Closing the buffered stream after the export flushes what is still buffered into the PFX
        // file.
        rootCert.exportPFX(out);

        out.close();

        rootCert.write(new FileOutputStream(strings[23] ));

        rootCert.exportCER(new FileOutputStream(strings[19]));

        /*************************************************************************************************/

        SMIMEFullCert userCert = SMIMECertManager.createIdentityCertificate(strings[22], password, strings[25], rootCert, 31536000000L /* 1 year */);

        out = new BufferedOutputStream(new FileOutputStream(strings[21]));

        userCert.exportPFX(out);

        out.close();

        // This PKCS7 export is the file encryptDemoMail later loads as its recipient certificate.
        userCert.exportPKCS7(new FileOutputStream(strings[13]));

        userCert.exportCER(new FileOutputStream(strings[24]));

        userCert.write(new FileOutputStream(strings[20]));
    }

    /**
     * Step 2:  Sign the demo mail and write it to a file.
     * The result is a multipart message with the first part being the content and the second one containing the signature.
     */


    static void signDemoMail() throws Exception {
        FileInputStream in = new FileInputStream(strings[6]);
        // The certificate is built from the stream plus three table strings, with index 0 given
        // for two of them; the stream is closed only after both the certificate and the signer
        // have been built.
        SMIMEFullCert rootCert = new SMIMEFullCert(in, strings[8], strings[0], strings[0]);
        SMIMEMailSigner signer = new SMIMEMailSigner (rootCert);

        in.close();

        MimeBodyPart body = new MimeBodyPart();
        body.setText(strings[4]);

        // The returned multipart becomes the message's entire content, so the signed structure
        // sits at the top level of the mail.
        MimeMultipart multiPart = signer.sign(body);

        // getDefaultInstance with the system properties returns the JVM-wide shared session; no
        // authenticator is given because the mail is only written to a file.
        MimeMessage mail = new MimeMessage (Session.getDefaultInstance(System.getProperties(), null));

        mail.setContent(multiPart);
        // The two-argument InternetAddress pairs each address with a display name taken from the
        // table.
        mail.setFrom(new InternetAddress(strings[3], strings[1]));
        mail.addRecipient(Message.RecipientType.TO, new InternetAddress(strings[9],strings[2]));
        mail.setSubject(strings[7]);

        mail.setSentDate(new Date());
        // saveChanges sets the headers derived from the content and the sent date before the
        // message is serialized.
        mail.saveChanges();

        FileOutputStream outFile = new FileOutputStream(strings[5]);
        mail.writeTo(outFile);
        outFile.close();
    }

    /**
     * Step 3:  Encrypt the demo mail with the given certificate and write it to a file.
     */

    static void encryptDemoMail () throws Exception {
        FileInputStream in = new FileInputStream(strings[13]);
        // The certificate read from the strings[13] PKCS7 file is added as the only recipient of
        // this encrypter.
        SMIMEPublicCert destinationCert = new SMIMEPublicCert (in);

        SMIMEMailEncrypter encrypter = new SMIMEMailEncrypter();

        encrypter.addRecipientEncryptCert(destinationCert);

        in.close();

        MimeBodyPart body = new MimeBodyPart();

        body.setText(strings[12]);

        MimeBodyPart encrypted = encrypter.encrypt(body);

        InternetAddress from = new InternetAddress(strings[15]);
        InternetAddress to = new InternetAddress(strings[14]);

        MimeMessage mail = new MimeMessage (Session.getDefaultInstance(System.getProperties(), null));

        // Copying the encrypted part's content together with its content type makes the encrypted
        // entity the message body itself, not a part nested in a multipart.
        mail.setContent(encrypted.getContent(), encrypted.getContentType());

        mail.setFrom(from);
        mail.setRecipient(Message.RecipientType.TO, to);
        mail.setSubject(strings[11]);

        mail.saveChanges();

        FileOutputStream outFile = new FileOutputStream(strings[16]);
        mail.writeTo(outFile);
        outFile.close();
    }

    /**
     * Reads a public certificate and prints it together with its associated e-mail address.
     */

    public static void printPublicCert() throws Exception {
        SMIMEPublicCert publicOnly = new SMIMEPublicCert(new FileInputStream(strings[10]));

        // Prints the certificate's string form, then the e-mail address the public certificate
        // associates with it.
        System.out.println(publicOnly.getX509Certificate());
        System.out.println(publicOnly.getAssociatedEmailAddress());
    }

    /**
     * The args array is ignored; any Throwable, including one from provider registration, is
     * caught and printed instead of reaching the caller.
     */
    public static void sendEncryptedDemo(String[] args) {
        try {
            // Security.addProvider leaves the provider list unchanged when a provider with the
            // same name is already installed, so repeated calls do not add duplicates.
            Security.addProvider( new org.bouncycastle.jce.provider.BouncyCastleProvider());

            encryptDemoMail(); // makes dummy encrypted mail
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * Returns the string's characters; for a string shorter than two characters the first
     * character is XORed with a fixed value, and longer strings pass through unchanged.
     */
    private static char[] xorToChars(String str) {
        char[] chars = str.toCharArray();
        if( chars.length < 2) {
            chars[0] = (char) (chars[0] ^ '\u0016');
        }
        return chars;
    }
    /**
     * XORs each character in place with one of five keys chosen by its index modulo 5, so the key
     * pattern repeats every five characters. Because XOR undoes itself, the same routine restores
     * encoded text. The result is interned, so equal decoded strings share one pooled instance.
     */
    private static String xorToString(char[] chars) {
        for( int i=0, n=chars.length; i < n; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char) ((int) chars[i] ^ key);
        }
        String xored = new String(chars);
        return xored.intern();
    }

}
