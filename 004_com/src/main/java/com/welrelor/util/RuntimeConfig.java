/*
 * Holds one lazily created instance carrying two JVM system property values: one is passed to the
 * BaseConfig constructor and the other is kept and returned by getSystemProperty. Both property
 * names come from a static table that is filled at class initialization, before getInstance can
 * construct anything.
 */
package com.welrelor.util;

public class RuntimeConfig extends BaseConfig {
  private String systemProperty;

  private static RuntimeConfig instance;

  private static String[] strings;

  private RuntimeConfig() {
    super(System.getProperty(strings[1]));
    systemProperty = System.getProperty(strings[0]);
  }

  public String getSystemProperty() {
    return systemProperty;
  }

  static public RuntimeConfig getInstance() {
    if (instance == null) {
      instance = new RuntimeConfig();
    }
    return instance;
  }

  static {
    strings = new String[] {
      xorToString(toXorChars("")),
      xorToString(toXorChars("")),
    };
  }

  private static String xorToString(char[] chars) {
    char key;
    // Each char is XORed with a key picked by its index mod 5, so the keys repeat every five
    // characters; index 7, for example, uses the key for 7 % 5 = 2.
    for (int i = 0, n = chars.length; i < n; i++) {
      switch(i % 5) {
      case 0: key = 118; break;
      case 1: key = 123; break;
      case 2: key = 6; break;
      case 3: key = 65; break;
      default: key = 114;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }

  private static char[] toXorChars(String s) {
    char[] chars = s.toCharArray();
    // Only a one-char input gets this extra XOR on its single character before the cyclic pass.
    if (chars.length < 2) {
      chars[0] ^= 'r';
    }
    return chars;
  }
}
