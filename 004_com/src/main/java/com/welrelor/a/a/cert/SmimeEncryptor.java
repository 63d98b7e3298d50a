/*
 * Wraps a MIME body part, or a multipart placed inside a new body part, in an S/MIME enveloped
 * part encrypted for one recipient. Each call builds a fresh Bouncy Castle generator whose sole
 * recipient is the first stored certificate. The content encryption algorithm and the provider
 * come from enc[1] and enc[0].
 */
package com.welrelor.a.a.cert;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;

public class SmimeEncryptor
{
    /**
     * Only element 0 is used, as the recipient certificate, and it must be an X509Certificate.
     */
    Certificate                 certificates [];
    
    private static String [] enc = {
        decodeString (encodeChars ("")),
        decodeString (encodeChars (""))
    };

    /**
     * Shares the chain's array rather than copying it; this body throws none of the declared
     * exceptions.
     */
    public SmimeEncryptor (CertificateChain chain)
        throws KeyStoreException, NoSuchProviderException, UnrecoverableKeyException,
        CertificateException, IOException, NoSuchAlgorithmException
    {
        this.certificates = chain.certificates;
    }
    /**
     * certs must be non-empty and begin with an X.509 certificate by the time encrypt is called.
     */
    public SmimeEncryptor (Certificate []certs)
    {
        this.certificates = certs;
    }

    public MimeBodyPart encrypt (MimeBodyPart b) 
        throws SecurityException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, 
    	MessagingException, IOException, CertStoreException, SMIMEException 
    {
        SMIMEEnvelopedGenerator s = createGenerator();
        return s.generate (b, enc[1], enc[0]);
    }
    /**
     * The multipart becomes the content of a new body part, so the whole multipart is encrypted as
     * a single entity.
     */
    public MimeBodyPart encrypt (MimeMultipart mmp)
        throws SecurityException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, 
    	MessagingException, IOException, CertStoreException, SMIMEException 

    {
        SMIMEEnvelopedGenerator s = createGenerator();
        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setContent (mmp);
        return s.generate (mbp, enc[1], enc[0]);
    }

    /**
     * Key transport encrypts the content key with the recipient certificate's public key; each
     * addKeyTransRecipient call adds one recipient, and here there is exactly one.
     */
    private SMIMEEnvelopedGenerator createGenerator() throws SecurityException, NoSuchAlgorithmException, NoSuchProviderException, 
        InvalidAlgorithmParameterException, MessagingException, IOException, CertStoreException, SMIMEException 
    {
        X509Certificate        x509 = (X509Certificate)certificates[0];
        SMIMEEnvelopedGenerator      sm = new SMIMEEnvelopedGenerator();
        
        sm.addKeyTransRecipient (x509);
        
       
        return sm;
    }

    
    
    /**
     * Strings of two or more chars come back as their chars, unchanged.
     */
    private static char [] encodeChars (String s) {
        char []ch = s.toCharArray();
        if (ch.length < 2)
            ch[0] ^= 0x18;
        return ch;
    }
    // XORs every char with a repeating five-value key
    private static String decodeString (char []ch) {
        // Same in-place XOR and intern as in the other classes, with its own keys; the 0x18
        // default applies only when i % 5 is 4.
        for (int i = 0, stop = ch.length; stop > i; i++) {
            int key = 0x18;
            
            switch (i % 5) {
            case 0:
                key = 'e';
                break;
            case 1:
                key = '/';
                break;
            case 2:
                key = '.';
                break;
            case 3:
                key = '6';
                break;
            }
            ch[i] = (char)((int)ch[i] ^ key);
        }
        return (new String (ch)).intern();
    }
}
