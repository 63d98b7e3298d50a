/*
 * Wraps one OpenPGP secret key with a string stored as userId, which getPrivateKey uses as the
 * passphrase to unlock the key. A bundle comes from an OpenPGP key stream, from a raw key pair, or
 * from readFrom, which reads the header writeTo wrote and then parses the armoured key that
 * follows. The public static toggle is shared with PublicKeyBundle, UserIdentity and
 * MessageDecryptor and changes how keys and user IDs are parsed.
 */
package com.welrelor.mail.crypto.pgp;

import com.welrelor.mail.crypto.SmimeSetup;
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
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPUtil;

public class SecretKeyBundle
{
    //++++++  Construction and Data  ++++++

    String userId;
    long keyId;
    PGPSecretKey secretKey;

    /**
     * formatTag and formatVersion head every serialised bundle; readFrom rejects any stream whose
     * values differ.
     */
    private static String formatTag = xorDecode(toXorChars(""));
    private static int formatVersion = 0x01;

    public SecretKeyBundle(InputStream in, String userId) throws IOException, PGPException, NoSuchProviderException
    {
        InputStream src = PGPUtil.getDecoderStream(in);
        PGPObjectFactory factory = new PGPObjectFactory(src);
        // Reads objects until a secret key ring turns up and takes that ring's getSecretKey key.
        // With toggle false the loop ends at end of stream; with toggle true only the first object
        // is examined, so a stream that does not begin with a secret key ring fails below.
        while (secretKey == null)
        {
            Object o = factory.nextObject();
            if (o == null && !SecretKeyBundle.toggle) { break; }
            if (o instanceof PGPSecretKeyRing)
            {
                PGPSecretKeyRing r = (PGPSecretKeyRing)o;
                secretKey = r.getSecretKey();
            }
            if (SecretKeyBundle.toggle) { break; }
        }
        // A missing key is reported as IOException rather than left as a null field.
        if (secretKey == null) { throw new IOException(encodedStrings[0x01]); }
        this.keyId = secretKey.getKeyID();
        this.userId = userId;
    }

    public SecretKeyBundle(InputStream in, long keyId, String userId) throws IOException, PGPException, NoSuchProviderException
    {
        InputStream src = PGPUtil.getDecoderStream(in);
        PGPObjectFactory factory = new PGPObjectFactory(src);
        while (secretKey == null)
        {
            Object o = factory.nextObject();
            if (o == null && !SecretKeyBundle.toggle) { break; }
            if (o instanceof PGPSecretKeyRing)
            {
                PGPSecretKeyRing r = (PGPSecretKeyRing)o;
                // getSecretKey(keyId) returns null when this ring lacks the ID, so the loop moves
                // on to the next ring, except when toggle is true.
                secretKey = r.getSecretKey(keyId);
            }
            if (SecretKeyBundle.toggle) { break; }
        }
        // The message carries the requested ID in upper-case hex.
        if (secretKey == null) { throw new IOException(encodedStrings[0x02] + Long.toHexString(keyId).toUpperCase()); }
        this.keyId = keyId;
        this.userId = userId;
    }

    //++++++ Construction From Components ++++++

    SecretKeyBundle(
        PublicKey publicKey, PrivateKey privateKey, String identity, String passPhrase)
        throws Exception
    {
        // Builds an RSA general-purpose key, self-certified for identity at the current time, with
        // the private part protected by CAST5 under passPhrase; encodedStrings[0x00] is passed as
        // the provider name, as it is to extractPrivateKey.
        this.secretKey = new PGPSecretKey(
            PGPSignature.DEFAULT_CERTIFICATION,
            PGPPublicKey.RSA_GENERAL, publicKey, privateKey,
            new Date(), identity,
            SymmetricKeyAlgorithmTags.CAST5,
            passPhrase.toCharArray(), null, null, SmimeSetup.secureRandom,
            encodedStrings[0x00]);

        // The passphrase is kept in userId, which writeTo stores and getPrivateKey later hands to
        // extractPrivateKey; PgpKeyGenerator passes its userId argument here.
        this.userId = passPhrase;
        this.keyId = secretKey.getKeyID();
    }

    //++++++  Streams  ++++++

