/*
 * Decides which columns a mail folder page shows for a folder datum set through setSourceBean.
 * Each show method asks showField. showField first looks for a per-field property on the folder
 * and, without one, falls back to a default that depends on whether the folder is outgoing.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.util.PropertyDecorator;

public class EmailFolderBean
    extends DynamicBean
    implements PropertyDecorator {
  private MailFolderDatum md;

  public EmailFolderBean() {
  }

  public Object getPropertyDecoratedObject() {
    return md;
  }

  public void setSourceBean(MailFolderDatum m) throws Exception {
    md = m;
  }

  private boolean showField(String name) {
    // The property key is a fixed prefix joined to the field name, so each field has its own
    // setting.
    String value = (String) md.getProperties().get(strings[4] +
                                                   name);
    // With no property, showFromField's field shows only for folders that are not outgoing,
    // showToField's only for outgoing ones, showSizeField's always, and any other name never.
    if (value == null) {
      if (name.equals(strings[2]))
        return !md.isOutgoing();
      else if (name.equals(strings[1]))
        return md.isOutgoing();
      else if (name.equals(strings[0]))
        return true;
      else
        return false;
    }
    // Once set, only a value equal to strings[3] ignoring case turns the field on; any other value
    // hides it.
    return value.equalsIgnoreCase(strings[3]);
  }

  public boolean showFromField() {
    return showField(strings[2]);
  }

  public boolean showToField() {
    return showField(strings[1]);
  }

  public boolean showSizeField() {
    return showField(strings[0]);
  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 104;
    }
    return chars;
  }

  // Restores an obfuscated string constant.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 106;
          break;
        case 1:
          mask = 40;
          break;
        case 2:
          mask = 94;
          break;
        case 3:
          mask = 48;
          break;
        default:
          mask = 104;
          break;
      }
      chars[i] ^= mask;
    }

    return (new String(chars)).intern();
  }

  private static String[] strings;
  static {
    String[] decoded = new String[5];
    decoded[0] = decode(toChars(""));
    decoded[1] = decode(toChars(""));
    decoded[2] = decode(toChars(""));
    decoded[3] = decode(toChars(""));
    decoded[4] = decode(toChars(""));
    strings = decoded;
  }
}
