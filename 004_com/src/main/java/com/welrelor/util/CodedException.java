/*
 * An exception whose message is either a plain key or one of three fixed templates chosen by a
 * numeric code. With a code, the caller's text is kept as the single format argument.
 * getMessage(language) resolves the stored text through Messages: a plain key lookup when there
 * are no arguments, or template formatting with the saved argument otherwise.
 */
package com.welrelor.util;

import com.welrelor.freedom.common.LocalizableException;
import com.welrelor.freedom.files.Messages;

public class CodedException
extends Exception
  implements LocalizableException
{
  public final static int CODE_ONE = 1;
  public final static int CODE_TWO = 2;
  public final static int CODE_THREE = 3;

  public CodedException (String message)
  {
    super (message);
  }

  /**
   * Any code other than CODE_ONE and CODE_TWO selects the third template; for example, both
   * CODE_THREE and an unknown code 7 yield messages[2].
   */
  public CodedException (int code, String message)
  {
    super (code == CODE_ONE ? messages [0] : code == CODE_TWO ? messages[1] : messages[2]);
    arguments = new Object[]{ message };
  }

  /**
   * Only the one-argument constructor leaves arguments null, so the branch taken depends on which
   * constructor built the instance.
   */
  public String getMessage (String language)
  {
    return (arguments == null ? Messages.getMessageForKey (language, super.getMessage ())
            : Messages.formatMessage (language, super.getMessage (), arguments));
  }

  private Object[] arguments;

  /**
   * Three templates, indexed 0 to 2, matching codes 1 to 3 in the coded constructor.
   */
  private static String[] messages =
  {
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
    decodeString (decodeChars ("")),
  };

  private static char[] decodeChars (String s)
  {
    char [] t = s.toCharArray ();
    if (t.length < 2)
      t[0] ^= 0x1a;
    return t;
  }

  // Decodes an obfuscated string constant with a repeating five-character XOR key.
  private static String decodeString (char [] chars)
  {
    for (int i = 0, l = chars.length; l > i; i++)
    {
      chars[i] ^= switch (i % 5)
                  {
                    case 0 -> 0x2a;
                    case 1 -> 0x42;
                    case 2 -> 0x3e;
                    case 3 -> 0x01;
                    default -> 0x1a;
                  };
    }
    return new String (chars).intern ();
  }
}
