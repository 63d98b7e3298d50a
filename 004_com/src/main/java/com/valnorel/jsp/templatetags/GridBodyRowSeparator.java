/*
 * Tag handler that passes its attributes to a template as named parameters. The text is run
 * through I18nTag.replaceI18n first, and the span value is passed on unchanged; the parameter
 * names and template id come from a string table decoded at class initialisation.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.util.jsp.tags.I18nTag;

/**
 * Tag handler for <strong>GridBodyRowSeparator</strong>.
 */
public class GridBodyRowSeparator extends DNTemplateTag {


  protected String getStartTemplateId() {
    return strings[0];
  }

  /**
   * The i18n replacement uses pageContext, so this setter expects the tag's page context to be set
   * already; the three-argument addParameter form also passes an empty string.
   */
  public void setText(String text) {
    String transText = text;

    transText = I18nTag.replaceI18n(pageContext, transText);

    addParameter(strings[2], transText, "");
  }

  /**
   * Unlike setText, the value goes to addParameter without any i18n replacement.
   */
  public void setSpan(String value) {
    addParameter(strings[1], value);
  }

  ////////////////////////////////////////////////////////////////////////////

// encoded string table, decoded when the class is loaded
private static String[] strings = 
 {xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars(""))};


  /**
   * A one-char input gets 127 here and then 37 at index 0 in xorDecode.
   */
  private static char[] toXorChars(final String s) {
  final char[] ret = s.toCharArray();
  if (ret.length < 2) {
  ret[0] = (char) (ret[0] ^ 127);
  }
  return ret;
}

/**
  * XOR decodes a character array into an interned String using a 5-char key.
*/
private static String xorDecode(final char[] array) {
  // Index x is XORed with a key chosen by x % 5, so index 6 uses key 48.
  for (int x = 0, xMax = array.length; x < xMax; x++) {
    final char[] xorStringArray = array;
    final int i = x;
    final char[] ret = xorStringArray;
    final int offset = i;
    final char curChar = ret[offset];
      final int xorKey;

      switch (x % 5) {
        case 0:
          xorKey = 37;
          break;
        case 1:
          xorKey = 48;
          break;
        case 2:
          xorKey = 37;
          break;
        case 3:
          xorKey = 107;
          break;
        default:
          xorKey = 127;
          break;
      }
      ret[offset] = (char) (curChar ^ xorKey);
    }
    return new String(array).intern();
  }
}
