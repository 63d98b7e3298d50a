/*
 * Tag handler for a grid heading that renders through start and end templates and accepts a
 * class-name parameter. Before it renders, it locates its enclosing Grid tag by walking up the tag
 * tree and marks that grid as having a heading, failing with a JspException when there is no such
 * ancestor. The Grid class is loaded by name on first use and cached in a static field shared by
 * all instances.
 */
package com.valnorel.jsp.templatetags;

import javax.servlet.jsp.JspException;

/**
 * Tag handler for <strong>GridHeading</strong>.
 */
public class GridHeading extends DNTemplateTag {


  protected String getStartTemplateId() {
    return strings[3];
  }

  protected String getEndTemplateId() {
    return strings[0];
  }

  public void setClassname(String value) {
    addParameter(strings[4], value);
  }

  /**
   * The class is loaded only while gridClass is still null, so later calls reuse the cached Class.
   */
  protected void initDefaultParameters() throws JspException {
    if (gridClass == null)
      gridClass = loadClass(strings[2]);
    // findAncestorWithClass walks the parent chain, so the nearest enclosing tag of that class
    // wins when grids are nested.
    Grid parentGrid = (Grid) findAncestorWithClass(this, gridClass);
    // A heading outside any grid stops the tag with a JspException, and setHasHeading is never
    // reached.
    if (parentGrid == null) {
      throw new JspException(strings[1]);
    }
    // flag that the parent grid has a heading
    parentGrid.setHasHeading();
  }

  /**
   * Package-visible and static, so every GridHeading instance shares the one cached lookup.
   */
  static Class gridClass;

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
   * same message, so callers need no throws clause.
   */
  static Class loadClass(String className) {
    Class clz = null;
    try {
      clz = Class.forName(className);
    } catch (ClassNotFoundException t) {
      throw new NoClassDefFoundError(t.getMessage());
    }
    return clz;
  }

  ////////////////////////////////////////////////////////////////////////////

// encoded string table, decoded when the class is loaded
private static String[] strings = 
 {xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars(""))};


  /**
   * A one-char input gets 52 here and then 9 at index 0.
   */
  private static char[] toXorChars(final String s) {
  final char[] ret = s.toCharArray();
  if (ret.length < 2) {
  ret[0] = (char) (ret[0] ^ 52);
  }
  return ret;
}

/**
  * XOR decodes a character array into an interned String using a 5-char key.
*/
private static String xorDecode(final char[] array) {
  // Each char is XORed with a key picked by its index modulo 5; index 4 uses the default key, 52.
  for (int x = 0, xMax = array.length; x < xMax; x++) {
    final char[] xorStringArray = array;
    final int i = x;
    final char[] ret = xorStringArray;
    final int offset = i;
    final char curChar = ret[offset];
      final int xorKey;

      switch (x % 5) {
        case 0:
          xorKey = 9;
          break;
        case 1:
          xorKey = 110;
          break;
        case 2:
          xorKey = 74;
          break;
        case 3:
          xorKey = 109;
          break;
        default:
          xorKey = 52;
          break;
      }
      ret[offset] = (char) (curChar ^ xorKey);
    }
    return new String(array).intern();
  }
}
