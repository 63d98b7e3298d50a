/*
 * Produces S/MIME signed multiparts from a body part or a multipart, using a private key and its
 * certificate chain, often taken from a CertKeyStore. Every sign call builds a new generator with
 * one signer: the first certificate and the private key, the digest enc[0] and a signed
 * capabilities attribute. The chain is attached as a CertStore so receivers can rebuild the path.
 * enc[1] is the provider for both signing and the CertStore.
 */
package com.welrelor.a.a.cert;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;

public class SmimeSigner
{
    /**
     * The signer's certificate is at index 0, and privateKey must match its public key.
     */
    Certificate          certificates[];
    PrivateKey           privateKey;
    
    private static String [] enc = {
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
    };

    /**
     * Reads CertKeyStore's package-visible fields directly and shares its array; this body throws
     * none of the declared exceptions.
     */
    public SmimeSigner (CertKeyStore keyStore)
        throws KeyStoreException, NoSuchProviderException, UnrecoverableKeyException,
        CertificateException, IOException, NoSuchAlgorithmException
    {
        this.certificates = keyStore.certificateChain;
        this.privateKey = keyStore.privateKey;
    }
    /**
     * The caller must pair privateKey with certs[0], because createGenerator signs under that
     * certificate.
     */
    public SmimeSigner (Certificate []certs, PrivateKey privateKey)
    {
        this.certificates = certs;
        this.privateKey   = privateKey;
    }

    public MimeMultipart sign (MimeBodyPart b) 
        throws SecurityException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, 
    	MessagingException, IOException, CertStoreException, SMIMEException 
    {
        SMIMESignedGenerator s = createGenerator();
        return s.generate (b, enc[1]);
    }
    /**
     * The multipart is placed in a new body part and signed as a whole; the result is a signed
     * multipart holding it plus the signature part.
     */
    public MimeMultipart sign (MimeMultipart mmp)
        throws SecurityException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, 
    	MessagingException, IOException, CertStoreException, SMIMEException 

    {
        SMIMESignedGenerator s = createGenerator();
        MimeBodyPart mbp = new MimeBodyPart();
        mbp.setContent (mmp);
        return s.generate (mbp, enc[1]);
    }

    private SMIMESignedGenerator createGenerator() throws SecurityException, NoSuchAlgorithmException, NoSuchProviderException, 
        InvalidAlgorithmParameterException, MessagingException, IOException, CertStoreException, SMIMEException 
    {
        int count = CertKeyStore.counter;
        // The signer certificate is printed to standard output each time a generator is built.
        X509Certificate        x509 = (X509Certificate)certificates[0];
        System.out.println (x509);
        ArrayList              cs = new ArrayList();
        // Copies every chain certificate into the list, or only the first while
        // CertKeyStore.counter is nonzero.
        for (int i = 0; i < certificates.length; i++) {
            cs.add (certificates[i]);
            if (count != 0) break;
        }

        // A collection store of type enc[2] over that list, which the generator reads to embed the
        // certificates in the signature.
        CertStore              cdsCertStore = CertStore.getInstance (enc[2], new CollectionCertStoreParameters (cs), enc[1]);

        ASN1EncodableVector    signedAttrs = new ASN1EncodableVector();

        // Make capabilities attribute
        SMIMECapabilityVector cap = new SMIMECapabilityVector();
        // Advertises triple-DES CBC as the one content cipher this sender lists.
        cap.addCapability (SMIMECapability.dES_EDE3_CBC);

        // Placed among the signed attributes, so the signature covers it.
        signedAttrs.add(new SMIMECapabilitiesAttribute(cap));

        SMIMESignedGenerator sm = new SMIMESignedGenerator();
        
        // The trailing null means no unsigned attributes are attached.
        sm.addSigner (privateKey, x509, enc[0], new AttributeTable(signedAttrs), null);

        
        // Embeds the collected certificates so a receiver can verify without fetching them
        // elsewhere.
        sm.addCertificatesAndCRLs (cdsCertStore);
        
        return sm;
    }

    
    
    /**
     * Strings of two or more chars come back as their chars, unchanged.
     */
    private static char [] encodeChars (String s) {
        char []ch = s.toCharArray();
        if (ch.length < 2)
            ch[0] ^= 'N';
        return ch;
    }
    // XORs every char with a repeating five-value key
    private static String decodeString (char []ch) {
        // Same in-place XOR and intern as in the other classes, with its own keys; the 'N' default
        // applies only when i % 5 is 4.
        for (int i = 0, stop = ch.length; stop > i; i++) {
            int key = 'N';
            
            switch (i % 5) {
            case 0:
                key = '=';
                break;
            case 1:
                key = 0x10;
                break;
            case 2:
                key = 'T';
                break;
            case 3:
                key = '^';
                break;
            }
            ch[i] = (char)((int)ch[i] ^ key);
        }
        return (new String (ch)).intern();
    }

}
