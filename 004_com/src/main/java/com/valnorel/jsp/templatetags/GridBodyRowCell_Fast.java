/*
 * Writes the start markup of a grid body cell straight to the output, instead of going through a
 * template. The gating test for each fragment is fastIfAttr on a key from the static strings
 * table, and each fragment is written with fastOut, fastWrite or fastThemeRes. The static
 * DNTemplateTag.useFallback flag decides whether some nested blocks are repeated and whether
 * AbstractLogger.level is bumped. The strings table is filled once, when the class is initialised,
 * by passing each entry through toXorChars and then xorDecode.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.util.AbstractLogger;

/**
 * Tag handler for <strong>GridBodyRowCell</strong>.
 */
public class GridBodyRowCell_Fast extends com.valnorel.jsp.templatetags.GridBodyRowCell {


  /**
   * Returning true makes the inherited tag logic call fastRenderStart rather than render a
   * template.
   */
  protected boolean useFastRendering() { 
    return true;
  }


  /**
   * Gives the bean name as a key from the decoded table, so it is fixed for every instance.
   */
  protected String getBeanName() {
    return strings[65];
  }

  /**
   * Each fragment is wrapped in its own attribute test, and fastNewLine separates the groups, so
   * missing attributes only drop their own fragment and never shift the later ones.
   */
  public void fastRenderStart() throws Exception {

    // The static flag is read once into a local, so the whole render sees one value even if
    // GridBodyRow_Fast flips DNTemplateTag.useFallback while this runs.
    final boolean useFallback = DNTemplateTag.useFallback;
    if (fastIfAttr(strings[20])) {
    fastOut(strings[11]);}
    fastOut(strings[52]);
    if (fastIfAttr(strings[58])) {
    fastOut(strings[3]);
    fastWrite(strings[8]);
    fastOut("");}
    fastOut(" ");
    if (fastIfAttr(strings[38])) {
    fastOut(strings[38]);}
    fastOut(" ");
    if (fastIfAttr(strings[35])) {
    fastOut(strings[36]);
    fastWrite(strings[24]);
    fastOut("");}
    fastOut(" ");
    if (fastIfAttr(strings[22])) {
    fastOut(strings[9]);
    fastWrite(strings[42]);
    fastOut("");}
    fastOut(strings[46]);
    if (fastIfAttr(strings[13])) {
    fastWrite(strings[47]);
    }
    fastNewLine();
    // When the strings[25] attribute holds, its block writes the nested strings[23] fragment
    // itself, and the labelled break skips the later strings[23] block so the fragment is not
    // written twice; when strings[25] is absent, only that later block can write it.
    l1: {
    if (fastIfAttr(strings[25])) {
    fastOut(strings[26]);
    fastWrite(strings[34]);
    fastOut(strings[43]);
    if (fastIfAttr(strings[23])) {
    fastOut(strings[64]);
    fastWrite(strings[2]);
    fastOut("");}
    fastOut("");
    // The break is taken only when useFallback is false; otherwise AbstractLogger.level is
    // incremented and control falls through to the later block.
    if (useFallback) {AbstractLogger.level++;} else
    break l1;}
    if (fastIfAttr(strings[23])) {
    fastOut(strings[64]);
    fastWrite(strings[2]);
    fastOut("");}
    }
    fastNewLine();
    if (fastIfAttr(strings[17])) {
    fastOut(strings[59]);
    // The six-argument fastWrite form is used for this fragment and for the nested strings[19]
    // one, with the same flag values, unlike the one-argument writes above.
    fastWrite(strings[51], null, null, false, false, true);
    fastOut(strings[43]);
    if (fastIfAttr(strings[41])) {
    fastOut(strings[7]);
    fastWrite(strings[19], null, null, false, false, true);
    fastOut("");}
    fastOut(strings[15]);}
    fastNewLine();
    if (fastIfAttr(strings[62])) {
    fastOut(strings[4]);
    fastWrite(strings[27]);
    fastOut(strings[0]);}
    fastNewLine(); 
    if (fastIfAttr(strings[1])) {
    fastOut(strings[14]);
      if (fastIfAttr(strings[21])) {
      fastOut(strings[48]);
      fastWrite(strings[60]);
      fastOut("");}
    fastOut(strings[44]);
    // The strings[1] and strings[6] blocks share one shape (prefix, optional inner write,
    // strings[44], theme resource, strings[0]) and differ only in their keys.
    fastThemeRes(strings[57]);
    fastOut(strings[0]);}
    fastNewLine();
    if (fastIfAttr(strings[6])) {
    fastOut(strings[14]);
      if (fastIfAttr(strings[33])) {
      fastOut(strings[48]);
      fastWrite(strings[18]);
      fastOut("");}
    fastOut(strings[44]);
    fastThemeRes(strings[5]);
    fastOut(strings[0]);}
    fastNewLine();
    if (fastIfAttr(strings[50])) {
    fastOut(strings[12]);
      fastThemeRes(strings[40]);
    fastOut(strings[0]);}
    fastNewLine();
    // strings[37] is tested before and after the write, so the two strings[54] outputs frame the
    // value together.
    if (fastIfAttr(strings[28])) {
      if (fastIfAttr(strings[37])) {
      fastOut(strings[54]);}
    fastWrite(strings[63], null, null, true, false, true);
      if (fastIfAttr(strings[37])) {
      fastOut(strings[54]);}}
    fastNewLine();
    if (fastIfAttr(strings[16])) {
      fastOut(strings[31]);
    if (fastIfAttr(strings[37])) {
    fastOut(strings[54]);}
    fastWrite(strings[30], null, null, true, false, true);
    if (fastIfAttr(strings[37])) {
    fastOut(strings[54]);}}
    fastNewLine();
    // This fragment is written only when neither the strings[28] attribute nor the strings[1]
    // attribute holds.
    if (!fastIfAttr(strings[28]) && !fastIfAttr(strings[1])) {
    fastOut(strings[32]);}
    fastNewLine();
    if (fastIfAttr(strings[17])) {
    fastOut(strings[55]);
    }
    if (fastIfAttr(strings[62])) {
      fastOut(strings[29]);
    }
    // Mirrors the l1 block: strings[29] is written for strings[25], and the strings[23] test after
    // it is skipped unless useFallback is set.
    l2:{if (fastIfAttr(strings[25])) {
    fastOut(strings[29]);

    if (useFallback) {} else
    break l2;}
    if (fastIfAttr(strings[23])) {
    fastOut(strings[29]);}
    }
    fastOut(strings[61]);
    fastNewLine();
    fastNewLine();
    // Tests the same attribute as the very first fragment, so this closing group appears exactly
    // when that opening one did.
    if (fastIfAttr(strings[20])) {
    fastOut(strings[10]);
      if (fastIfAttr(strings[37])) {
      fastOut(strings[54]);}
    fastWrite(strings[45], null, null, true, false, true);
      if (fastIfAttr(strings[39])) {
      fastOut(strings[31]);
      fastWrite(strings[53], null, null, true, false, true);
      }
      if (fastIfAttr(strings[37])) {
      fastOut(strings[56]);}
      fastOut(strings[49]);}
    fastNewLine();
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
 xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),
 xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),
 xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),
 xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars("")),xorDecode( toXorChars(""))};


  /**
   * For a one-char input, index 0 is XORed here with 28 and then again in xorDecode with the
   * position-0 key, 97.
   */
  private static char[] toXorChars(final String s) {
  final char[] ret = s.toCharArray();
  if (ret.length < 2) {
  ret[0] = (char) (ret[0] ^ 28);
  }
  return ret;
}

/**
  * XOR decodes a character array into an interned String using a 5-char key.
*/
private static String xorDecode(final char[] array) {
  // Works on the given array in place; the local aliases all point at the same array and index.
  for (int x = 0, xMax = array.length; x < xMax; x++) {
    final char[] xorStringArray = array;
    final int i = x;
    final char[] ret = xorStringArray;
    final int offset = i;
    final char curChar = ret[offset];
      final int xorKey;

      // The key cycles by position, so index 7 gives 7 % 5 = 2 and key 25, and index 10 wraps back
      // to key 97.
      switch (x % 5) {
        case 0:
          xorKey = 97;
          break;
        case 1:
          xorKey = 86;
          break;
        case 2:
          xorKey = 25;
          break;
        case 3:
          xorKey = 63;
          break;
        default:
          xorKey = 28;
          break;
      }
      ret[offset] = (char) (curChar ^ xorKey);
    }
    // Interning lets equal decoded entries share one String instance.
    return new String(array).intern();
  }
}
