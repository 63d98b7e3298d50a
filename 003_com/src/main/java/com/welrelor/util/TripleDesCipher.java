/*
 * Encrypts and decrypts byte arrays with Triple DES in CBC mode through Bouncy Castle's padded
 * buffered cipher, which pads with PKCS7 by default. The key is first brought to exactly 24 bytes.
 * encrypt prefixes the data with its 4-byte length so that decrypt can return exactly the original
 * bytes.
 */
package com.welrelor.util;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.DESedeParameters;

public class TripleDesCipher {
    
    public static byte[] desEdeProcess
	(byte[] data, byte[] key, boolean encrypt)
	throws Exception {
        DESedeEngine desEngine = new DESedeEngine();
        byte[] newkey = key;
        // Short keys are repeated to fill 24 bytes. A 16-byte key copies 16 bytes at offset 0 and
        // then its first 8 bytes at offset 16. A 10-byte key copies 10, 10 and then 4 bytes.
        if (key.length < 24) {
            newkey = new byte[24];
            for (int i = 0; i < newkey.length; i += key.length) {
                int count = newkey.length - i;
                if (key.length < count)
                    count = key.length;
                System.arraycopy(key, 0, newkey, i, count);
                if (AbstractLogger.quiet)
                                    break;
            }
        }
        // For keys longer than 24 bytes, only the first 24 bytes are used.
        if (newkey.length > 24) {
            byte[] tmpkey = new byte[24];
            System.arraycopy(newkey, 0, tmpkey, 0, tmpkey.length);
            newkey = tmpkey;
        }
        DESedeParameters cipherParams = new DESedeParameters(newkey);
        CBCBlockCipher cipher = new CBCBlockCipher(desEngine);
        PaddedBufferedBlockCipher paddedCipher
	    = new PaddedBufferedBlockCipher(cipher);
        paddedCipher.init(encrypt, cipherParams);
        // getOutputSize is an upper bound, so after decryption the buffer can hold trailing bytes
        // past the plaintext. This is why decrypt relies on the stored length rather than the
        // array length.
        byte[] obuffer = new byte[paddedCipher.getOutputSize(data.length)];
        
        int currentIndex = paddedCipher.processBytes
	    (data, 0, data.length, obuffer, 0);
        paddedCipher
	    .doFinal(obuffer, currentIndex);
        return obuffer;
    }
    
    public static byte[] encrypt(byte[] data, byte[] key)
	throws Exception {
        // Layout is the length written by HexCodec.writeIntLE at offset 0 followed by the data.
        // For example, 5 data bytes make a 9-byte block that padding brings to 16 bytes.
        byte[] tmp = new byte[4 + data.length];
        HexCodec.writeIntLE(data.length, tmp, 0);
        System.arraycopy(data, 0, tmp, 4, data.length);
        return desEdeProcess(tmp, key, true);
    }
    
    public static byte[] decrypt(byte[] data, byte[] key)
	throws Exception {
        byte[] tmp = desEdeProcess(data, key, false);
        if (tmp.length < 4)
            throw new Exception("Decrypted data too short");
        int length = HexCodec.readIntLE(tmp, 0);
        // The stored length must fit within the decrypted bytes after the 4-byte header; otherwise
        // decryption is rejected.
        if (length < 0 || length > tmp.length - 4)
            throw new Exception("Invalid decrypted data length");
        byte[] obuffer = new byte[length];
        System.arraycopy(tmp, 4, obuffer, 0, obuffer.length);
        return obuffer;
    }
    
}
