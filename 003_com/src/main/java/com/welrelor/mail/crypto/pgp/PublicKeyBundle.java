/*
 * Holds the OpenPGP public keys used for encryption: the first key in a parsed key-ring collection
 * and the first key flagged for encryption. A bundle is built from an OpenPGP key stream, or read
 * back by readFrom from the layout writeTo produces: a binary header naming both key IDs, then
 * each key in its own armour block. When the shared static SecretKeyBundle.toggle is true, the key
 * scan is cut short.
 */
package com.welrelor.mail.crypto.pgp;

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

public class PublicKeyBundle
{
    //++++++  Components and Shared Data  ++++++

    PGPPublicKey encryptionKey;
    /**
     * The first key of the first ring scanned; it may be the same object as encryptionKey.
     */
    PGPPublicKey firstKey;
    long encryptionKeyId;
    long firstKeyId;

    /**
     * magic and version head every stream writeTo writes; readFrom rejects a stream whose values
     * differ.
     */
    private static String magic = xorDecode(toXorChars(""));
    private static int   version = 0x01;

    PGPPublicKeyRingCollection keyRingCollection;

    /**
     * Leaves every field unset; readFrom fills in the IDs and keys itself.
     */
    private PublicKeyBundle()
    {
        // Private constructor used when reading back from a stream
    }

    public PublicKeyBundle(InputStream in) throws IOException, PGPException, NoSuchProviderException
    {
        InputStream src = PGPUtil.getDecoderStream(in);
        PGPPublicKeyRingCollection keyRings = new PGPPublicKeyRingCollection(src);

        // Find the first key marked for encryption, and remember the first key seen

        scanLoop: for (Iterator i = keyRings.getKeyRings(); encryptionKey == null && i.hasNext();)
        {
            PGPPublicKeyRing ring = (PGPPublicKeyRing)i.next();
            for (Iterator j = ring.getPublicKeys(); encryptionKey == null && j.hasNext();)
            {
                PGPPublicKey key = (PGPPublicKey)j.next();
                if (this.firstKey == null) { this.firstKey = key; }
                if (key.isEncryptionKey()) { this.encryptionKey = key; }
                if (SecretKeyBundle.toggle) { break scanLoop; }
            }
            if (SecretKeyBundle.toggle) { break scanLoop; }
        }
        // Rejects an empty collection or one without an encryption key; past this check firstKey
        // is non-null too, since it is set no later than encryptionKey.
        if (this.encryptionKey == null) { throw new IOException(encodedStrings[0x04]); }
        this.encryptionKeyId = this.encryptionKey.getKeyID();
        this.firstKeyId = this.firstKey.getKeyID();
    }

    //++++++  Streams  ++++++

    // Combined serialiser: this stores a combination of raw binary fields to
    // identify which keys are to be recovered, and then writes the keys in
    // using a standard OpenPGP armour

    public void writeTo(OutputStream out) throws Exception
    {
        DataOutputStream dataOutput = new DataOutputStream(out);
        // Order must match readFrom: UTF magic, int version, then the encryption and first key IDs
        // as longs. flush comes before the armour blocks because they write to out directly, not
        // through dataOutput.
        dataOutput.writeUTF(magic);
        dataOutput.writeInt(version);
        dataOutput.writeLong(this.encryptionKeyId);
        dataOutput.writeLong(this.firstKeyId);
        dataOutput.flush();
        writeEncryptionKey(out);
        writeFirstKey(out);
    }

    public static PublicKeyBundle readFrom(InputStream in) throws Exception
    {
        DataInputStream dataInput = new DataInputStream(in);
        String thisMagic = dataInput.readUTF();
        if (!thisMagic.equals(magic))
        {
            throw new Exception(
                encodedStrings[0x03] + thisMagic + encodedStrings[0x01] + magic);
        }
        // The int version is widened to long before comparing; a mismatch aborts before any key is
        // read.
        long thisVersion = dataInput.readInt();
        if (thisVersion != version) { throw new Exception(encodedStrings[0x02]); }
        PublicKeyBundle result = new PublicKeyBundle();
        result.encryptionKeyId = dataInput.readLong();
        result.firstKeyId = dataInput.readLong();
        // Keys are read in the order writeTo wrote them, each looked up by its ID in the
        // collection parsed from the next block.
        result.encryptionKey = readKey(in, result.encryptionKeyId);
        result.firstKey = readKey(in, result.firstKeyId);
        return result;
    }

    // Standard OpenPGP armor

    public void writeEncryptionKey(OutputStream out) throws Exception
    {
        ArmoredOutputStream aos = new ArmoredOutputStream(out);
        encryptionKey.encode(aos);
        aos.close();
    }

    public void writeFirstKey(OutputStream out) throws Exception
    {
        ArmoredOutputStream aos = new ArmoredOutputStream(out);
        firstKey.encode(aos);
        aos.close();
    }

    private static PGPPublicKey readKey(InputStream in, long keyId) throws IOException, PGPException, NoSuchProviderException
    {
        InputStream _in = PGPUtil.getDecoderStream(in);
        PGPPublicKeyRingCollection collection = new PGPPublicKeyRingCollection(_in);
        PGPPublicKey result = collection.getPublicKey(keyId);
        // A key ID absent from the parsed collection raises IOException with the ID appended to
        // the message.
        if (result == null) { throw new IOException(encodedStrings[0x00] + keyId); }
        return result;
    }

    //++++++  Access to natively-compatible objects  ++++++

    public PGPPublicKey getFirstKey() { return this.firstKey; }
    public PGPPublicKey getEncryptionKey() { return this.encryptionKey; }
    /**
     * Reads the ID from the key object rather than the firstKeyId field; the two agree on both
     * construction paths.
     */
    public long getFirstKeyId() { return getFirstKey().getKeyID(); }

    //++++++  User Identities  ++++++

    private class PublicUserIdIterator extends FlatteningIterator
    {
        private PublicUserIdIterator(Iterator src)
        {
            super(src);
        }

        @Override
        protected Object transform(Object base)
        {
            String id = (String)base;
            return new UserIdentity(id);
        }
    }

    /**
     * User IDs come from the encryption key only; transform parses each as UserIdentity, which
     * throws IllegalArgumentException when no angle-bracketed part exists.
     */
    public Iterator userIds()
    {
        return new PublicUserIdIterator(getEncryptionKey().getUserIDs());
    }

    //++++++  Internal Utilities  ++++++

    private static char[] toXorChars(String input)
    {
        char[] bytes = input.toCharArray();
        if (bytes.length < 2) { bytes[0] = (char)(bytes[0] ^ 0x7b); }
        return bytes;
    }

    private static String xorDecode(char[] chars)
    {
        // Same positional five-value XOR as elsewhere in the package, with this class's own
        // values.
        for (int i = 0, len = chars.length; i < len; ++i)
        {
            switch (i % 5)
            {
                case 0: { chars[i] = (char)(chars[i] ^ 0x39); break; }
                case 1: { chars[i] = (char)(chars[i] ^ 0x52); break; }
                case 2: { chars[i] = (char)(chars[i] ^ 0x55); break; }
                case 3: { chars[i] = (char)(chars[i] ^ 0x38); break; }
                case 4: { chars[i] = (char)(chars[i] ^ 0x7b); break; }
            }
        }
        return new String(chars).intern();
    }

    //++++++  Strings in need of decoding  ++++++

    private static String[] encodedStrings = new String[]
    {
        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),
    };
}