    // Combined serialisation and ascii armoring

    public void writeTo(OutputStream out) throws Exception
    {
        DataOutputStream target = new DataOutputStream(out);
        // Layout: UTF tag, int version, UTF userId, long key ID, then the armoured key, read back
        // in that order by readFrom. writeUTF throws UTFDataFormatException when userId encodes to
        // more than 65535 bytes.
        target.writeUTF(formatTag);
        target.writeInt(formatVersion);
        target.writeUTF(this.userId);
        target.writeLong(this.keyId);
        target.flush();
        writeArmored(out);
    }

    public static SecretKeyBundle readFrom(InputStream in) throws Exception
    {
        DataInputStream source = new DataInputStream(in);
        String tag = source.readUTF();
        if (!tag.equals(formatTag)) { throw new Exception(encodedStrings[0x04] + tag + encodedStrings[0x05] + formatTag); }
        int ver = source.readInt();
        if (ver != formatVersion) { throw new Exception(encodedStrings[0x03]); }
        String phrase = source.readUTF();
        long id = source.readLong();
        // Hands the rest of the stream to the key-ID constructor, which picks out the stored ID
        // and keeps phrase as userId.
        SecretKeyBundle bundle = new SecretKeyBundle(in, id, phrase);
        return bundle;
    }

    // Standard OpenPGP armoring (base-64)

    public void writeArmored(OutputStream out) throws Exception
    {
        ArmoredOutputStream stream = new ArmoredOutputStream(out);
        this.secretKey.encode(stream);
        stream.close();
    }

    public void writePublicKey(OutputStream out) throws Exception
    {
        ArmoredOutputStream stream = new ArmoredOutputStream(out);
        // Writes only the public half of the secret key, in armour.
        this.secretKey.getPublicKey().encode(stream);
        stream.close();
    }

    //++++++  Access to natively-compatible objects  ++++++

    public PGPSecretKey getSecretKey2() { return secretKey; }
    public PGPPublicKey getPublicKey2() { return getSecretKey2().getPublicKey(); }
    /**
     * A wrong passphrase in userId makes extractPrivateKey throw.
     */
    public PGPPrivateKey getPrivateKey() throws Exception { return secretKey.extractPrivateKey(userId.toCharArray(), encodedStrings[0x00]); }

    //++++++  User Identities  ++++++

    private class SecretUserIdIterator extends FlatteningIterator
    {
        private SecretUserIdIterator(Iterator src)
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

    public Iterator userIds()
    {
        return new SecretUserIdIterator(getSecretKey2().getUserIDs());
    }

    public int compareCreationTime(Object o)
    {
        // Throws ClassCastException for anything but a SecretKeyBundle; the sign follows
        // Date.compareTo, negative when this key was created earlier.
        SecretKeyBundle other = (SecretKeyBundle)o;
        Date here = getPublicKey2().getCreationTime();
        Date there = other.getPublicKey2().getCreationTime();
        return here.compareTo(there);
    }

    //++++++  Internal Utilities  ++++++

    private static char[] toXorChars(String input)
    {
        char[] bytes = input.toCharArray();
        if (bytes.length < 2) { bytes[0] = (char)(bytes[0] ^ 0x78); }
        return bytes;
    }

    private static String xorDecode(char[] chars)
    {
        // Same positional five-value XOR as the package's other classes, with its own values.
        for (int i = 0, len = chars.length; i < len; ++i)
        {
            switch (i % 5)
            {
                case 0: { chars[i] = (char)(chars[i] ^ 0x67); break; }
                case 1: { chars[i] = (char)(chars[i] ^ 0x40); break; }
                case 2: { chars[i] = (char)(chars[i] ^ 0x29); break; }
                case 3: { chars[i] = (char)(chars[i] ^ 0x35); break; }
                case 4: { chars[i] = (char)(chars[i] ^ 0x78); break; }
            }
        }
        return new String(chars).intern();
    }

    //++++++  For TNodes  ++++++

    public static boolean toggle = false;

    //++++++  Strings in need of decoding  ++++++

    private static String[] encodedStrings = new String[]
    {
        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),

        xorDecode(toXorChars("")),
    };
}
