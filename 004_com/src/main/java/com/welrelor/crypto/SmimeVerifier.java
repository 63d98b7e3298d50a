/*
 * Reads a MIME message from the file named by encodedStrings, hands it to an SmimeMessageParser
 * configured with four lookups, parses it and then deletes the parser's temporary files. The
 * recipient-key lookup and the secret-key lookup each open a fixed file on every call, ignoring
 * the identifier they receive, and return null if loading throws. The certificate lookup and the
 * public-key lookup return null for every argument. The outer class and two of the anonymous
 * classes each hold their own encodedStrings, encodeChars and decodeString, with a different key
 * set in each.
 */
package com.welrelor.crypto;

import com.welrelor.a.a.cert.CertKeyStore;
import com.welrelor.mail.SmimeMessageParser;
import com.welrelor.util.AbstractLogger;

import java.io.FileInputStream;
import java.security.Security;
import java.util.Properties;

import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SmimeVerifier {
    /**
     * The path of the message file opened in decryptAndVerify.
     */
    private static String encodedStrings = decodeString(
            encodeChars(""));

    public static void main(String[] args) {
        try {
            // addProvider appends Bouncy Castle at the end of the provider list, so providers
            // already installed keep precedence for algorithms they also supply.
            Security.addProvider(new BouncyCastleProvider());
            decryptAndVerify();
        } catch (Exception t) {
            t.printStackTrace();
        }
    }

    static void decryptAndVerify() throws Exception {
        AbstractLogger.getInstance().setLevel(-1);

        // Session.getInstance with an empty Properties builds a new session, unlike the shared
        // default session used in SmimeSamples.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(encodedStrings));
        SmimeMessageParser parser = new SmimeMessageParser();
        // Returns the same key store for any recipientId, reopening the file on each call; every
        // exception is swallowed and turned into a null result.
        parser.keyLookup = new com.welrelor.a.a.cert.RecipientLookup() {
            // Static members of this anonymous class have their own key cycle (23, 14, 59, 43,
            // 30), separate from the outer class's helpers.
            private static String encodedStrings = decodeString(encodeChars(""));

            public CertKeyStore lookup(RecipientId recipientId) {
                try {
                    return CertKeyStore.load(new FileInputStream(encodedStrings));
                } catch (Exception e) {
                }
                return null;
            }

            private static char[] encodeChars(String s) {
                final char[] chars = s.toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 30;
                }
                return chars;
            }

            private static String decodeString(char[] chars) {
                for (int i = 0, len = chars.length; i < len; i++) {
                    int key;
                    switch (i % 5) {
                        case 0:
                            key = 23;
                            break;
                        case 1:
                            key = 14;
                            break;
                        case 2:
                            key = 59;
                            break;
                        case 3:
                            key = 43;
                            break;
                        default:
                            key = 30;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                }
                return new String(chars).intern();
            }
        };
        // findSecretBundle ignores the key id l and loads the bundle from one fixed file each
        // time, returning null on any failure.
        parser.cipherConfig = new com.welrelor.a.a.pgp.PgpSecretKeyLookup() {
            private static String encodedStrings = decodeString(encodeChars(""));

            public com.welrelor.a.a.pgp.PgpSecretKeyBundle findSecretBundle(long l) {
                try {
                    return com.welrelor.a.a.pgp.PgpSecretKeyBundle.load(new FileInputStream(encodedStrings));
                } catch (Exception e) {
                }
                return null;
            }

            private static char[] encodeChars(String s) {
                final char[] chars = s.toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 1;
                }
                return chars;
            }

            private static String decodeString(char[] chars) {
                for (int i = 0, len = chars.length; i < len; i++) {
                    int key;
                    switch (i % 5) {
                        case 0:
                            key = 74;
                            break;
                        case 1:
                            key = 7;
                            break;
                        case 2:
                            key = 22;
                            break;
                        case 3:
                            key = 78;
                            break;
                        default:
                            key = 1;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                }
                return new String(chars).intern();
            }
        };
        // Both methods return null, so the parser gets no certificate chain for any name or alias.
        parser.trustStore = new com.welrelor.a.a.cert.CertificateLookup() {
            public com.welrelor.a.a.cert.CertificateChain findChain(String string) {
                return null;
            }

            public com.welrelor.a.a.cert.CertificateChain findChainByAlias(String string) {
                return null;
            }
        };
        // Returns null for every key id, so no public key bundle is ever supplied.
        parser.processOptions = new com.welrelor.a.a.pgp.PgpPublicKeyLookup() {
            public com.welrelor.a.a.pgp.PgpPublicKeyBundle findPublicBundle(long l) {
                return null;
            }
        };
        parser.parse((Part) message);
        // Runs only if parse returns normally; an exception from parse skips the cleanup and goes
        // straight to the catch in main.
        parser.deleteTempFiles();
    }

    /**
     * Changes only strings shorter than two characters, XORing the first one with 98.
     */
    private static char[] encodeChars(String s) {
        final char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 98;
        }
        return chars;
    }

    /**
     * Same in-place XOR as in the anonymous classes, but with keys 108, 28, 59, 67, 98 chosen by
     * index mod 5; index 6 gives 6 % 5 = 1 and key 28.
     */
    private static String decodeString(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 108;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 98;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
