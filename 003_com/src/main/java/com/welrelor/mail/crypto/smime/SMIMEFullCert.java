/*
 * Wraps a private key, its certificate chain, and the KeyStore they came from, along with the
 * passwords and alias. A holder is built from a keystore stream, from an existing KeyStore, by
 * copying, or from the internal format, which is a header (id, version, both passwords, alias)
 * followed by the keystore bytes. Each path except copying ends in init(), which picks the alias
 * and loads the key and chain or throws. write emits the same header that init0 checks and then
 * the keystore, so read(write(x)) rebuilds the holder. The accessors expose certs[0] as the
 * identity certificate and pass it to SMIMECertManager for names, dates and thumbprint.
 */
package com.welrelor.mail.crypto.smime;

import com.welrelor.mail.crypto.SmimeSetup;
import com.welrelor.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class SMIMEFullCert {

  /**
   * Chain as returned by the KeyStore, with the identity certificate first.
   */
  Certificate[] certs;

  PrivateKey key;

  KeyStore keyStore;


  /**
   * Magic text written first by write and checked by init0.
   */
  private static String id = decodeString(toXorChars(""));

  /**
   * Format version; init0 rejects any other value.
   */
  private static int version = 1;

  // a flag that the signer and the public certificate read to leave their loops early
  public static boolean loopGuard;


  private static String[] encodedStrings = {
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
  };

  String storePassword;

  String keyPassword;

  String alias;

  public SMIMEFullCert(InputStream pfxStream, String storePW) throws Exception {
    init1(pfxStream, null, storePW, storePW);
  }

  public SMIMEFullCert(InputStream pfxStream, String alias, String storePW,
                       String keyPW) throws Exception {
    init1(pfxStream, alias, storePW, keyPW);
  }

  protected SMIMEFullCert(SMIMEFullCert copy) {
    // Shares the same arrays, key and KeyStore rather than copying them.
    this.certs = copy.certs;
    this.key = copy.key;
    this.storePassword = copy.storePassword;
    this.keyPassword = copy.keyPassword;
    this.alias = copy.alias;
    this.keyStore = copy.keyStore;
  }

  public String getAlias() {
    return alias;
  }

  protected SMIMEFullCert() {
  }

  public SMIMEFullCert(InputStream internalIn) throws Exception {
    init0(internalIn);
  }

  protected void init0(InputStream internalIn) throws Exception {
    DataInputStream in = new DataInputStream(internalIn);
    // Header fields are read in the same order write emits them.
    String magic = in.readUTF();
    if (!magic.equals(id)) {
      throw new Exception(encodedStrings[12]
          + magic + encodedStrings[10] + id);
    }
    int ver = in.readInt();
    if (ver != version) {
      throw new Exception(encodedStrings[11]);
    }
    String storePW = in.readUTF();
    String keyPW = in.readUTF();
    String alias = in.readUTF();
    // DataInputStream does not read ahead, so the raw stream is now positioned at the keystore
    // bytes.
    init1(internalIn, alias, storePW, keyPW);
  }

  private void init1(InputStream pfxStream, String alias, String storePW,
                     String keyPW) throws Exception {
    this.storePassword = storePW;
    this.keyPassword = keyPW;
    this.alias = alias;
    // The keystore type and provider come from encodedStrings[5] and [6]; the store password
    // unlocks the stream.
    keyStore = KeyStore.getInstance(encodedStrings[5], encodedStrings[6]);
    keyStore.load(pfxStream, storePW.toCharArray());
    init();
  }

  private void init() throws Exception {
    // With no alias given, the first alias holding a key entry is used; certificate-only entries
    // are skipped.
    if (alias == null) {
      // take the first alias that holds a key entry
      for (Enumeration aliases = keyStore.aliases(); (alias == null) && aliases.hasMoreElements(); ) {
        alias = (String) aliases.nextElement();
        if (!keyStore.isKeyEntry(alias)) {
          alias = null;
        }
      }
    }
    if (alias == null) {
      throw new KeyStoreException(encodedStrings[9]);
    }

    // If the given alias is not a key entry, key and certs stay null and one of the checks below
    // throws.
    if (keyStore.isKeyEntry(alias)) {
      key = (PrivateKey) keyStore.getKey(alias, keyPassword.toCharArray());
      certs = keyStore.getCertificateChain(alias);
    }

    if (certs == null) {
      throw new KeyStoreException(encodedStrings[8]);
    }

    if (key == null) {
      throw new KeyStoreException(encodedStrings[7]);
    }
  }

  SMIMEFullCert(
      KeyStore store,
      String storePW,
      String keyPW,
      String alias) throws Exception {
    this.storePassword = storePW;
    this.keyPassword = keyPW;
    this.alias = alias;
    this.keyStore = store;
    init();
  }

  public void write(OutputStream internalOut) throws Exception {
    DataOutputStream out = new DataOutputStream(internalOut);
    out.writeUTF(id);
    out.writeInt(version);
    out.writeUTF(storePassword);
    out.writeUTF(keyPassword);
    out.writeUTF(alias);
    // Flushing pushes the header through before the keystore is stored straight to the underlying
    // stream, keeping the order init0 expects.
    out.flush();
    exportPFX(internalOut);
  }

  public static SMIMEFullCert read(InputStream internalIn) throws Exception {
    SMIMEFullCert result = new SMIMEFullCert(internalIn);
    return result;
  }




  public void exportPFX(OutputStream out, String password) throws Exception {
    try {
      // The password given here protects the exported store, which may differ from the one this
      // holder was loaded with.
      keyStore.store(out, password.toCharArray());
    } catch (Exception e) {
      // An InvalidKeyException is logged and rethrown wrapped, with extra text appended to its
      // message.
      if (e instanceof InvalidKeyException) {
        Log.logErrorAtLevel(0, e);
        throw new Exception(e.getMessage() + encodedStrings[4], e);
      }
    }
  }

  public void exportPFX(OutputStream out) throws Exception {
    exportPFX(out, storePassword);
  }

  public void exportPKCS7(OutputStream out) throws Exception {
    List certs = Arrays.asList(this.certs);
    CertPath path = SmimeSetup.certificateFactory.generateCertPath(certs);
    // Encodes the full chain as a CertPath using the encoding named by encodedStrings[2]; the
    // stream is closed afterwards.
    out.write(path.getEncoded(encodedStrings[2]));
    out.close();
  }

  public void exportCER(OutputStream out) throws Exception {
    // Writes only the identity certificate's DER bytes and closes the stream.
    out.write(this.getCertificate().getEncoded());
    out.close();
  }


  public X509Certificate getCertificate() {
    return (X509Certificate) certs[0];
  }

  public PrivateKey getPrivateKey() {
    return key;
  }

  @Override
  public String toString() {
    StringBuffer result = new StringBuffer(encodedStrings[1]);
    for (int i = 0; i < certs.length; i++) {
      result.append('\n').append(certs[i].toString());
    }
    return result.toString();
  }

  public String getUniqueID() {
    X509Certificate cert = getCertificate();
    // Issuer DN plus serial number, joined by a separator, identifies a certificate among those
    // from one issuer.
    return cert.getIssuerDN().toString()
        + encodedStrings[0]
        + cert.getSerialNumber();
  }

  public int compareTo(SMIMEFullCert anOther) {
    int result;
    {
      // Orders holders by the start of validity of their identity certificates.
      result = SMIMECertManager.compare(this.getCertificate(), anOther.getCertificate());
    }
    return result;
  }

  public Date getExpiryDate() {
    return getCertificate().getNotAfter();
  }

  public String getIssuedTo() {
    String result;
    // Any Throwable while reading the subject is logged and replaced by fallback text, so this
    // never throws.
    try {
      result = SMIMECertManager.getPrincipalName(getCertificate().getSubjectDN());
    } catch (Throwable e) {
      Log.logErrorAtLevel(2, e);
      result = encodedStrings[3];
    }
    return result;
  }

  public String getIssuedBy() {
    String result;
    try {
      // Catches Exception only, unlike getIssuedTo.
      result = SMIMECertManager.getPrincipalName(getCertificate().getIssuerDN());
    } catch (Exception e) {
      Log.logErrorAtLevel(2, e);
      result = encodedStrings[3];
    }
    return result;
  }

  public String getIssuedToName() {
    // Parses the DN string from getIssuedTo; if that returned fallback text, the name lookup falls
    // back too.
    return SMIMECertManager.getNameFromDn(getIssuedTo());
  }

  public String getIssuedByName() {
    return SMIMECertManager.getNameFromDn(getIssuedBy());
  }

  public String getEmailAddress() {
    return SMIMECertManager.getAssociatedEmailAddress(getCertificate());
  }

  public String getSHA1Thumbprint()
      throws CertificateEncodingException, NoSuchAlgorithmException {
    return SMIMECertManager.getSHA1Thumbprint(getCertificate());
  }

  private static char[] toXorChars(String in) {
    char[] chars = in.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 'S';
    }
    return chars;
  }

  private static String decodeString(char[] in) {
    final int length = in.length;
    for (int i = 0; i < length; i++) {
      in[i] ^= (i % 5 == 0 ? 31
          : i % 5 == 1 ? 50
          : i % 5 == 2 ? 'p'
          : i % 5 == 3 ? 26
          : 'S');

    }
    return new String(in).intern();

  }

}
