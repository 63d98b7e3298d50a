/*
 * Holds one private key and its certificate chain, loaded from a Java KeyStore, and exposes the
 * leaf certificate, its names and its encodings. A keystore arrives in one of three ways: raw from
 * a stream with passwords given by the caller; from a stream that starts with a header of marker
 * text, format version, both passwords and alias; or as an in-memory KeyStore built by
 * CertificateHelper. Every path ends in validate, which settles the alias and fills privateKey and
 * certificateChain. write emits the same header followed by the store, so readFrom can reverse it.
 */
package com.welrelor.a.a.cert;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.welrelor.crypto.CipherAlgorithms;

public class CertKeyStore
{
    /**
     * The passwords and alias are kept so that write can reproduce the header and store the
     * keystore again under the same password.
     */
    String                 password, keyPassword, alias;
    KeyStore               keyStore;
    /**
     * Index 0 is the leaf certificate that every getter reads; CertificateHelper places issuer
     * certificates after it.
     */
    Certificate            certificateChain[];
    PrivateKey             privateKey;


    /**
     * Keystore type and provider, error messages, a heading and a separator, each built once at
     * class load through encodeChars and decodeString.
     */
    private static String [] enc = {
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
        decodeString (encodeChars ("")),
        
    };

    /**
     * Marker text that write puts at the start of the stream and that readFrom requires there.
     */
    private static String magic = 
        decodeString (encodeChars (""));
    
    /**
     * readFrom rejects any stream whose version int differs from this value.
     */
    private static int formatVersion = 1;
    
    /**
     * Static value shared across this package; while it is nonzero, toString prints only the first
     * certificate, and loops in other classes stop after one pass.
     */
    public static int counter = 0;
    
    /**
     * Uses one password for both the keystore and the key, and passes a null alias so that
     * validate takes the first alias in the store.
     */
    public CertKeyStore (InputStream is, String password) throws Exception {
        this (is, null, password, password);
    }
    public CertKeyStore (InputStream is, String alias, String keyStorePassword, String keyPassword)
        throws Exception
    {
        loadKeyStore (is, alias, keyStorePassword, keyPassword);
    }
    /**
     * Copies references, not contents, so both objects share one KeyStore, chain array and key;
     * keyPassword is not copied.
     */
    protected CertKeyStore (CertKeyStore k)
    {
        certificateChain = k.certificateChain;
        privateKey  = k.privateKey;
        password = k.password;

        alias    = k.alias;
        keyStore = k.keyStore;
    }
    protected CertKeyStore ()
    {
    }
    /**
     * Expects the header written by write in front of the keystore bytes, not a bare keystore.
     */
    public CertKeyStore (InputStream is) throws Exception {
        readFrom (is);
    }
    
