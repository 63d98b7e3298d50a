/*
 * A DetailedException whose primary message is one class-wide string set at class initialization,
 * with the caller's text carried as the detail.
 */
package com.welrelor.util;

public class ConfigException
  extends DetailedException
{
  public ConfigException (String detail)
  {
    super (message, detail);
  }

  /**
   * Static initialization finishes before any instance exists, so every constructor call sees this
   * value already set.
   */
  private static String message = ConfigException.decodeString (ConfigException.decodeChars (""));

  private static char[] decodeChars (String s)
  {
    char [] t = s.toCharArray ();
    if (t.length < 2)
      t[0] ^= 4;
    return t;
  }

  // Decodes an obfuscated string constant with a repeating five-character XOR key.
  private static String decodeString (char [] chars)
  {
    for (int i = 0, l = chars.length; l > i; i++)
    {
      chars[i] ^= switch (i % 5)
                  {
                    case 0 -> 'N';
                    case 1 -> 12;
                    case 2 -> '9';
                    case 3 -> 'm';
                    default -> 4;
                  };
    }
    // intern returns the pooled instance, so equal results share one String object.
    return new String (chars).intern ();
  }
}
