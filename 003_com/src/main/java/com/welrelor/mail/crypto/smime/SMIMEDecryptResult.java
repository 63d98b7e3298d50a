/*
 * Holds the outcome of a decryption: the unique id of the certificate used and a result code.
 * readFromString and writeToString store both fields as tagged entries through TaggedListCodec,
 * under the two tags in encodedStrings. isDecryptOk compares the result code with the
 * DECRYPT_RESULT_OK constant.
 */
package com.welrelor.mail.crypto.smime;

import com.welrelor.util.StringSerializable;
import com.welrelor.util.TaggedListCodec;

import java.io.Serializable;

public class SMIMEDecryptResult implements StringSerializable, Serializable {

  private String decryptingCertUid;
  private String decryptResult;
  public static final String
      DECRYPT_RESULT_OK = decodeString(toXorChars("")),
      DECRYPT_RESULT_CERT_NOT_FOUND = decodeString(toXorChars(""));

  private static String[] encodedStrings = {
      decodeString(toXorChars("")),
      decodeString(toXorChars("")),
  };

  public void readFromString(String source) throws Exception {
    decryptingCertUid = TaggedListCodec.get(source, encodedStrings[0]);
    decryptResult = TaggedListCodec.get(source, encodedStrings[1]);
  }

  public String writeToString() throws Exception {
    String result = null;
    // A null starting list lets the first put begin a new encoding, and the second put adds to
    // that result.
    result = TaggedListCodec.put(null, encodedStrings[0], decryptingCertUid);
    result = TaggedListCodec.put(result, encodedStrings[1], decryptResult);
    return result;
  }

  public String getDecryptingCertUid() {
    return decryptingCertUid;
  }

  public void setDecryptingCertUid(String decryptingCertUid) {
    this.decryptingCertUid = decryptingCertUid;
  }

  public String getDecryptResult() {
    return decryptResult;
  }

  public void setDecryptResult(String decryptResult) {
    this.decryptResult = decryptResult;
  }

  public boolean isDecryptOk() {
    // Requires a result to be set, since equals is called on it.
    return getDecryptResult().equals(DECRYPT_RESULT_OK);
  }

  private static char[] toXorChars(String in) {
    char[] chars = in.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 'A';
    }
    return chars;
  }

  /**
   * XOR-decodes the characters with a five-key cycle by position and interns the result.
   */
  private static String decodeString(char[] in) {
    final int length = in.length;
    for (int i = 0; i < length; i++) {
      in[i] ^= (i % 5 == 0 ? 'n'
          : i % 5 == 1 ? 'O'
          : i % 5 == 2 ? '"'
          : i % 5 == 3 ? '!'
          : 'A');

    }
    return new String(in).intern();

  }

}
