/*
 * Creates and inspects X.509 certificates for S/MIME identities. createRootCertificate and
 * createIdentityCertificate generate a key pair, have makeCertificate build and sign a v3
 * certificate, and place the key and chain in a fresh in-memory KeyStore. They then wrap that
 * store in an SMIMEFullCert. The remaining static helpers read a certificate's subject attributes,
 * compare start dates, parse certificates from a stream, and compute a hex digest of the encoded
 * certificate. The key pair generator and certificate factory are inherited statics from
 * SmimeSetup.
 */
package com.welrelor.mail.crypto.smime;

import com.welrelor.mail.crypto.SmimeSetup;
import com.welrelor.oldutil.HexUtil;
import com.welrelor.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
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

public class SMIMECertManager extends SmimeSetup {

  /**
   * One shared generator, used only by getSerialNumber.
   */
  private static Random random = new Random();

  /**
   * Text constants decoded once at class load; by use, [3] and [4] are the keystore type and
   * provider, [7] the signature algorithm, [8] the digest algorithm, [5] and [6] accepted email
   * attribute names, [1] and [2] name tags, and [0] the fallback name.
   */
  private static String[] encodedStrings = {
      decodeChars(xorChars("")),
      decodeChars(xorChars("")),
      decodeChars(xorChars("")),
      decodeChars(xorChars("")),
      decodeChars(xorChars("")),
      decodeChars(xorChars("")),
      decodeChars(xorChars("")),
      decodeChars(xorChars("")),
      decodeChars(xorChars("")),
  };

  private static BigInteger getSerialNumber(
  ) {
    // ORs the current time with a random long; abs() keeps the serial non-negative even when the
    // random value is negative and makes the OR negative.
    return BigInteger.valueOf(System.currentTimeMillis())
        .or(BigInteger.valueOf(random.nextLong())).abs();
  }

