/*
 * Holds one or more X.509 certificates, either wrapped from a single certificate or parsed from a
 * stream, and answers questions about the first one. The stream constructor fills the array
 * through a CertificateFactory. Every accessor, writer and comparison reads only element zero,
 * while toString walks the whole array. writeArmored emits either the raw encoded bytes or a text
 * form with a MIME Base64 body between two fixed strings, and closes the caller's stream in both
 * cases. Names, issuer-and-serial and signature checks go to the standard certificate API or to
 * CertificateHelper.
 */
package com.welrelor.a.a.cert;

import com.welrelor.util.SharedCounters;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;


public class CertificateChain {
    /**
     * String table built once at class load by xorDecode. Index 5 is the factory type and 4 its
     * provider, 1 the charset, 2 and 3 wrap the text form, 6 is the empty-input message, 7
     * separates issuer and serial, and 0 prefixes toString.
     */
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
     * Element zero is the certificate that getCertificate and every accessor use; both
     * constructors leave at least one slot.
     */
    Certificate[] certificates;

    public CertificateChain(X509Certificate cert) throws Exception {
        certificates = new Certificate[1];
        certificates[0] = cert;
    }

    /**
     * Parses every certificate in the stream. An empty result throws rather than leaving a
     * zero-length array, which getCertificate could not index.
     */
    public CertificateChain(InputStream in) throws Exception {
        // Snapshot of CertKeyStore.counter; when it is nonzero the copy loop stops after the first
        // certificate and leaves the later slots null.
        int m = CertKeyStore.counter;
        // The two-argument getInstance names both the certificate type and the provider, so a
        // provider that is not installed raises NoSuchProviderException.
        CertificateFactory certificateFactory = CertificateFactory.getInstance(encodedStrings[5], encodedStrings[4]);
        Collection certCollection = certificateFactory.generateCertificates(in);

        if (certCollection.size() == 0) {
            throw new Exception(encodedStrings[6]);
        }

        certificates = new Certificate[certCollection.size()];

        int i = 0;
        // The raw Collection has no positional access, so i tracks the array slot while each
        // element is cast.
        for (Iterator iterator = certCollection.iterator(); iterator.hasNext();) {
            certificates[i] = (Certificate)iterator.next();
            i++;
            if (m != 0) break;
        }
    }

    /**
     * Writes the raw binary encoding and, like writeArmored, closes out afterwards.
     */
    public void write(OutputStream out) throws Exception {
        writeArmored(out, false);
    }

    public static CertificateChain read(InputStream in) throws Exception {
        return new CertificateChain(in);
    }

    public void writeArmored(OutputStream out, boolean armored) throws Exception {
        // getEncoded gives the encoded form of the first certificate only; the others in the array
        // are never written.
        byte[] encoded = certificates[0].getEncoded();

        if (armored) {
            Writer writer = new OutputStreamWriter(out, Charset.forName(encodedStrings[1]));
            writer.write(encodedStrings[2]);
            writer.write(java.util.Base64.getMimeEncoder().encodeToString(encoded));
            writer.write(encodedStrings[3]);
            // The writer buffers and is never closed itself, so without this flush the text would
            // be lost when out is written to directly or closed.
            writer.flush();
            // When CertKeyStore.counter is nonzero, the raw bytes follow the text form in the same
            // stream.
            if (CertKeyStore.counter != 0) {
                out.write(encoded);
            }
        } else {
            out.write(encoded);
        }

        // Closes the caller's stream, so out cannot be reused after either write method.
        out.close();
    }

    public String getIssuerAndSerial() {
        X509Certificate certificate = getCertificate();
        // Issuer DN text, the separator string, then the serial number in decimal.
        return new StringBuffer().append(certificate.getIssuerDN().toString()).append(encodedStrings[7]).append(certificate.getSerialNumber()).toString();
    }

    public X509Certificate getCertificate() {
        return (X509Certificate)certificates[0];
    }

    /**
     * Returns what CertificateHelper.getCommonName gives for the first certificate; no digest is
     * computed here.
     */
    public String getThumbprint() {
        return CertificateHelper.getCommonName(getCertificate());
    }

    public String getDigest() {
        // Returns what CertificateHelper.getOrganization gives for the first certificate.
        return CertificateHelper.getOrganization(getCertificate());
    }

    public String getSubject() {
        return getCertificate().getSubjectDN().getName();
    }

    public boolean isSignedBy(CertificateChain issuer) {
        try {
            // verify checks this certificate's signature against the issuer's public key. Any
            // failure (wrong key, bad signature, unsupported algorithm) is logged at level 2 and
            // reported as false instead of thrown.
            this.getCertificate().verify(issuer.getCertificate().getPublicKey());
            return true;
        } catch (Exception e) {
            SharedCounters.getInstance().logException(2, e);
            return false;
        }
    }

    public String toString() {
        int m = CertKeyStore.counter;
        // Starts with a fixed prefix and adds each certificate on its own line; when
        // CertKeyStore.counter is nonzero only the first is added.
        StringBuffer sb = new StringBuffer(encodedStrings[0]);

        for (int i = 0; i < this.certificates.length; ++i) {
            sb.append('\n');
            sb.append(this.certificates[i].toString());
            if (m != 0) break;
        }

        return sb.toString();
    }

    public int compareWith(CertificateChain other) {
        // The order and sign convention follow CertificateHelper.compareNotBefore on the two first
        // certificates.
        return CertificateHelper.compareNotBefore(this.getCertificate(), other.getCertificate());
    }

    // Decodes an obfuscated string constant.
    private static char[] xorChars(String s) {
        char[] a = s.toCharArray();

        // A one-char input is XORed with 61 here and again with 85 in xorDecode, a net 104.
        if (a.length < 2) {
            a[0] ^= 61;
        }

        return a;
    }

    /**
     * XORs each char in place with a key chosen by position mod 5 (85, 85, 53, 14, 61 repeating),
     * so position 7 uses 53. The result is interned so equal constants share one instance; the
     * passed array is changed.
     */
    private static String xorDecode(char[] a) {
        int i = 0;
        char[] b = a;
        int n = a.length;

        for (; i < n; ++i) {
            b[i] = (char) (b[i] ^ switch (i % 5) {
                case 0 -> 85;
                case 1 -> 85;
                case 2 -> 53;
                case 3 -> 14;
                default -> 61;
            });
        }

        return new String(b).intern();
    }
}
