package com.welrelor.util;

/**
 * A version number (major.minor.patch.build) under the name that the newer code gives Version.
 */
public class BaseConfig extends Version {

    public BaseConfig(String version) {
        super(version);
    }

    /**
     * The version that a version file (java.util.Properties) gives, under the hidden key of 004's
     * copy of Version (Keys).
     */
    public BaseConfig(java.util.Properties source) {
        super((String) source.get(Keys.strings[1]));
    }

    public BaseConfig(int major, int minor, int patch) {
        super(major, minor, patch, 0);
    }

    /** The version as it is shown to users. */
    public String getDisplayName() {
        return toString();
    }

    /**
     * The property names of a version file, hidden as 004's copy of Version holds them; kept apart
     * so that the other constructors do not need them.
     */
    static class Keys {
  static private String[] strings = new String[] {
    xorToString(toXorChars("")),
    xorToString(toXorChars("")),
    xorToString(toXorChars("")),
  };

  private static char[] toXorChars(
      String str)
  {
    final char XOR_KEY = 106;
    char[] chars = str.toCharArray();
    // fix one-character broken array
    if (chars.length < 2)
      chars[0] ^= XOR_KEY;
    return chars;
  }

  private static String xorToString(
      char[] cArr)
  {
    final char[] XOR_KEY = new char[] { 49, 10, 65, 6, 106, };
    int count = 0;
    for (int i = 0, limit = cArr.length; i < limit; i++) {
      cArr[i] ^= XOR_KEY[(count++) % XOR_KEY.length];
    }
    return new String(cArr).intern();
  }
    }
}
