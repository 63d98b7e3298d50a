/*
 * Holds the primary key and the first encryption-capable key of a PGP public key ring collection,
 * together with their ids. The stream constructor scans the rings for the first encryption key and
 * records the first key seen as primary. save writes a header, a version and the two ids, then
 * both keys armored: encryption key first, primary key second. load checks header and version,
 * then looks each id up in the armored data that follows, in that same order. User ids come from
 * the encryption key, each wrapped as a UserId.
 */
package com.welrelor.a.a.pgp;

import com.welrelor.util.FlatteningIterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;

public class PgpPublicKeyBundle {
    PGPPublicKeyRingCollection keyRings;
    PGPPublicKey encryptionKey;
    PGPPublicKey primaryKey;

    long encryptionKeyId;
    long primaryKeyId;

    /**
     * Header and version 1 prefix every saved bundle; load rejects any mismatch.
     */
    private static String header = xorDecode(xorChars(""));
    private static int version = 1;

    private static String[] encodedStrings = new String[]{
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),};

    private PgpPublicKeyBundle() {
    }

    /**
     * Parses a key ring collection, armored or binary through getDecoderStream, and returns the
     * key with keyId. If the id is absent it throws IOException naming the id.
     */
    private static PGPPublicKey readPublicKey(InputStream stream, long keyId) throws IOException, PGPException, NoSuchProviderException {
        PGPPublicKeyRingCollection publicKeyRings = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(stream));
        PGPPublicKey publicKey = publicKeyRings.getPublicKey(keyId);

        if (publicKey == null) {
            throw new IOException(new StringBuffer().append(encodedStrings[3]).append(keyId).toString());
        } else {
            return publicKey;
        }
    }

    public PgpPublicKeyBundle(InputStream stream) throws IOException, PGPException, NoSuchProviderException {
        // When checkFlag is nonzero both loops stop after one key, so only the first key of the
        // first ring is examined.
        int m = PgpSecretKeyBundle.checkFlag;
        PGPPublicKeyRingCollection publicKeyRings = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(stream));

        // Both loops stop as soon as an encryption key is found. Example: a ring with a sign-only
        // master A and an encryption subkey B gives primary A and encryption B. If the first ring
        // has no encryption key, the primary stays its first key while the encryption key comes
        // from a later ring.
        for (Iterator collectionIterator = publicKeyRings.getKeyRings(); this.encryptionKey == null && collectionIterator.hasNext(); ) {
            PGPPublicKeyRing publicKeyRing = (PGPPublicKeyRing) collectionIterator.next();

            for (Iterator keyRingIterator = publicKeyRing.getPublicKeys(); this.encryptionKey == null && keyRingIterator.hasNext(); ) {
                PGPPublicKey pgpPublicKey = (PGPPublicKey) keyRingIterator.next();
                if (this.primaryKey == null) {
                    this.primaryKey = pgpPublicKey;
                }

                if (pgpPublicKey.isEncryptionKey()) {
                    this.encryptionKey = pgpPublicKey;
                }
                if (m != 0) break;
            }

            if (m != 0) break;
        }

        // No encryption-capable key anywhere is an error. Otherwise primaryKey is never null here,
        // since the first key seen already set it.
        if (this.encryptionKey == null) {
            throw new IOException(encodedStrings[4]);
        } else {
            this.encryptionKeyId = this.encryptionKey.getKeyID();
            this.primaryKeyId = this.primaryKey.getKeyID();
        }
    }

    /**
     * Layout: UTF header, int version, long encryption id, long primary id, then two armored
     * blocks. The flush pushes the fields to out before the armored writers use it.
     */
    public void save(OutputStream out) throws Exception {
        DataOutputStream dataOutputStream = new DataOutputStream(out);
        dataOutputStream.writeUTF(header);
        dataOutputStream.writeInt(version);
        dataOutputStream.writeLong(this.encryptionKeyId);
        dataOutputStream.writeLong(this.primaryKeyId);
        dataOutputStream.flush();

        this.writeArmoredEncryptionKey(out);
        this.writeArmoredPrimaryKey(out);
    }

    /**
     * Reverse of save; the private constructor leaves the fields for this method to fill.
     */
    public static PgpPublicKeyBundle load(InputStream in) throws Exception {
        DataInputStream dataInputStream = new DataInputStream(in);

        String string = dataInputStream.readUTF();
        if (!string.equals(header)) {
            throw new Exception(encodedStrings[1] + string + encodedStrings[0] + header);
        } else {
            int i = dataInputStream.readInt();
            if (i != version) {
                throw new Exception(encodedStrings[2]);
            } else {
                PgpPublicKeyBundle publicKeyBundle = new PgpPublicKeyBundle();
                publicKeyBundle.encryptionKeyId = dataInputStream.readLong();
                publicKeyBundle.primaryKeyId = dataInputStream.readLong();
                // Ids from the header pick the keys out of the armored data that follows; a
                // missing id throws IOException.
                publicKeyBundle.encryptionKey = readPublicKey(in, publicKeyBundle.encryptionKeyId);
                publicKeyBundle.primaryKey = readPublicKey(in, publicKeyBundle.primaryKeyId);
                return publicKeyBundle;
            }
        }
    }

    public void writeArmoredEncryptionKey(OutputStream out) throws Exception {
        OutputStream armoredOutputStream = new ArmoredOutputStream(out);
        this.encryptionKey.encode(armoredOutputStream);
        armoredOutputStream.close();
    }

    public void writeArmoredPrimaryKey(OutputStream out) throws Exception {
        OutputStream outputStream = new ArmoredOutputStream(out);
        this.primaryKey.encode(outputStream);
        outputStream.close();
    }

    public PGPPublicKey getPrimaryKey() {
        return this.primaryKey;
    }

    public PGPPublicKey getEncryptionKey() {
        return this.encryptionKey;
    }

    /**
     * Returns the primary key's id, not the encryption key's.
     */
    public long getKeyId() {
        return this.getPrimaryKey().getKeyID();
    }

    /**
     * User ids are read from the encryption key, not the primary key.
     */
    public Iterator getUserIds() {
        return new PgpPublicKeyBundle.UserIdIterator(this.getEncryptionKey().getUserIDs());
    }

    /**
     * transform turns each user-id string from the wrapped iterator into a UserId; a non-String
     * element would throw ClassCastException.
     */
    private class UserIdIterator extends FlatteningIterator {
        private UserIdIterator(Iterator iterator) {
            super(iterator);
        }

        protected Object transform(Object object) {
            String string = (String) object;
            return new UserId(string);
        }
    }

    // Decodes an obfuscated string constant.
    private static char[] xorChars(String s) {
        char[] a = s.toCharArray();

        // A one-char input gets an extra XOR with 57 before xorDecode.
        if (a.length < 2) {
            a[0] ^= 57;
        }

        return a;
    }

    /**
     * XORs each char in place with a key cycling by position mod 5 (36, 5, 100, 8, 57), then
     * interns the string.
     */
    private static String xorDecode(char[] a) {
        int i = 0;
        char[] b = a;
        int n = a.length;

        for (; i < n; ++i) {
            b[i] = (char) (b[i] ^ switch (i % 5) {
                case 0 -> 36;
                case 1 -> 5;
                case 2 -> 100;
                case 3 -> 8;
                default -> 57;
            });
        }

        return new String(b).intern();
    }
}
