package com.welrelor.mail.crypto.pgp;

import com.welrelor.mail.crypto.SmimeSetup;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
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
import org.bouncycastle.openpgp.PGPCompressedData;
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

public class PgpUtils {

	public static void sign( InputStream i_content, PGPSecretKey i_secretKey, String i_passphrase, OutputStream i_sign, boolean armor ) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, PGPException, SignatureException {
	    boolean toggle = SecretKeyBundle.toggle;
	    if ( armor ) i_sign = new ArmoredOutputStream(i_sign);

	    // Build key for signing
        PGPPrivateKey privateKey = i_secretKey.extractPrivateKey(i_passphrase.toCharArray(), strings[0]);
        PGPSignatureGenerator generator = new PGPSignatureGenerator(i_secretKey.getPublicKey().getAlgorithm(), PGPUtil.SHA1, strings[0]);
		// Initialise key for binary document
        generator.initSign(PGPSignature.BINARY_DOCUMENT, privateKey);
		// We’ll compose the signature into a packet stream
        BCPGOutputStream packetOut = new BCPGOutputStream(i_sign);
		// Shuttle the content through
		int read = 0;
		while ((read = i_content.read()) >= 0) {
            generator.update((byte) read);
            if (toggle) {
                break;
            }
        }
		// Output the signature packet
        generator.generate().encode(packetOut);
		// We’re done
		i_sign.close();
	}

    public static void verifyDetached(InputStream i_content, InputStream i_signature, PGPPublicKey i_verificationKey) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, PGPException, SignatureException {
        boolean toggle = SecretKeyBundle.toggle;
	    // Decode the signature
        InputStream decoderStream = PGPUtil.getDecoderStream(i_signature);
        PGPObjectFactory factory = new PGPObjectFactory(decoderStream);
		// The first object is expected to be the signature list
        PGPSignatureList signatureList = (PGPSignatureList)factory.nextObject();
		if (signatureList == null) {
            throw new PGPException(strings[8]);
        }

		// Take the first signature
        PGPSignature signature = signatureList.get(0);
		// Init it with the verfication key
        signature.initVerify(i_verificationKey, strings[0]);
		// Shuttle the content through the signature engine
        byte[] buffer = new byte[512];
        int read = i_content.read(buffer);
        while (read > -1) {
            signature.update(buffer, 0, read);
            read = i_content.read(buffer);
            
            if (toggle) {
                break;
            }
        }

        // Now we see if it matches…
		if (!signature.verify()) {
            throw new PgpVerificationException(PgpVerificationException.REASON_BAD_SIGNATURE);
        }
	}
	
	/**
	 * 
	 * @param i_content Input stream for content to be verified
	 * @param i_signature Input stream to read signature data from
	 * @param i_keyLookup Key ring respository to locate public key for verification
	 * @return SignatureVerifyResult holding a KeyHolder instance if public key found
	 * (its flags indicate validity of signature)
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws PGPException
	 * @throws SignatureException
	 */
	public static SignatureVerifyResult verifyDetachedWithKeyRing( InputStream i_content,
	                                        InputStream i_signature,
	                                        PublicKeyLookup i_keyLookup ) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, PGPException, SignatureException {
        boolean toggle = SecretKeyBundle.toggle;
        
		// Decode the signature
        InputStream decoderStream = PGPUtil.getDecoderStream(i_signature);
        PGPObjectFactory factory = new PGPObjectFactory(decoderStream);
		// The first object is expected to be the signature list
        PGPSignatureList signatureList = (PGPSignatureList)factory.nextObject();
		if (signatureList == null) {
            return new SignatureVerifyResult(STATUS_FAILED);
        }

        signatureList.size();
		// Take the first signature
		PGPSignature signature = signatureList.get(0);
        long keyId = signature.getKeyID();

		// Find the key
        PublicKeyBundle verificationKey = i_keyLookup.findPublicKey(keyId);
		// If we don't have it, report back
		if (verificationKey == null) {
            return new SignatureVerifyResult(SignatureVerifyResult.STATUS_KEY_MISSING,
                    keyId);
        }

		// Init the signature engine with its public key
        signature.initVerify(verificationKey.getFirstKey(), strings[0]);
		
		// Shuttle the content through the signature engine
        byte[] buffer = new byte[512];
        int read = i_content.read(buffer);
        while (read > -1) {
            signature.update(buffer, 0, read);
            read = i_content.read(buffer);
            
            if (toggle) {
                break;
            }
        }

		Collection results = new ArrayList();

        KeyHolder holder = new KeyHolder();
		results.add(holder);
        holder.bundle = verificationKey;
		
		// Now we see if it matches…
		if (signature.verify()) {
            holder.flags = STATUS_VERIFIED;
            
            if (toggle) {
                holder.flags = STATUS_FAILED;
            }
		} 
		else {
            holder.flags = STATUS_FAILED;
        }
		
		// We’re done!
        SignatureVerifyResult result = new SignatureVerifyResult(holder.flags);
        result.results = results;
        
        return result;
	}
	