    /**
     * The header is parsed through a DataInputStream, but the keystore is then loaded from is
     * itself. This works because DataInputStream reads exactly the header's bytes, so the rest of
     * is holds just the store that saveTo wrote.
     */
    protected void readFrom (InputStream is) throws Exception {
        DataInputStream input = new DataInputStream (is);
        String headerText = input.readUTF ();
        if (!headerText.equals (magic))
            throw new Exception ((enc[5])+(headerText)+(enc[4])+(magic));
        int version = input.readInt ();
        if (version != formatVersion)
            throw new Exception ((enc[6]));
        // Despite the variable names, the three strings come in the order write emits them:
        // keystore password, key password, alias.
        String smtp = input.readUTF();
        String pop3 = input.readUTF();
        String username = input.readUTF();

        loadKeyStore (is, username, smtp, pop3);
	
    }
    /**
     * Records the passwords and alias before loading because validate reads them from the fields;
     * keyStorePassword must be non-null.
     */
    private void loadKeyStore (InputStream is, String alias, String keyStorePassword, String keyPassword)
        throws Exception
    {
        this.password = keyStorePassword;
        this.keyPassword = keyPassword;
        this.alias = alias;

        // The keystore type and provider are enc[1] and enc[0]; getInstance throws if either is
        // unavailable.
        keyStore = KeyStore.getInstance (enc[1], enc[0]);
        keyStore.load (is, keyStorePassword.toCharArray());
        validate();
    }
    /**
     * With a null alias, takes the first alias the store enumerates, or throws if the store has
     * none. Only a key entry fills the key and chain; any other entry, such as a trusted
     * certificate, leaves them null, and the checks below then throw.
     */
    private void validate() throws Exception {
        if (alias == null) {
            Enumeration en = keyStore.aliases();
            if (!en.hasMoreElements())
                throw new KeyStoreException ((enc[9]));
            alias = (String)en.nextElement();
        }
        
        if (keyStore.isKeyEntry (alias)) {
            // keyPassword must be non-null here; a wrong password makes getKey throw rather than
            // return null.
            privateKey = (PrivateKey)keyStore.getKey(alias, keyPassword.toCharArray());
            certificateChain = keyStore.getCertificateChain(alias);
        }
        if (certificateChain == null)
            throw new KeyStoreException ((enc[7]));
        if (privateKey == null)
            throw new KeyStoreException ((enc[8]));
    }
    
    
    /**
     * Package-private entry used by CertificateHelper for a store already held in memory, so no
     * stream is read.
     */
    CertKeyStore (KeyStore         keyStore,
                  String          keyStorePassword,
                  String          keyPassword,
                  String           alias)
        throws Exception
    {
        this.password = keyStorePassword;
        this.keyPassword = keyPassword;
        this.alias = alias;
        this.keyStore = keyStore;
        validate();
    }
    /**
     * Writes the header in the order readFrom reads it. The passwords go out as plain UTF strings.
     * The flush pushes the header bytes to os before saveTo appends the store to the same stream.
     */
    public void write (OutputStream os) throws Exception {
        DataOutputStream output = new DataOutputStream (os);
        output.writeUTF (magic);
        output.writeInt (formatVersion);
        output.writeUTF (password);
        output.writeUTF (keyPassword);
        output.writeUTF (alias);
        output.flush();
        saveTo (os);
    }
    public static CertKeyStore load (InputStream is) throws Exception {
       return new CertKeyStore (is);
    }
    private void saveKeyStore (OutputStream out, String password) throws Exception {
        keyStore.store (out, password.toCharArray());
    }
    /**
     * Stores under the keystore password; the key entry keeps whatever password it was set with.
     */
    public void saveTo (OutputStream os) throws Exception {
        saveKeyStore (os, password);
    }
    /**
     * Builds a one-element CertPath from the leaf only and encodes it in the form named by enc[3].
     * It closes os afterwards, so the caller cannot write more to it.
     */
    public void writeCertificatePath (OutputStream os) throws Exception {

		List l = new ArrayList();
        l.add (getCertificate());

    	CertPath path = CipherAlgorithms.certificateFactory.generateCertPath (l);
    	byte [] x509Derencoded = path.getEncoded(enc[3]);
    	os.write (x509Derencoded);
    	os.close();
    }
    /**
     * Writes the leaf's own encoding, which is DER for X.509, then closes os.
     */
    public void writeCertificate (OutputStream os) throws Exception {
    	os.write (getCertificate().getEncoded());
    	os.close();
    }
    public String getCommonName() {
        return CertificateHelper.getCommonName (getCertificate());
    }
    public String getOrganization() {
        return CertificateHelper.getOrganization (getCertificate());
    }
    /**
     * The cast assumes an X.509 leaf; an empty chain throws ArrayIndexOutOfBoundsException.
     */
    public X509Certificate getCertificate() {
        return (X509Certificate)certificateChain[0];
    }
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Starts with the enc[10] heading, then adds one line per certificate in chain order, stopping
     * after the first while counter is nonzero.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer((enc[10]));
        for (int i = 0; i < certificateChain.length; i++) {
            sb.append ('\n');
            sb.append (certificateChain[i].toString());
            if (counter != 0) break;
        }
        return sb.toString();
    }
    /**
     * Joins the issuer DN, the enc[2] separator and the decimal serial number; together, issuer
     * and serial single out one certificate.
     */
    public String getIdentifier() {
        X509Certificate x509 = getCertificate();
        return new StringBuffer()
            .append (x509.getIssuerDN().toString())
            .append (enc[2])
            .append (x509.getSerialNumber()).toString();
    }
    /**
     * Negative, zero or positive as this leaf's notBefore is earlier than, equal to or later than
     * that of with.
     */
    public int compareValidity (CertKeyStore with) {
        return CertificateHelper.compareNotBefore (getCertificate(), with.getCertificate());
    }
    
    /**
     * Strings of two or more chars come back as their chars, unchanged.
     */
    private static char [] encodeChars (String s) {
        char []ch = s.toCharArray();
        if (ch.length < 2)
            ch[0] ^= 'P';
        return ch;
    }
    // XORs every char with a repeating five-value key
    private static String decodeString (char []ch) {
        // Works in place on ch and interns the result, so equal decoded strings share one
        // instance.
        for (int i = 0, stop = ch.length; stop > i; i++) {
            // The 'P' default survives only when i % 5 is 4, because the switch replaces it for
            // positions 0 to 3.
            int key = 'P';
            
            switch (i % 5) {
            case 0:
                key = 'c';
                break;
            case 1:
                key = '@';
                break;
            case 2:
                key = 'T';
                break;
            case 3:
                key = 'h';
                break;
            }
            ch[i] = (char)((int)ch[i] ^ key);
        }
        return (new String (ch)).intern();
    }
}
