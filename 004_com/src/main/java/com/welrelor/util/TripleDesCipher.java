package com.welrelor.util;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.DESedeParameters;

/**
 * Triple DES cipher functions.
 */
public class TripleDesCipher {

  /**
   * Performs DES Triple Encryption/Decryption, with arbitrary length keys
   * -- Pads the key out if the length is too short -- Cuts
   * the key off if the length is too long
   * 
   * @param inBuf
   *          the input buffer
   * @param key
   *          the key for the cipher
   * @param mode
   *          true for cipher, false for decipher
   * @return the byte array containing the resultant en/decrypted message
   * @throws Exception
   *           if anything goes wrong
   */
  public static byte[] desEdeCipher(
      byte[] inBuf, byte[] key, boolean mode)
      throws Exception
  {
    final DESedeEngine engine = new DESedeEngine();

    if (key.length < 24) { // Pad the key
      byte[] newKey = new byte[24];
      for (int i = 0; i < newKey.length; i += key.length) {
        System.arraycopy(
            key, 0, newKey, i, // Src, SrcPos, Dest, DestPos
            (key.length + i < newKey.length) ? key.length : newKey.length - i);
      }
      key = newKey;
    }
    if (key.length > 24) { // Truncate the key
      byte[] newKey = new byte[24];
      System.arraycopy(
          key, 0, newKey, 0, // Src, SrcPos, Dest, DestPos
          newKey.length);
      key = newKey;
    }

    DESedeParameters keyParam = new DESedeParameters(key);
    PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
        new CBCBlockCipher(engine));

    cipher.init(mode, keyParam);
    byte[] outBuf = new byte[cipher.getOutputSize(inBuf.length)];
    int len = cipher.processBytes(inBuf, 0, inBuf.length, outBuf, 0);
    cipher.doFinal(outBuf, len);
    return outBuf;
  }

  /**
   * Performs DES Triple Encryption of the message prefixed with its length.
   * 
   * @param inBuf
   *          a byte array containing the message to be encrypted
   * @param key
   *          a key represented in bytes
   * @return the byte array containing the message in encrypted form.
   * @throws Exception
   *           if anything goes wrong
   */
  public static byte[] encryptWithLength(
      byte[] inBuf, byte[] key)
      throws Exception
  {
    byte[] newBody = new byte[inBuf.length + 4];
    // Prepend the message with the int describing its length
    HexUtil.writeInt32(inBuf.length, newBody, 0);
    System.arraycopy(inBuf, 0, newBody, 4, inBuf.length);
    return desEdeCipher(newBody, key, true); // Encrypt
  }

  /**
   * Performs DES Triple Decryption of a message that was prefixed with its
   * length.
   * 
   * @param inBuf
   *          a byte array containing the message to be decrypted
   * @param key
   *          a key represented in bytes
   * @return the byte array containing the message in decrypted form, with any
   *         excess bytes chopped off the end
   * @throws Exception
   *           if anything goes wrong
   */
  public static byte[] decryptWithLength(
      byte[] inBuf, byte[] key)
      throws Exception
  {
    byte[] body = desEdeCipher(inBuf, key, false); // Decrypt
    int msgLen = HexUtil.readInt32(body, 0); // Read the message length
    byte[] newBody = new byte[msgLen];
    System.arraycopy(body, 4, newBody, 0, newBody.length);
    return newBody;
  }

}
