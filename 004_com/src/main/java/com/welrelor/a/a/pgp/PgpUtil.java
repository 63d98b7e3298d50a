/*
 * Signs, verifies, decrypts and encrypts streams through the Bouncy Castle OpenPGP API, using
 * static methods that keep no state beyond the strings table. strings[0] is passed wherever those
 * calls take a provider name. verify and verifyWithKeyRing read a detached signature from one
 * stream and the signed data from another. decryptAndVerify reads packets in order: encrypted data
 * list, optional compressed wrapper, optional one-pass signature list, literal data, then the
 * trailing signature list. encrypt spools its input to a temporary file, encrypts from it and
 * removes it in finally.
 */
package com.welrelor.a.a.pgp;

import com.welrelor.mail.crypto.CryptoSupport;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.StreamCopier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;

public class PgpUtil
{
    /**
     * VALID and INVALID equal VerifyEntry.STATUS_VALID and STATUS_INVALID, which lets
     * verifyWithKeyRing pass an entry status straight into PgpResult.
     */
    public static final int RESULT_UNSIGNED = 0;
    public static final int RESULT_VALID    = 1;
    public static final int RESULT_INVALID  = 2;

    /**
     * Writes only a detached binary-document signature over all bytes of in, hashed with SHA-1, to
     * out; the data itself is never copied to out.
     */
    public static void sign(InputStream in, PGPSecretKey signingKey,
        String signPassphrase, OutputStream out, boolean ascii)
        throws IOException, NoSuchAlgorithmException, NoSuchProviderException,
        PGPException, SignatureException
    {
        boolean breakLoop = PgpSecretKeyBundle.checkFlag != 0;

        if (ascii)
            out = new ArmoredOutputStream(out);

        // A null passphrase fails here with NullPointerException from toCharArray; a wrong one
        // makes extraction fail before any signature is produced.
        PGPPrivateKey pgpPrivateKey = signingKey.extractPrivateKey(
        signPassphrase.toCharArray(), strings[0]);

        PGPSignatureGenerator    sGen = new PGPSignatureGenerator(
        signingKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA1, strings[0]);
        sGen.initSign(PGPSignature.BINARY_DOCUMENT, pgpPrivateKey);

        BCPGOutputStream  bOut
            = new BCPGOutputStream(out);

        int ch;
        // Feeds the hash one byte per read until read returns -1.
        while ((ch = in.read()) >= 0)
        {
            sGen.update((byte)ch);
            if (breakLoop)
                break;
        }
        // Encoding through bOut writes the signature as an OpenPGP packet. Closing out afterwards
        // lets the armor wrapper write its trailer when ascii is set.
        sGen.generate().encode(bOut);
        out.close();
    }

    /**
     * Checks a detached signature, read from keyIn despite its name, against the data in in, using
     * the key given. It returns normally on success and throws on every failure.
     */
    public static void verify(InputStream in, InputStream keyIn,
        PGPPublicKey publicKey)
        throws IOException, NoSuchAlgorithmException, NoSuchProviderException,
        PGPException, SignatureException
    {
        boolean breakLoop = PgpSecretKeyBundle.checkFlag != 0;

        // getDecoderStream accepts both armored and binary input, detecting armor from the leading
        // bytes.
        keyIn = PGPUtil.getDecoderStream(keyIn);
        PGPObjectFactory pgpFact = new PGPObjectFactory(keyIn);
        // The cast throws ClassCastException if the first packet is not a signature list; null
        // means the stream held no packet at all.
        PGPSignatureList sigList = (PGPSignatureList)pgpFact.nextObject();

        if (sigList == null)
            throw new PGPException(strings[1]);

        // Only the first signature in the list is checked; any others are ignored.
        PGPSignature sig = sigList.get(0);

        sig.initVerify(publicKey, strings[0]);

        byte[] buf = new byte[512];
        int len = in.read(buf);
        while (len > -1)
        {
            sig.update(buf, 0, len);
            len = in.read(buf);
            if (breakLoop)
                break;
        }
        // A signature that does not match raises the FAILURE_KEY code.
        if (!sig.verify())
            throw new PgpVerifyException(PgpVerifyException.FAILURE_KEY);
    }

