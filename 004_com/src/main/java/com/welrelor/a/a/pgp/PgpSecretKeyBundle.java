/*
 * Holds one PGP secret key, the passphrase that unlocks it (kept in the userId field) and its key
 * id. The bundle is built from key data in a stream, either by id or by taking the first ring's
 * master secret key, or from a freshly generated key pair. save writes a magic string, version,
 * passphrase and key id, followed by the armored secret key. load checks magic and version and
 * then reads the key through the id-based constructor. getPrivateKey unlocks the key with the
 * stored passphrase, and checkFlag is a shared static that the stream constructors read and other
 * classes update.
 */
package com.welrelor.a.a.pgp;

import com.welrelor.crypto.CipherAlgorithms;
import com.welrelor.util.FlatteningIterator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPUtil;

public class PgpSecretKeyBundle {
    PGPSecretKey secretKey;
    /**
     * Holds the passphrase, not a user id: every constructor assigns its password argument here,
     * and save and getPrivateKey use it that way.
     */
    String userId;
    long keyId;

    private static String[] encodedStrings = new String[]{
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),
            xorDecode(xorChars("")),};

    private static String magic = xorDecode(xorChars(""));
    private static int version = 1;
    /**
     * Shared across classes; when nonzero, each stream constructor reads at most one object.
     */
    public static int checkFlag;


    /**
     * Reads PGP objects until a secret key ring containing keyId turns up. Other objects, and
     * rings without that key, are skipped.
     */
    public PgpSecretKeyBundle(InputStream in, long keyId, String keyPassword) throws IOException, PGPException, NoSuchProviderException {
        int m = checkFlag;
        PGPObjectFactory factory = new PGPObjectFactory(PGPUtil.getDecoderStream(in));

        Object obj;
        // The assignment runs before the m test, so obj is always the newly read object. The loop
        // ends at the first match or when no objects remain.
        while (this.secretKey == null && (((obj = factory.nextObject()) != null) || (m != 0))) {
            if (obj instanceof PGPSecretKeyRing) {
                this.secretKey = ((PGPSecretKeyRing) obj).getSecretKey(keyId);
            }
            if (m != 0) break;
        }

        if (this.secretKey == null) {
            // The message ends with the key id in uppercase hex; for example, id 255 gives FF.
            throw new IOException(encodedStrings[4] + Long.toHexString(keyId).toUpperCase());
        } else {
            this.keyId = keyId;
            this.userId = keyPassword;
        }
    }

    public PgpSecretKeyBundle(InputStream stream, String password) throws IOException, PGPException, NoSuchProviderException {
        int m = checkFlag;
        PGPObjectFactory factory = new PGPObjectFactory(PGPUtil.getDecoderStream(stream));

        Object object;
        while (this.secretKey == null && (((object = factory.nextObject()) != null) || (m != 0))) {
            if (object instanceof PGPSecretKeyRing) {
                // The no-argument getSecretKey returns the ring's master secret key, so the first
                // ring read decides the key.
                this.secretKey = ((PGPSecretKeyRing) object).getSecretKey();
            }
            if (m != 0) break;
        }

        if (this.secretKey == null) {
            throw new IOException(encodedStrings[5]);
        } else {
            this.keyId = this.secretKey.getKeyID();
            this.userId = password;
        }
    }

    /**
     * Package-private, for PgpKeyGenerator. The new key self-certifies userId and encrypts the
     * private key with keyPassword; the two nulls leave out signature subpackets.
     */
    PgpSecretKeyBundle(PublicKey publicKey, PrivateKey privateKey, String userId, String keyPassword) throws Exception {
        this.secretKey = new PGPSecretKey(16, 1, publicKey, privateKey, new Date(), userId, 3, keyPassword.toCharArray(), null, null, CipherAlgorithms.secureRandom, encodedStrings[0]);
        this.userId = keyPassword;
        this.keyId = this.secretKey.getKeyID();
    }

    /**
     * Layout mirrors load: UTF magic, int version, UTF passphrase, long key id, then the armored
     * secret key.
     */
    public void save(OutputStream out) throws Exception {
        DataOutputStream dataOut = new DataOutputStream(out);
        dataOut.writeUTF(magic);
        dataOut.writeInt(version);
        dataOut.writeUTF(userId);
        dataOut.writeLong(keyId);
        dataOut.flush();

        writeArmoredSecretKey(out);
    }

    /**
     * Magic or version mismatch throws; otherwise the id from the header selects the key in the
     * armored data that follows.
     */
    public static PgpSecretKeyBundle load(InputStream input) throws Exception {
        DataInputStream dataInputStream = new DataInputStream(input);

        String m = dataInputStream.readUTF();
        if (!m.equals(magic)) {
            throw new Exception(encodedStrings[1] + m + encodedStrings[3] + magic);
        } else {
            int i = dataInputStream.readInt();
            if (i != version) {
                throw new Exception(encodedStrings[2]);
            } else {
                String password = dataInputStream.readUTF();
                long keyId = dataInputStream.readLong();
                return new PgpSecretKeyBundle(input, keyId, password);
            }
        }
    }

    public void writeArmoredSecretKey(OutputStream stream) throws Exception {
        OutputStream armoredOutputStream = new ArmoredOutputStream(stream);
        this.secretKey.encode(armoredOutputStream);
        armoredOutputStream.close();
    }

    public void writeArmoredPublicKey(OutputStream out) throws Exception {
        OutputStream armoredOutputStream = new ArmoredOutputStream(out);
        this.secretKey.getPublicKey().encode(armoredOutputStream);
        armoredOutputStream.close();
    }

    public PGPSecretKey getSecretKey2() {
        return this.secretKey;
    }

    public PGPPublicKey getPublicKey2() {
        return this.getSecretKey2().getPublicKey();
    }

    public PGPPrivateKey getPrivateKey() throws Exception {
        // Unlocks with the stored passphrase; a wrong one makes extractPrivateKey throw
        // PGPException.
        return this.secretKey.extractPrivateKey(userId.toCharArray(), encodedStrings[0]);
    }

    public Iterator getUserIds() {
        return new PgpSecretKeyBundle.UserIdIterator(this.getSecretKey2().getUserIDs());
    }

    public int compareByCreation(Object obj) {
        // Orders by public key creation time; obj must be a PgpSecretKeyBundle or a
        // ClassCastException follows.
        PgpSecretKeyBundle keyBundle = (PgpSecretKeyBundle) obj;
        return this.getPublicKey2().getCreationTime().compareTo(keyBundle.getPublicKey2().getCreationTime());
    }

    private class UserIdIterator extends FlatteningIterator {
        private UserIdIterator(Iterator iterator) {
            super(iterator);
        }

        /**
         * Wraps each user-id string from the secret key as a UserId.
         */
        protected Object transform(Object object) {
            String string = (String) object;
            return new UserId(string);
        }
    }

    // Decodes an obfuscated string constant.
    private static char[] xorChars(String s) {
        char[] a = s.toCharArray();

        // A one-char input gets an extra XOR with 65 before xorDecode.
        if (a.length < 2) {
            a[0] ^= 65;
        }

        return a;
    }

    /**
     * XORs each char in place with a key cycling by position mod 5 (89, 104, 25, 39, 65), then
     * interns the string.
     */
    private static String xorDecode(char[] a) {
        int i = 0;
        char[] b = a;
        int n = a.length;

        for (; i < n; ++i) {
            b[i] = (char) (b[i] ^ switch (i % 5) {
                case 0 -> 89;
                case 1 -> 104;
                case 2 -> 25;
                case 3 -> 39;
                default -> 65;
            });
        }

        return new String(b).intern();
    }
}