  /**
   * Parses the DER bytes from getEncoded() as a SubjectPublicKeyInfo sequence and lets Bouncy
   * Castle derive the identifier from it, so the key must have a standard X.509 encoding.
   */
  static AuthorityKeyIdentifier createAuthorityKeyId(PublicKey publicKey) throws IOException {
    AuthorityKeyIdentifier result;
    {
      ByteArrayInputStream keyStream = new ByteArrayInputStream(publicKey.getEncoded());
      SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
          (ASN1Sequence) new ASN1InputStream(keyStream).readObject());
      result = new AuthorityKeyIdentifier(info);
    }
    return result;
  }

  /**
   * Same parsing as createAuthorityKeyId, producing the subject-side identifier; both are computed
   * from the key info in the same way, so an issuer's subject id matches the authority id it puts
   * on certificates it signs.
   */
  static SubjectKeyIdentifier createSubjectKeyId(PublicKey publicKey) throws IOException {
    SubjectKeyIdentifier result;
    {
      ByteArrayInputStream keyStream = new ByteArrayInputStream(publicKey.getEncoded());
      SubjectPublicKeyInfo info = new SubjectPublicKeyInfo(
          (ASN1Sequence) new ASN1InputStream(keyStream).readObject());
      result = new SubjectKeyIdentifier(info);
    }
    return result;
  }

  public static SMIMEFullCert createRootCertificate(
      String principal,
      String password,
      String alias,
      long validity)
  throws Exception {
    // Self-signed: the same key pair and principal serve as both subject and issuer.
    KeyPair caKeyPair = keyPairGenerator.generateKeyPair();
    X509Certificate x509Certificate = makeCertificate(
        caKeyPair, principal, caKeyPair, principal, validity);
    KeyStore store = KeyStore.getInstance(encodedStrings[3], encodedStrings[4]);
    // Loading with nulls initializes an empty store; setKeyEntry would throw on an unloaded
    // KeyStore.
    store.load(null, null);
    store.setKeyEntry(alias, caKeyPair.getPrivate(), password.toCharArray(),
        new Certificate[] {x509Certificate});
    // The one password protects both store and key, and the SMIMEFullCert constructor's init()
    // reads the key and chain back out under this alias.
    return new SMIMEFullCert(store, password, password, alias);
  }

  public static SMIMEFullCert createIdentityCertificate(
      String principal, String password, String alias,
      SMIMEFullCert root, long validity) throws Exception {

    // The last certificate of the root chain supplies the issuer DN and the public key for the
    // authority key identifier, while root.key signs; for a root made by createRootCertificate the
    // chain has one entry, so both come from the same certificate.
    final X509Certificate signingCA = (X509Certificate) root.certs[root.certs.length - 1];

    KeyPair clientKeyPair = keyPairGenerator.generateKeyPair();
    X509Certificate x509Certificate = makeCertificate(clientKeyPair,
        principal,
        new KeyPair(signingCA.getPublicKey(), root.key
        ), signingCA.getSubjectDN().getName(), validity);

    KeyStore keyStore = KeyStore.getInstance(encodedStrings[3], encodedStrings[4]);
    keyStore.load(null, null);

    // The new chain puts the new certificate first, followed by the whole root chain; a
    // one-certificate root gives a chain of two, [new, root].
    Certificate[] chain = new Certificate[root.certs.length + 1];
    chain[0] = x509Certificate;
    System.arraycopy(root.certs, 0, chain, 1, root.certs.length);

    keyStore.setKeyEntry(alias, clientKeyPair.getPrivate(), password.toCharArray(),
        chain);

    SMIMEFullCert result = new SMIMEFullCert(keyStore, password, password, alias);

    return result;
  }

  /**
  Creates a certificate for the identity for the supplied subject
  object signed by the private key from the issuer object.
   */
  static X509Certificate makeCertificate(
      KeyPair subjectKeyPair, // this is the key we are making a certificate for
      String subjectDN, // this the subject DN for the certificate we are making
      KeyPair issuerKeyPair, // this is the key we are using to sign the certificate
      String issuerDN, // this is the issuer DN for the certificate we are making
      long validity)
  throws GeneralSecurityException, IOException {
    X509Name subject = new X509Name(subjectDN);
    PublicKey subjectKey = subjectKeyPair.getPublic();
    PrivateKey issuerKey = issuerKeyPair.getPrivate();
    PublicKey issuerKey2 = issuerKeyPair.getPublic();

    X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
    v3CertGen.setSerialNumber(getSerialNumber());
    v3CertGen.setIssuerDN(new X509Name(issuerDN));

    // validity is in milliseconds added to now, so one year is 31536000000L.
    v3CertGen.setNotBefore(new Date(System.currentTimeMillis()));
    v3CertGen.setNotAfter(new Date(System.currentTimeMillis() + validity));
    v3CertGen.setSubjectDN(new X509Name(subjectDN));
    v3CertGen.setPublicKey(subjectKey);

    v3CertGen.setSignatureAlgorithm(encodedStrings[7]);

    // Both key identifier extensions are non-critical; the subject id comes from the new public
    // key and the authority id from the issuer's public key.
    v3CertGen.addExtension(X509Extensions.SubjectKeyIdentifier,
        false, createSubjectKeyId(subjectKey));

    v3CertGen.addExtension(X509Extensions.AuthorityKeyIdentifier,
        false, createAuthorityKeyId(issuerKey2));

    // Signing uses the issuer's private key, so a self-signed certificate needs the subject's own
    // private key here.
    X509Certificate result = v3CertGen.generateX509Certificate(issuerKey);
    return result;
  }

  /**
  Finds the associated email address from the subject DN of a certificate.
   */
  public static String getAssociatedEmailAddress(
      X509Certificate cert
  ) {

    String result = null;

    X509NameTokenizer tokenizer = new X509NameTokenizer(cert.getSubjectDN().getName());

    // Stops at the first matching token, so when several accepted attributes appear the earliest
    // in the DN wins; null is returned when none match.
    while ((result == null) && tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      String[] split = StringUtils.splitAtFirstIndex(token, '=');
      // Attribute names are compared case-insensitively against the accepted names.
      if ( (split[0].equalsIgnoreCase("")
              || (split[0].equalsIgnoreCase(encodedStrings[6])))
          || (split[0].equalsIgnoreCase(encodedStrings[5]))) {
        result = split[1];
      }
    }

    return result;

  }

  public static String getAssociatedName(
      X509Certificate cert
  ) {
    return getNameFromDn(cert.getSubjectDN().getName());
  }

  public static String getNameFromDn(String dn) {
    // Tags are tried in order [2], then [1], then a third; only a missing tag (null) moves on, so
    // a first tag present with an empty value skips the later tags and falls through to the
    // fallback.
    String result = getToken(dn, encodedStrings[2]);

    if (result == null) {
      result = getToken(dn, encodedStrings[1]);
    }
    if (result == null) {
      result = getToken(dn, "");
    }
    // Absent or empty names become the same fallback text that getPrincipalName uses.
    if (result == null || result.length() == 0) {
      result = encodedStrings[0];
    }
    return result;
  }

  /**
   * Never returns null: a missing principal or name yields the fallback text.
   */
  public static String getPrincipalName(Principal principal) {
    if (principal == null) {
      return encodedStrings[0];
    }
    String result = principal.getName();
    if (result == null) {
      return encodedStrings[0];
    }
    return result;
  }

  private static String getToken(
      String dn,
      String tag
  ) {
    String result = null;

    X509NameTokenizer tokenizer = new X509NameTokenizer(dn);

    // Returns the value of the first token whose attribute name equals tag, ignoring case, or null
    // when none does.
    while ((result == null) && tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      String[] split = StringUtils.splitAtFirstIndex(token, '=');
      if (split[0].equalsIgnoreCase(tag)) {
        result = split[1];
      }
    }

    return result;
  }

  public static int compare(
      X509Certificate cert1,
      X509Certificate cert2
  ) {
    // Orders by start of validity; negative when cert1 became valid before cert2.
    return cert1.getNotBefore().compareTo(cert2.getNotBefore());
  }

  public static X509Certificate readFromCer(InputStream in) throws CertificateException {
    // The cast fails with ClassCastException if the stream holds a non-X.509 certificate.
    return (X509Certificate) (certificateFactory.generateCertificate(in));
  }

  public static String getSHA1Thumbprint(
      X509Certificate cert
  ) throws NoSuchAlgorithmException, CertificateEncodingException {
    // The digest covers the full DER encoding, so any change to the certificate changes the
    // thumbprint.
    MessageDigest md = MessageDigest.getInstance(encodedStrings[8]);
    md.reset();
    md.update(cert.getEncoded());
    byte[] digest = md.digest();
    String result = HexUtil.toHex(digest, -1, false);
    return result;
  }

  private static char[] xorChars(String in) {
    // Inputs shorter than two characters get their first character XOR-ed with a fixed key before
    // decodeChars; longer inputs pass through unchanged.
    char[] chars = in.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 'a';
    }
    return chars;
  }

  private static String decodeChars(char[] in) {
    final int length = in.length;
    for (int i = 0; i < length; i++) {
      // Each character is XOR-ed with one of five keys chosen by its position modulo 5, so
      // applying this twice restores the input.
      in[i] ^= (i % 5 == 0 ? 'L'
          : i % 5 == 1 ? 'p'
          : i % 5 == 2 ? 0x03
          : i % 5 == 3 ? 0x06
          : 'a');

    }
    // Interning makes equal decoded constants share one instance.
    return new String(in).intern();

  }

}