    /**
     * Does the same detached check as verify but looks up the key by the signature's key ID and
     * returns the outcome. The result is RESULT_INVALID when keyIn holds no packet and UNKNOWN_KEY
     * with the ID when the lookup misses. Otherwise it carries a single VerifyEntry whose status
     * becomes the result state.
     */
    public static PgpResult verifyWithKeyRing(InputStream in, InputStream keyIn,
        PgpPublicKeyLookup pgpKeyRing)
        throws IOException, NoSuchAlgorithmException, NoSuchProviderException,
        PGPException, SignatureException
    {
        boolean breakLoop = PgpSecretKeyBundle.checkFlag != 0;

        keyIn = PGPUtil.getDecoderStream(keyIn);
        PGPObjectFactory pgpFact = new PGPObjectFactory(keyIn);
        PGPSignatureList sigList = (PGPSignatureList)pgpFact.nextObject();

        if (sigList == null)
            return new PgpResult(RESULT_INVALID);

        sigList.size();

        // only the first signature is checked
        PGPSignature sig = sigList.get(0);

        // Example: a signature from key ID 0x1234ABCD with no bundle in the ring returns
        // PgpResult(UNKNOWN_KEY, 0x1234ABCD) before any byte of in is read.
        long keyId = sig.getKeyID();

        PgpPublicKeyBundle keyBundle = pgpKeyRing.findPublicBundle(keyId);
        if (keyBundle == null)
            return new PgpResult(PgpResult.UNKNOWN_KEY, keyId);

        // The bundle's primary key is used, whichever key ID the lookup matched on.
        sig.initVerify(keyBundle.getPrimaryKey(), strings[0]);

        // Reads in chunks of up to 512 bytes until read returns -1.
        byte[] buf = new byte[512];
        int len = in.read(buf);
        while (len > -1)
        {
            sig.update(buf, 0, len);
            len = in.read(buf);
            if (breakLoop)
                break;
        }
        // The collection always holds exactly one entry, for the first signature, carrying its
        // bundle and status.
        Collection entries = new ArrayList();

        VerifyEntry entry = new VerifyEntry();
        entries.add(entry);
        entry.keyBundle = keyBundle;

        if (sig.verify())
        {
            entry.status = VerifyEntry.STATUS_VALID;
            if (breakLoop)
                entry.status = VerifyEntry.STATUS_INVALID;
        }
        else
        {
            entry.status = VerifyEntry.STATUS_INVALID;
        }

        // The entry's status doubles as the result state, which depends on the STATUS_ and RESULT_
        // values matching.
        PgpResult ret = new PgpResult(entry.status);
        ret.entries = entries;
        return ret;
    }

