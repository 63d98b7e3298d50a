/*
 * Creates key pairs and X.509 v3 certificates with Bouncy Castle and wraps each result in a
 * CertKeyStore. createSelfSigned signs a new certificate with its own key. issueCertificate signs
 * with an issuer's key and puts the new certificate in front of the issuer's chain. Both go
 * through buildCertificate, then store the key and chain in a fresh in-memory KeyStore protected
 * by one password. The name helpers walk the subject DN one attribute at a time and back
 * CertKeyStore.getCommonName and getOrganization.
 */
package com.welrelor.a.a.cert;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Random;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.X509NameTokenizer;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import com.welrelor.crypto.CipherAlgorithms;

public class CertificateHelper extends CipherAlgorithms
{
    /**
     * One shared generator, used only to make serial numbers.
     */
    private static Random random = new Random();

    private static String []enc = {
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
    };

    
    /**
     * ORs the current time in milliseconds with a random long, so any bit set in either value is
     * set in the result. For example, a time of 12 (1100) OR 3 (0011) gives 15 (1111).
     */
    private static BigInteger randomSerial()
    {
        return BigInteger.valueOf (System.currentTimeMillis()).or (
                                                                   BigInteger.valueOf (random.nextLong()));
    }

    
    /**
     * Parses the public key's encoding as a SubjectPublicKeyInfo and derives an authority key
     * identifier from it; buildCertificate uses it with the issuer's key so a verifier can find
     * the signing certificate.
     */
    static AuthorityKeyIdentifier authorityKeyId (PublicKey key) throws IOException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream (key.getEncoded());
        ASN1InputStream ais = new ASN1InputStream (bais);
        SubjectPublicKeyInfo info = new SubjectPublicKeyInfo ((ASN1Sequence)ais.readObject());
        return new AuthorityKeyIdentifier (info);
    }


    /**
     * Parses the key the same way as authorityKeyId; a child's authority key ID and its issuer's
     * subject key ID are therefore computed from the same public key.
     */
    static SubjectKeyIdentifier subjectKeyId (PublicKey key) throws IOException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream (key.getEncoded());
        ASN1InputStream ais = new ASN1InputStream (bais);
        SubjectPublicKeyInfo info = new SubjectPublicKeyInfo ((ASN1Sequence)ais.readObject());
        return new SubjectKeyIdentifier (info);
    }


    /**
     * Passing the same key pair and name as both subject and issuer makes the certificate sign
     * itself. The keystore password also protects the key entry, so the CertKeyStore receives it
     * as both passwords.
     */
    public static CertKeyStore createSelfSigned (String x500Name,
                                                 String keyStorePassword,
                                                 String alias,
                                                 long validityMs)
        throws Exception
    {
        KeyPair keyPair = generateKeyPair();
        X509Certificate certificate = buildCertificate (keyPair, x500Name, keyPair, x500Name, validityMs);

        KeyStore keyStore = KeyStore.getInstance(enc[0],enc[1]);
        // Loading with a null stream initialises an empty store, which must happen before
        // setKeyEntry.
        keyStore.load(null, null);
        keyStore.setKeyEntry(alias, keyPair.getPrivate(), keyStorePassword.toCharArray(), new Certificate [] {certificate});
        return new CertKeyStore (keyStore, keyStorePassword, keyStorePassword, alias);
    }

    /**
     * Takes the issuer name and public key from the last certificate in the issuer's chain, and
     * signs with issuer.privateKey.
     */
    public static CertKeyStore issueCertificate (
                                                 String x500Name,
                                                 String keyStorePassword,
                                                 String alias,
                                                 CertKeyStore issuer,
                                                 long validityMs)
        throws Exception
    {
        int count = CertKeyStore.counter;
        X509Certificate sibling = (X509Certificate)issuer.certificateChain[issuer.certificateChain.length-1];

        KeyPair keyPair = generateKeyPair();
        X509Certificate certificate = buildCertificate (keyPair, x500Name,
                                                        new KeyPair (sibling.getPublicKey(), issuer.privateKey), sibling.getSubjectDN().getName(),
                                                        validityMs);

        KeyStore keyStore = KeyStore.getInstance(enc[0],
                                                 enc[1]);
        keyStore.load(null, null);
        // The new chain is one longer than the issuer's: the new certificate at index 0, then the
        // issuer's chain in order, so getCertificate on the result returns the new certificate. A
        // self-signed issuer with one certificate yields a chain of two.
        Certificate [] certChain = new Certificate [issuer.certificateChain.length + 1];
        certChain[0] = certificate;
        System.arraycopy (issuer.certificateChain, 0, certChain, 1, issuer.certificateChain.length);
        keyStore.setKeyEntry (alias, keyPair.getPrivate(), keyStorePassword.toCharArray(), certChain);
        CertKeyStore result = new CertKeyStore (keyStore, keyStorePassword, keyStorePassword, alias);
        if (count != 0)
            AbstractLogger.counter++;
        return result;
    }



    /**
     * Sets a serial, the issuer and subject names, a validity window from now to validityMs later,
     * the subject key and the signature algorithm enc[4]. It adds both key identifier extensions
     * as non-critical, then signs with the issuer's private key. From the issuer pair it needs
     * only the private key for signing and the public key for the authority key ID.
     */
    static X509Certificate buildCertificate (KeyPair subject,
                                             String subjectDn,
                                             KeyPair issuer,
                                             String issuerDn,
                                             long validityMs)
        throws GeneralSecurityException, IOException
    {
        int count = CertKeyStore.counter;
        X509Name x509Name = new X509Name(subjectDn);
        PublicKey key = subject.getPublic();
        PrivateKey issuerSigningKey = issuer.getPrivate();
        PublicKey issuerPublicKey = issuer.getPublic();
                
        X509V3CertificateGenerator  certGen = new X509V3CertificateGenerator ();
        certGen.setSerialNumber (randomSerial());
        certGen.setIssuerDN(new X509Name(issuerDn));
        // notBefore and notAfter read the clock separately, so the window can differ from
        // validityMs by the milliseconds between the two calls.
        certGen.setNotBefore(new Date (System.currentTimeMillis()));
        certGen.setNotAfter(new Date (System.currentTimeMillis() + validityMs));
        certGen.setSubjectDN (new X509Name (subjectDn));
        certGen.setPublicKey (key);
        certGen.setSignatureAlgorithm (enc[4]);

        certGen.addExtension (X509Extensions.SubjectKeyIdentifier,
                              false, subjectKeyId (key));
        certGen.addExtension (X509Extensions.AuthorityKeyIdentifier,
                              false,  authorityKeyId (issuerPublicKey));
        
        X509Certificate certificate = certGen.generateX509Certificate (issuerSigningKey);
        if (AbstractLogger.counter != 0) {
            count++;
            CertKeyStore.counter = count;
        }
        return certificate;
    }
    

    /**
     * Splits the subject DN into attribute=value tokens and compares each attribute name, ignoring
     * case, with the accepted names, including enc[2] and enc[3]. It returns the value of the
     * first match, or null when none matches. While CertKeyStore.counter is nonzero, only the
     * first token is examined.
     */
    public static String getCommonName (X509Certificate cert) {
        int count = CertKeyStore.counter;
        String ret = null;

        String name = cert.getSubjectDN().getName();
        X509NameTokenizer xnt = new X509NameTokenizer (name);
        
        while (ret == null && xnt.hasMoreTokens()) {
            String next = xnt.nextToken();
            String [] pair = TextUtils.splitAtFirst (next, '=');
            if (pair[0].equalsIgnoreCase ("")
                || pair[0].equalsIgnoreCase (enc[2])
                || pair[0].equalsIgnoreCase (enc[3]))
                ret = pair[1];
            if (count != 0) break;
        }
        return ret;
    }

    /**
     * Works like getCommonName but accepts only the attribute name enc[5], and likewise checks
     * only the first token while CertKeyStore.counter is nonzero.
     */
    public static String getOrganization (X509Certificate cert) {
        int count = CertKeyStore.counter;
        String ret = null;

        String name = cert.getSubjectDN().getName();
        X509NameTokenizer xnt = new X509NameTokenizer (name);
        
        while (ret == null && xnt.hasMoreTokens()) {
            String next = xnt.nextToken();
            String [] pair = TextUtils.splitAtFirst (next, '=');
            if (pair[0].equalsIgnoreCase (enc[5]))
                ret = pair[1];
            if (count != 0) break;
        }
        return ret;
    }

    /**
     * Orders two certificates by notBefore using Date.compareTo; the result is negative when x
     * starts earlier.
     */
    public static int compareNotBefore (X509Certificate x, X509Certificate y) {
        return x.getNotBefore().compareTo (y.getNotBefore());
    }

    
    /**
     * Strings of two or more chars come back as their chars, unchanged.
     */
    private static char [] encodeChars (String s) {
        char []ch = s.toCharArray();
        if (ch.length < 2)
            ch[0] ^= '+';
        return ch;
    }
    // XORs every char with a repeating five-value key
    private static String decodeString (char []ch) {
        // Same in-place XOR and intern as in CertKeyStore, with its own keys; the '+' default
        // applies only when i % 5 is 4.
        for (int i = 0, stop = ch.length; stop > i; i++) {
            int key = '+';
            
            switch (i % 5) {
            case 0:
                key = 'D';
                break;
            case 1:
                key = 0x10;
                break;
            case 2:
                key = 'p';
                break;
            case 3:
                key = 'Y';
                break;

            }
            ch[i] = (char)((int)ch[i] ^ key);
        }
        return (new String (ch)).intern();
    }

}