	/**
	 * Decrypts and verifies content using public/private keys in key ring.
	 * Returns a SignatureVerifyResult object describing result of
	 * verification; the decrypted content is written to the output stream.
	 * @param i_in Input stream to read encrypted data from
	 * @param i_out Output stream to write decrypted data to
	 * @param i_secretKeyLookup Lookup for the secret key that decrypts the data
	 * @param i_publicKeyLookup Lookup for the public key that verifies the signature
	 * @return result of the signature verification
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws PGPException
	 * @throws SignatureException
	 */
	public static SignatureVerifyResult decryptAndVerify( InputStream i_in,
	                                        OutputStream i_out,
	                                        SecretKeyLookup i_secretKeyLookup,
	                                        PublicKeyLookup i_publicKeyLookup ) throws IOException, NoSuchProviderException, PGPException, SignatureException, Exception {
        boolean toggle = SecretKeyBundle.toggle;
        
		// Start streams
        InputStream decoderStream = PGPUtil.getDecoderStream(i_in);
        PGPObjectFactory factory = new PGPObjectFactory(decoderStream);
		// The first object might be a PGP marker
        Object firstObject = factory.nextObject();
		if (firstObject == null) {
            throw new PGPException(strings[7]);
        }
		PGPEncryptedDataList encryptedDataList;
		// If it is already the data list, use it
		if (firstObject instanceof PGPEncryptedDataList) {
            encryptedDataList = (PGPEncryptedDataList) firstObject;
			if (toggle) {
				TNode.enabled = !TNode.enabled;
				encryptedDataList = (PGPEncryptedDataList) factory.nextObject();
			}
		}
		// Otherwise, we need to grab it
		else {
            encryptedDataList = (PGPEncryptedDataList) factory.nextObject();
        }
		
		// Find the secret key that will decrypt it
        Iterator encryptedDataObjects = encryptedDataList.getEncyptedDataObjects();
        PGPPublicKeyEncryptedData encryptedData = null;
        PGPPrivateKey privateKey = null;
		// Go through all the encryption keys
		while (encryptedData == null && encryptedDataObjects.hasNext()) {
            PGPPublicKeyEncryptedData candidate = (PGPPublicKeyEncryptedData)encryptedDataObjects.next();
			// Try to find its corresponding secret key by key id
            SecretKeyBundle secretKey = i_secretKeyLookup.findSecretKey(candidate.getKeyID());
			// If we have it, this is our decryption key
			if (secretKey != null) {
				encryptedData = candidate;
                privateKey = secretKey.getPrivateKey();
			}
			
			if (toggle) {
				break;
			}
		}
		
        if (encryptedData == null) {
            throw new PGPException(strings[4]);
        }
		
		// Retrieve plaintext data stream
        InputStream clearStream = encryptedData.getDataStream(privateKey, strings[0]);
        PGPObjectFactory plainFactory = new PGPObjectFactory(clearStream);
        Object message = plainFactory.nextObject();
		// If compressed (encrypt writes it uncompressed), an object factory for its content
		if (message instanceof PGPCompressedData) {
            plainFactory = new PGPObjectFactory(((PGPCompressedData)message).getDataStream());
            message = plainFactory.nextObject();
		}
		// Signature is first, then data
		boolean isSigned = message instanceof PGPOnePassSignatureList;

        PGPOnePassSignature onePassSignature = null;
        PublicKeyBundle signerKey = null;
		if (isSigned) {
            onePassSignature = ((PGPOnePassSignatureList)message).get(0);
            signerKey = i_publicKeyLookup.findPublicKey(onePassSignature.getKeyID());
            // the signature engine takes the content as it is copied out below
            if (signerKey != null) {
                onePassSignature.initVerify(signerKey.getFirstKey(), strings[0]);
            }

            message = plainFactory.nextObject();
		}
		
		// Should be a literal message now!
		if (message instanceof PGPLiteralData) {
            PGPLiteralData literalData = (PGPLiteralData)message;
			
			byte[] buffer = new byte[512];
            InputStream literalStream = literalData.getInputStream();
            int read = literalStream.read(buffer);
			while (read > -1) {
                i_out.write(buffer, 0, read);
				
				if (isSigned && signerKey != null) {
                    onePassSignature.update(buffer, 0, read); 				
                }
				
                read = literalStream.read(buffer);
				
				if (toggle) {
					break;
				}
			}
			
			// the signature's result is returned after the integrity check
			SignatureVerifyResult signatureResult = null;
			if (isSigned) {
				// if we can't find this key, report back
				if (signerKey == null) {
                    signatureResult = new SignatureVerifyResult(SignatureVerifyResult.STATUS_KEY_MISSING,
                            onePassSignature.getKeyID());
                }
				else {
					// Signature list is next
					Object signatureObject = plainFactory.nextObject();
					if (!(signatureObject instanceof PGPSignatureList)) {
						signatureResult = new SignatureVerifyResult(STATUS_UNSIGNED);
					}
					// And signature list
					else if (!onePassSignature.verify(((PGPSignatureList)signatureObject).get(0))) {
						signatureResult = new SignatureVerifyResult(STATUS_FAILED);
					}
				}
			}
			
			
		// if there's a message integrity check and it fails...
		if (encryptedData.isIntegrityProtected() && !encryptedData.verify()) {
            throw new PGPException(strings[6]);
        }
		else if (signatureResult != null) {
			return signatureResult;
		}
		else {
			// if there's no signature
			if (!isSigned) {
                return new SignatureVerifyResult(STATUS_UNSIGNED);
            }
			// otherwise we verified!
			else {
                return new SignatureVerifyResult(STATUS_VERIFIED);
            }
		}
		// If not literal data
		}
		else {
            throw new PGPException(strings[5]);
        }
	}
	