    /*
     * Decrypts the message into out and verifies its one-pass signature, if any.
     * The integrity check is executed only if the data is integrity protected.
     */
    public static PgpResult decryptAndVerify(InputStream encryptedIn, OutputStream out,
        PgpSecretKeyLookup pgpSecretKeyRing, PgpPublicKeyLookup pgpPublicKeyRing)
        throws IOException, NoSuchProviderException, PGPException, 
        SignatureException, Exception
    {
        // Each nextObject call consumes one packet, so the order of reads below follows the
        // message layout and cannot be rearranged.
        boolean breakLoop = PgpSecretKeyBundle.checkFlag != 0;

        encryptedIn = PGPUtil.getDecoderStream(encryptedIn);

        PGPObjectFactory pgpFact = new PGPObjectFactory(encryptedIn);
        PGPEncryptedDataList   encList;

        Object o = pgpFact.nextObject();
        // Empty input yields no packet and is reported as PGPException.
        if (o == null)
        {
            throw new PGPException(strings[5]);
        }

        // If the first packet is not an encrypted data list, one packet is skipped and the next
        // one is cast; anything else there throws ClassCastException.
        if(o instanceof PGPEncryptedDataList)
        {
            encList = (PGPEncryptedDataList)o;
            if (breakLoop)
            {
                SharedCounters.level++;
                encList = (PGPEncryptedDataList) pgpFact.nextObject();
            }
        }
        else
        {
            encList = (PGPEncryptedDataList) pgpFact.nextObject();
        }

        // Each entry is cast to a public-key entry, so a passphrase-encrypted entry in the list
        // throws ClassCastException.
        Iterator it = encList.getEncyptedDataObjects();
        PGPPrivateKey sKey = null;
        PGPPublicKeyEncryptedData pbe = null;

        // Takes the first recipient entry whose key ID has a secret bundle in the ring; entries
        // after it are not examined.
        while (pbe == null && it.hasNext())
        {
            PGPPublicKeyEncryptedData candidate = (PGPPublicKeyEncryptedData)it.next();
            PgpSecretKeyBundle keyBundle =
                pgpSecretKeyRing.findSecretBundle(candidate.getKeyID());

            if (keyBundle != null)
            {
                pbe = candidate;
                // The bundle hands over an already extracted private key, so no passphrase is
                // involved here.
                sKey = keyBundle.getPrivateKey();
            }

            if (breakLoop)
                break;
        }

        // If no recipient key is in the secret ring, decryption stops with PGPException.
        if (pbe == null)
        {
            throw new PGPException(strings[6]);
        }

        // Opening the data stream recovers the session key with sKey; it fails with PGPException
        // if that key does not fit.
        InputStream inputStream = pbe.getDataStream(sKey, strings[0]);
        PGPObjectFactory plainFact = new PGPObjectFactory(inputStream); //Compressed Content, or uncompressed as encrypt writes it
        o = plainFact.nextObject();
        PgpPublicKeyBundle signKeyBundle = null;
        PGPOnePassSignature onePassSignature = null;
        PGPLiteralData pd;

        // Compressed content is unwrapped by switching plainFact to the decompressed stream; every
        // later packet is read from there.
        if (o instanceof PGPCompressedData)
        {
            plainFact = new PGPObjectFactory(((PGPCompressedData)o).getDataStream());
            o = plainFact.nextObject();
        }

        if (o instanceof PGPOnePassSignatureList)
        {
            /*
             * only the first one is checked
             */
            onePassSignature = ((PGPOnePassSignatureList)o).get(0);
            // When the signer is unknown, initVerify is skipped and the signature is never
            // updated, but the plaintext is still written to out.
            signKeyBundle =
                pgpPublicKeyRing.findPublicBundle(onePassSignature.getKeyID());
            if (signKeyBundle != null)
                onePassSignature.initVerify(signKeyBundle.getPrimaryKey(), strings[0]);
            o = plainFact.nextObject();
        }

        if (o instanceof PGPLiteralData)
        {
            pd = (PGPLiteralData)o;

            // copy the literal data to the output
            byte[] buf = new byte[512];
            InputStream unc = pd.getInputStream();
            // Each chunk is written to out and, when the signature was initialised, hashed as
            // well, so decryption and signature hashing share one pass.
            int lastLen=unc.read(buf);
            while(lastLen>-1)
            {
                out.write(buf, 0, lastLen);

                if(onePassSignature != null && signKeyBundle != null)
                    onePassSignature.update(buf, 0, lastLen);

                lastLen = unc.read(buf);
                if (breakLoop)
                    break;
            }
        }
        else
        {
            // Anything other than literal data after the optional wrappers is rejected.
            throw new PGPException(strings[7]);
        }

        // the signature's result is returned after the integrity check
        PgpResult signResult = null;
        // An unknown signer gives UNKNOWN_KEY with its ID. A missing trailing signature list gives
        // RESULT_UNSIGNED, and a failed check gives RESULT_INVALID. A passing check leaves
        // signResult null.
        if(onePassSignature != null)
        {
            if (signKeyBundle == null)
            {
                signResult =
                    new PgpResult(PgpResult.UNKNOWN_KEY, onePassSignature.getKeyID());
            }
            else
            {
                o = plainFact.nextObject();

                if (! (o instanceof PGPSignatureList))
                {
                    signResult = new PgpResult(RESULT_UNSIGNED);
                }
                else if (! onePassSignature.verify(
                    ((PGPSignatureList)o).get(0)))
                {
                    signResult = new PgpResult(RESULT_INVALID);
                }
            }
        }

        // Messages without integrity protection skip this check entirely. A failed check throws,
        // so no signature result is returned even when the signature matched.
        if (pbe.isIntegrityProtected())
        {
            if (! pbe.verify())
            {
                throw new PGPException(strings[8]);
            }
        }

        PgpResult ret;
        // Example: a message with a known signer and a matching signature leaves signResult null
        // with onePassSignature set, giving RESULT_VALID; a message with no one-pass list gives
        // RESULT_UNSIGNED.
        if (signResult != null)
        {
            ret = signResult;
        }
        else if (onePassSignature == null)
        {
            ret = new PgpResult(RESULT_UNSIGNED);
        }
        else
        {
            ret = new PgpResult(RESULT_VALID);
        }

        return ret;
    }

