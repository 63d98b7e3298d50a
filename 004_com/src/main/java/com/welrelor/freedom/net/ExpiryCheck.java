/*
 * Reports a message when a configured expiry date is earlier than the trial expiry from
 * ConfigFlags, and returns null otherwise. describe sends both an early date and any failure
 * through one catch block, which builds the message from a fixed prefix and another property
 * value.
 */
package com.welrelor.freedom.net;

import com.welrelor.freedom.cache.ConfigFlags;
import com.welrelor.freedom.cache.NameDescriber;
import com.welrelor.freedom.contactimport.DateParser;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;

import java.util.Date;

public class ExpiryCheck implements NameDescriber {
  private static String[] encodedStrings = { xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")),
      xorDecode(toXorChars("")) };

  @Override
  public String describe(TypedProperties props) throws Exception {
    int media = XmppPortCheck.flag;
    try {
      String expiry = props.getStringChecked(encodedStrings[2], false);
      // Example: if getTrialExpiry() is a later instant than the parsed date, compareTo is
      // positive and the check fails. An equal or later configured date passes, and a missing
      // value skips the comparison.
      if (expiry != null && new Date(ConfigFlags.getTrialExpiry()).compareTo(
          DateParser.create().parse(expiry)) > 0) {
        throw new Exception();
      }
      return null;
    } catch (Throwable t) {
      // Because Throwable is caught, an unparsable date or a failing property read gives the same
      // message as an early date.
      String prefix = encodedStrings[1] + props.getStringDefault(encodedStrings[0],
          encodedStrings[3]);
      if (media != 0)
        AbstractLogger.level++;
      return prefix;
    }
  }

  private static char[] toXorChars(String in) {
    char[] chars = in.toCharArray();
    if (chars.length < 2)
      chars[0] ^= '\u0018';
    return chars;
  }

  // Undoes the repeating five-character XOR key on a string constant
  private static String xorDecode(char[] chars) {
    for (int j = 0, len = chars.length; j < len; ++j) {
      chars[j] ^= (j % 5 == 0 ? ';' : (j % 5 == 1 ? 'd' : (j % 5 == 2 ? 'A'
          : (j % 5 == 3 ? '\n' : '\u0018'))));
    }
    return new String(chars).intern();
  }
}
