/*
 * Produces hex-encoded password hashes using one MessageDigest instance, created from an algorithm
 * name that is resolved once when the class loads. hashWithSalt hashes a prefix followed by the
 * password, and verify recomputes that hash and compares it with equalDigests. matches hashes the
 * password alone, and hashIterated chains hashes of hex text. All methods share the same digest
 * object, so one instance must not be used by two threads at once.
 */
package com.welrelor.freedom.server;

import com.welrelor.freedom.codec.Hex;
import com.welrelor.util.Checksum;

import java.security.MessageDigest;

public class PasswordDigest {
////////////////////////////////////////////////////////////////////////////////
//
// instance variables
//
////////////////////////////////////////////////////////////////////////////////

  MessageDigest digest;

////////////////////////////////////////////////////////////////////////////////
//
// constructor(s)
//
////////////////////////////////////////////////////////////////////////////////

  public PasswordDigest() throws Exception {
    // Throws when the platform has no provider for the algorithm, so construction fails early
    // rather than on first use.
    digest = MessageDigest.getInstance(algorithm);
  }

////////////////////////////////////////////////////////////////////////////////
//
// API
//
////////////////////////////////////////////////////////////////////////////////

  public String hashIterated(int iterations,byte[] salt,byte[] iv) {
    int debug = Connection2.debugFlag;
    // digest() resets the MessageDigest, so the update below starts a fresh hash of the hex text
    // of seed.
    byte[] seed = digest.digest(iv);
    digest.update(Hex.toHex(seed).getBytes());
    byte[] initialised = digest.digest(salt);
    // Each round hashes the hex text of the previous hash; with zero iterations the result is the
    // hex of hash(hex(hash(iv)) followed by salt).
    for(int i = 0; i < iterations;i++) {
      initialised = digest.digest(Hex.toHex(initialised).getBytes());
      if (debug != 0){
        break;
      }
    }

    return Hex.toHex(initialised);
  }

  public String hashWithSalt(String iv,String password) {
    // The bytes come from getBytes with the platform default charset, so the same text can hash
    // differently under another default encoding.
    digest.update(iv.getBytes());
    return Hex.toHex(digest.digest(password.getBytes()));
  }

  public boolean verify(String iv,String input,String expected) {
    return equalDigests(expected,hashWithSalt(iv,input));
  }

  public boolean matches(String passwordDigest, String password) {
    String computed = Hex.toHex(digest.digest(password.getBytes()));
    // The password is hashed before the null check; a null password throws, while a null
    // passwordDigest returns false.
    return passwordDigest != null && equalDigests(passwordDigest,computed);
  }

  /**
   * The loop ORs the XOR of every character pair and runs the full length wherever the first
   * mismatch is; for "ab" against "ac", 'b'^'c' is 1, so the result is false.
   */
  private static boolean equalDigests(String expected,String actual) {
    if (expected.length() != actual.length()) {
      return false;
    }
    int diff = 0;
    for(int i = 0; i < expected.length(); i++) {
      diff |= expected.charAt(i) ^ actual.charAt(i);
    }
    return diff == 0;
  }

////////////////////////////////////////////////////////////////////////////////
//
// Static
//
////////////////////////////////////////////////////////////////////////////////
  private static int counter;
  private static String algorithm;

  static {
    algorithm = PasswordDigest.unmask(toMaskedChars(""));
  }

  public static String formatInt(int number)
  {
    return Checksum.format(number);
  }

  /**
   * Post-increment, so the first call returns 0; synchronized so that two callers never get the
   * same value.
   */
  private static synchronized int nextId() {
    return counter ++;
  }

  /**
   * XORs each char with a key that cycles through five values by index mod 5, then interns the
   * result.
   */
  private static String unmask(char[] chars) {
    for(int i = 0, length = chars.length; i < length; i++) {
      int xor;
      switch(i % 5) {
        case 0 : {
          xor = 98;
          break;
        }
        case 1 : {
          xor = 120;
          break;
        }
        case 2 : {
          xor = 86;
          break;
        }
        case 3 : {
          xor = 121;
          break;
        }
        default : {
          xor = 50;
        }
      }
      chars[i] = (char)(chars[i] ^ xor);
    }

    return (new String(chars)).intern();
  }

  private static char[] toMaskedChars(String string) {
    char[] tmp = string.toCharArray();
    if (tmp.length < 2) {
      tmp[0] = (char)(tmp[0] ^ 50);
    }

    return tmp;
  }
}