    /**
     * Encrypts in for the single key encKey with CAST5, adding an integrity packet when
     * withIntegrityCheck is true. The plaintext goes in as a BINARY literal packet read back from
     * a temporary file, whose name and date that packet takes.
     */
    public static void encrypt(InputStream in, OutputStream out,
        PGPPublicKey encKey, boolean withIntegrityCheck, boolean ascii
        ) throws IOException, NoSuchProviderException, PGPException
    {
        File tempFile = null;
        FileOutputStream tempFileStream = null;

        try
        {
            if (ascii)
                out = new ArmoredOutputStream(out);

            PGPEncryptedDataGenerator cPk = new PGPEncryptedDataGenerator(PGPEncryptedData.CAST5,
             withIntegrityCheck, CryptoSupport.secureRandom, strings[0]);

            cPk.addMethod(encKey);

            // Passing a buffer makes open write partial-length packets of that size, so the total
            // length need not be known in advance.
            OutputStream cOut = cPk.open(out, new byte[ENCRYPT_BUFFER_SIZE]);

            tempFile = File.createTempFile(strings[4], strings[3]);
            tempFileStream = new FileOutputStream(tempFile);

            StreamCopier.copyStream(in, tempFileStream);
            // The stream is closed so every byte is on disk before the file is read back, and
            // nulled so finally does not close it again.
            tempFileStream.close();
            tempFileStream = null;

            PGPUtil.writeFileToLiteralData(cOut,
                PGPLiteralData.BINARY, tempFile, new byte[ENCRYPT_BUFFER_SIZE]);

            // cPk is closed before out so the encrypted packet is complete before the armor
            // trailer, if any, is written.
            cPk.close();
            out.close();
        }
        finally
        {
            // Runs on success and failure alike; close and delete errors are only logged, so they
            // never replace an exception thrown above.
            if (tempFileStream != null)
            {
                try
                {
                    tempFileStream.close();
                }
                catch (IOException ioException)
                {
                    SharedCounters.getInstance().logException(2, ioException);
                }
            }
            if (tempFile != null)
            {
                if (tempFile.exists())
                {
                    if (! tempFile.delete())
                    {
                        SharedCounters.getInstance().logMessage
                            (2,
                             strings[2] + tempFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Read only by position, so the order of entries must match the indexes used in the methods
     * above.
     */
    private static String [] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    private static char[] decodeChars(final String constant)
    {
        final char[] chars = constant.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 0x77;
        return chars;
    }

    private static String decodeString(final char[] chars) {
        int counter = 0;
        final int length = chars.length;
        while (counter < length) {
            int key;
            switch (counter % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[counter] ^= key;
            ++counter;
        }
        return (new String(chars)).intern();
    }

    /**
     * Size of the buffers for the encrypted packet stream and the literal data.
     */
    private static final int    ENCRYPT_BUFFER_SIZE = 65536;
}
