/*
 * Computes and checks SHA-1 digests, returned in DigestEncoder's encoded text form. All methods
 * share one MessageDigest, and each ends with digest(), which resets it for the next call. Text is
 * turned into bytes with the platform default charset.
 */
package com.welrelor.freedom.net;

import com.welrelor.freedom.codec.DigestEncoder;
import com.welrelor.util.RandomStrings;

import java.security.MessageDigest;

public class Sha1Digester {
  MessageDigest digest;

  // This will turn an int into a string.

  public static String encodeInt(int i) {
    return RandomStrings.fromInt(i);
  }

  // Just cycle a special sequence value.

  private static int sequence;
  private static synchronized int nextSequence() {
    return sequence++;
  }

  // Our simple API.

  public boolean verify(String digest, String text) {
    // A null expected digest gives false here, not an exception.
    byte []bytes = this.digest.digest(text.getBytes());
    return DigestEncoder.encode(bytes).equals(digest);
  }

  public boolean verifyDigest(String key, String text, String digest) {
    // Here the expected digest must not be null, since equals is called on it.
    return digest.equals (computeDigest (key, text));
  }

  public String computeDigest(String key, String text) {
    // The key bytes are fed in first, so the hash covers the key followed by the text, with
    // nothing between them.
    this.digest.update (key.getBytes ());
    byte []bytes = this.digest.digest(text.getBytes());
    return DigestEncoder.encode(bytes);
  }

  public String hashIterated (int iters, byte []challenge, byte []salt) {
    // The salt hash is encoded and fed in ahead of the challenge. With iters 0 the result is that
    // single hash, and each extra round re-hashes once.
    byte []data = digest.digest(salt);
    digest.update(DigestEncoder.encode(data).getBytes ());
    byte []result = digest.digest(challenge);
    for (int i = 0; i < iters; ++i) {
      // Each round hashes the encoded form of the previous result.
      result = digest.digest(DigestEncoder.encode(result).getBytes());
    }
    return DigestEncoder.encode (result);
  }

  public Sha1Digester() throws Exception {
    digest = MessageDigest.getInstance("SHA");
  }
}
