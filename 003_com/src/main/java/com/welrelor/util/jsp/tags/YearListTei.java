/*
 * Declares the year list tag's single scripting variable: a new variable visible only inside the
 * tag body, named when the class loads.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class YearListTei extends TagExtraInfo {

    static final String VALUE = xorDecode(stringToChars("".toString()));

    private static final String nameBase = xorDecode(stringToChars("".toString()));

    private static VariableInfo[] vinfo = new VariableInfo[] {new VariableInfo(VALUE,xorDecode(stringToChars("".toString())), true, VariableInfo.NESTED)};

    public VariableInfo [] getVariableInfo(TagData data) { return vinfo; }

    private static char[] stringToChars(String s) {
      char[] rv = s.toCharArray();
      if (rv.length < 2) {
        rv[0] ^= 75;
      }
      return rv;
    }

    /**
     * Each character is XORed with the key entry at its index modulo five, so index 7 uses the
     * third entry; the result is interned.
     */
    private static String xorDecode(char[] e) {
      for (int i = 0, m = e.length; i < m; i++) {
        e[i] ^= (char)(new int[]{0x65, 0x33, 0x58, 0xf, 0x4b}[i % 5]);
      }
      return new String(e).intern();
    }
}
