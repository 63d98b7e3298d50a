/*
 * Writes the open and close markup of a grid body row directly, with its fragments chosen by
 * fastIf, fastIfAttr and fastIfEqual tests on keys from a decoded string table. fastRenderStart
 * emits the opening parts and an optional nested section; fastRenderEnd emits one closing
 * fragment. At the end of fastRenderStart the shared static DNTemplateTag.useFallback flag may be
 * inverted, which changes how later fast renders such as GridBodyRowCell_Fast behave.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.util.AbstractLogger;

/**
 * Tag handler for <strong>GridBodyRow</strong>.
 */
public class GridBodyRow_Fast extends com.valnorel.jsp.templatetags.GridBodyRow {


  protected boolean useFastRendering() { 
    return true;
  }


  protected String getBeanName() {
    return strings[42];
  }

  /**
   * Writes a single fragment with no conditions, closing what fastRenderStart opened.
   */
  public void fastRenderEnd() throws Exception {
    fastOut(strings[43]);}

  public void fastRenderStart() throws Exception {
    // Captured once, so the inversion at the end of this method does not change which branches
    // this render takes.
    final boolean useFallback = DNTemplateTag.useFallback;
    fastOut(strings[39]);
    fastOut(strings[25]);
    // Normally exactly one of strings[34] and strings[10] is written; with useFallback set and the
    // test true, both are written.
    if (fastIf(strings[14])) {
      fastOut(strings[34]);
      if (useFallback) {
      fastOut(strings[10]);}} else
    {
      fastOut(strings[10]);
      }
    fastSpace();
    // Same either-or pattern as above, for strings[23] and strings[24].
    if (fastIfAttr(strings[18])) {
      fastOut(strings[23]);
      if (useFallback) {
      fastOut(strings[24]);}} else
    {
      fastOut(strings[24]);}
    fastOut(strings[20]);
    if (fastIf(strings[29])) {
      fastOut(strings[6]);}
    fastNewLine();
    if (fastIfAttr(strings[17])) {
    fastOut(strings[0]);
      fastWrite(strings[33], null, null, false, false, true);
    fastOut(strings[27]);}
    fastNewLine();
    if (fastIfAttr(strings[21])) {
    fastOut(strings[0]);
      fastViewPage(strings[41]);
    fastOut(strings[27]);}
    fastNewLine();
    if (fastIfAttr(strings[26])) {
      fastOut(strings[4]);
      fastWrite(strings[1], null, null, false, false, true);
    fastOut("");}
    fastNewLine();
    if (fastIfAttr(strings[11])) {
      fastOut(strings[22]);
      fastWrite(strings[5], null, null, false, false, true);
    fastOut("");}
    fastNewLine();
    if (fastIfAttr(strings[16])) {
      fastOut(strings[3]);
      fastWrite(strings[31], null, null, false, false, true);
    fastOut("");}
    fastNewLine();
    // Both attributes must hold; strings[30] is tested again inside the equality block below,
    // where the same strings[9] value is written with the same flags.
    if (fastIfAttr(strings[2]) && fastIfAttr(strings[30])) {
      fastOut(strings[12]);
      fastWrite(strings[9], null, null, false, true, true);
      fastOut(strings[19]);}

    fastOut(strings[7]);
    // fastIfEqual compares the two keyed values, and only on a match is the nested section with
    // its own closing fragment written.
    if (fastIfEqual(strings[38], strings[13])) {
    fastOut(strings[36]);
    fastNewLine();
      if (fastIfAttr(strings[30])) {
      fastOut(strings[35]);
      fastWrite(strings[9], null, null, false, true, true);
      fastOut(strings[28]);
      fastWrite(strings[8], null, strings[15], false, false, false);
      fastOut(strings[40]);
      fastNewLine();
      if (useFallback) {
      fastOut(strings[37]);}} else
      {
      fastOut(strings[37]);}
    fastOut(strings[32]);}
    // A nonzero AbstractLogger.level, which GridBodyRowCell_Fast raises in its fallback path, sets
    // the shared static to the opposite of the value read at the start; level 0 leaves it as it
    // was.
    if (AbstractLogger.level != 0) {
      DNTemplateTag.useFallback = !(useFallback);
    }
  }
  ////////////////////////////////////////////////////////////////////////////

// encoded string table, decoded when the class is loaded
private static String[] strings = 
 {xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),
 xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),
 xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),
 xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),
 xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),
 xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),
 xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),
 xorDecode( toXorChars("")),xorDecode( toXorChars(""))};


  /**
   * A one-char input gets 32 here and then 46 at index 0.
   */
  private static char[] toXorChars(final String s) {
  final char[] ret = s.toCharArray();
  if (ret.length < 2) {
  ret[0] = (char) (ret[0] ^ 32);
  }
  return ret;
}

/**
  * XOR decodes a character array into an interned String using a 5-char key.
*/
private static String xorDecode(final char[] array) {
  // The key repeats every five chars; index 8 gives 8 % 5 = 3 and key 70.
  for (int x = 0, xMax = array.length; x < xMax; x++) {
    final char[] xorStringArray = array;
    final int i = x;
    final char[] ret = xorStringArray;
    final int offset = i;
    final char curChar = ret[offset];
      final int xorKey;

      switch (x % 5) {
        case 0:
          xorKey = 46;
          break;
        case 1:
          xorKey = 67;
          break;
        case 2:
          xorKey = 75;
          break;
        case 3:
          xorKey = 70;
          break;
        default:
          xorKey = 32;
          break;
      }
      ret[offset] = (char) (curChar ^ xorKey);
    }
    return new String(array).intern();
  }
}
