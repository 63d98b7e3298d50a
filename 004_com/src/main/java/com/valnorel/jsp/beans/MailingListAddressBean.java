/*
 * Turns a mailing-list address entry into display text stored under one map key. Entries not
 * beginning with '$' are stored unchanged. Entries beginning with '$' are checked against one
 * fixed token and three prefixes and replaced with localized messages for the current user. That
 * lookup calls getUserKey, so the page context must already be set.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.files.Messages;

public class MailingListAddressBean extends DynamicBean  {
  public MailingListAddressBean() {
  }

  public void setSourceBean(String s) throws Exception {
    if (s.length() > 0 && s.charAt(0) == '$') {
      String finals = s;
      // With bypass false, the first match stores its message and returns; with bypass true the
      // new text falls through, and the later prefix checks test that translated text.
      if (finals.equals(strings[2])) {
        finals = Messages.getMessage(getUserKey(), strings[7]);
        if (!DynamicBean.bypass) {
          put(strings[3], finals);
          return;
        }
      }
      if (finals.startsWith(strings[6])) {
        // The text after the prefix becomes the message's single argument; with a 3-character
        // prefix and a 10-character input, substring(3) passes the last 7 characters.
        finals = Messages.getFormattedMessage(getUserKey(), strings[4],
          new Object[] {finals.substring(strings[6].length())});
        if (!DynamicBean.bypass) {
          put(strings[3], finals);
          return;
        }
      }
      if (finals.startsWith(strings[1])) {
        finals = Messages.getFormattedMessage(getUserKey(), strings[0],
          new Object[] {finals.substring(strings[1].length())});
        if (!DynamicBean.bypass) {
          put(strings[3], finals);
          return;
        }
      }
      // The last prefix has no early return; its result, or the input when nothing matched, is
      // stored below.
      if (finals.startsWith(strings[5]))
        finals = Messages.getFormattedMessage(getUserKey(), strings[8],
          new Object[] {finals.substring(strings[5].length())});
      s = finals;
    }
    put(strings[3], s);
  }
  private static char[] toChars(String s)
  {
    char[] chars = s.toCharArray();
    if(chars.length < 2)
      chars[0] ^= 49;
    return chars;
  }

  // Restores an obfuscated string constant.
  private static String decode(char[] chars)
  {
    for(int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
      case 0:
        mask = 14;
        break;
      case 1:
        mask = 53;
        break;
      case 2:
        mask = 58;
        break;
      case 3:
        mask = 17;
        break;
      default:
        mask = 49;
        break;
      }
      chars[i] ^= mask;
    }

    return (new String(chars)).intern();
  }

  private static String[] strings;
  static
  {
    String[] decoded = new String[9];
    decoded[0] = decode(toChars(""));
    decoded[1] = decode(toChars(""));
    decoded[2] = decode(toChars(""));
    decoded[3] = decode(toChars(""));
    decoded[4] = decode(toChars(""));
    decoded[5] = decode(toChars(""));
    decoded[6] = decode(toChars(""));
    decoded[7] = decode(toChars(""));
    decoded[8] = decode(toChars(""));
    strings = decoded;
  }
}
