package com.welrelor.freedom.web;

import com.welrelor.freedom.common.FreedomException;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.PropertyStore;
import com.welrelor.util.SettingsReader;

public abstract class AbstractUnsupportedOperation extends PropertyStore
  implements SettingsReader
{
  /**
   * Decoded once at class load by xorChars and then xorDecode, and shared by every instance.
   */
  private static String errorMessage = xorDecode(xorChars(""));

  @Override
  public void markInvalid(String message) throws Exception {
    throw new LocalizedException(3, message);
  }

  @Override
  public void reportMissing() throws Exception {
    throw new FreedomException(errorMessage);
  }

  // first step of decoding an embedded string
  private static char[] xorChars(String value) {
    char[] chars = value.toCharArray();

    // Only input shorter than two characters has its first character XORed with 'e'.
    if (chars.length < 2) {
      char p = (char)(chars[0] ^ 'e');
      chars[0] = p;
    }
    return chars;
  }

  // XORs each character with a repeating five-character key
  private static String xorDecode(char[] encoded) {
    char[] chars = encoded;
    int length = chars.length;
    for (int n = 0; length > n; n++) {
      char[] array = chars;
      int index = n;
      // Index 6 gives 6 % 5 = 1, so that character is XORed with '5'. The result is interned.
      array[index] = (char)(array[index] ^ (
        n % 5 == 0 ? '\002' : 
        n % 5 == 1 ? '5' : 
        n % 5 == 2 ? '\'' : 
        n % 5 == 3 ? '\b' : 'e'));
    }

    return new String(chars).intern();
  }
}