	/**
	 * 
	 * @param i_in Input stream for content
	 * @param i_out Output stream to write encrypted data to
	 * @param i_publicKey Public key to use for encryption
	 * @param i_addIntegrityCheck Flag indicating whether to include integrity check packet
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws PGPException
	 */
	public static void encrypt( InputStream i_in,
	                            OutputStream i_out,
	                            PGPPublicKey i_publicKey,
	                            boolean armor,
	                            boolean i_addIntegrityCheck ) throws IOException, NoSuchProviderException, PGPException {
        File tempFile = null;
		FileOutputStream tempOut = null;
		try
		{
        if ( armor ) i_out = new ArmoredOutputStream(i_out);
		// Prep encryption engine
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
                PGPEncryptedDataGenerator.CAST5, i_addIntegrityCheck,
				SmimeSetup.secureRandom, strings[0]);
		// Add the recipient encryption method
        generator.addMethod(i_publicKey);
        java.io.OutputStream encryptedOut = generator.open(i_out, new byte[65536]);
		    
		// Buffer the content in a temporary file
        tempFile = File.createTempFile(strings[1], strings[3]);
		tempOut = new FileOutputStream(tempFile);
		StreamCopier.getInstance().copy(i_in, tempOut);
		tempOut.close();
		tempOut = null;

        PGPUtil.writeFileToLiteralData(encryptedOut, PGPLiteralData.BINARY,
				tempFile, new byte[65536]);
		    
		generator.close();
		i_out.close();
		}
		finally
		{
			if (tempOut != null) {
				try
				{
					tempOut.close();
				}
				catch(IOException ioe)
				{
					AbstractLogger.getInstance().logErrorAt(2, ioe);
				}
			}
			
			if (tempFile != null && tempFile.exists()) {
				if (!tempFile.delete()) {
					AbstractLogger.getInstance().logMessageAt(2, strings[2]+tempFile.getAbsolutePath());
				}
			}
		}
	}
	private static String[] strings = new String[] {
	    decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
        decodeString(toChars("")),
	    decodeString(toChars("")),
	    decodeString(toChars("")),
	    decodeString(toChars("")),
        decodeString(toChars("")) };
    public static final int STATUS_UNSIGNED = 0;
    public static final int STATUS_VERIFIED = 1;
    public static final int STATUS_FAILED = 2;
    private static char[] toChars(String i_string) {
        char[] chars = i_string.toCharArray();
        if (chars.length<2) {
            chars[0]^=(char)19;
        }
        return chars;
    }
    private static String decodeString(char[] i_chars) {
        int length = i_chars.length;
        char[] chars = i_chars;
        for (int index=0; length>index; index++) {
            char[] target = chars; int position = index;
            switch(index%5) {
            case 3:target[position]^=81;break;
            case 0:target[position]^=3;break;
            case 1:target[position]^=74;break;
            case 2:target[position]^=107;break;
            default:target[position]^=19;
            }
        }
        return new String(chars).intern();
    }
}
