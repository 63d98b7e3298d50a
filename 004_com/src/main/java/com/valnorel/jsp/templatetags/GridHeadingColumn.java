/*
 * Tag handler for one heading column, which renders through a single start template. Its sort
 * action, sort name and width attributes become template parameters unchanged, while the column
 * title first goes through I18nTag.replaceI18n against the page context. The parameter names and
 * template id come from a string table decoded at class initialisation.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.util.jsp.tags.I18nTag;

/**
 * Tag handler for <strong>GridHeadingColumn</strong>.
 */
public class GridHeadingColumn extends DNTemplateTag {


  protected String getStartTemplateId() {
    return strings[1];
  }

  /**
   * Each of these three setters maps one attribute to one parameter name from the table, with no
   * checks on the value.
   */
  public void setSortAction(String value) {
    addParameter(strings[3], value);
  }

  public void setSortName(String value) {
    addParameter(strings[0], value);
  }

  public void setWidth(String value) {
    addParameter(strings[2], value);
  }

  /**
   * The parameter itself is reassigned, so only the translated title reaches addParameter.
   */
  public void setColumnTitle(String value) {

    value = I18nTag.replaceI18n(pageContext, value);

    addParameter(strings[4], value);
  }

  ////////////////////////////////////////////////////////////////////////////

// encoded string table, decoded when the class is loaded
private static String[] strings = 
 {xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars(""))};


  /**
   * A one-char input gets 44 here and then 53 at index 0.
   */
  private static char[] toXorChars(final String s) {
  final char[] ret = s.toCharArray();
  if (ret.length < 2) {
  ret[0] = (char) (ret[0] ^ 44);
  }
  return ret;
}

/**
  * XOR decodes a character array into an interned String using a 5-char key.
*/
private static String xorDecode(final char[] array) {
  // Keys follow index modulo 5, so index 3 uses 66 and index 5 uses 53 again.
  for (int x = 0, xMax = array.length; x < xMax; x++) {
    final char[] xorStringArray = array;
    final int i = x;
    final char[] ret = xorStringArray;
    final int offset = i;
    final char curChar = ret[offset];
      final int xorKey;

      switch (x % 5) {
        case 0:
          xorKey = 53;
          break;
        case 1:
          xorKey = 115;
          break;
        case 2:
          xorKey = 104;
          break;
        case 3:
          xorKey = 66;
          break;
        default:
          xorKey = 44;
          break;
      }
      ret[offset] = (char) (curChar ^ xorKey);
    }
    return new String(array).intern();
  }
}
