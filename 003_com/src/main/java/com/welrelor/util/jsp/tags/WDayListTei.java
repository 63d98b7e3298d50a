/*
 * Tells the JSP container which scripting variables the week-day list tag exposes: two variables,
 * each declared new, with names and class names decoded from character arrays when the class
 * loads.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class WDayListTei extends TagExtraInfo {
    static final String VALUE;
    static final String NAME;
    private static final String nameBase;
    private static VariableInfo[] vinfo;

    static {
	VALUE = xorDecode(stringToChars(""));
	nameBase = xorDecode(stringToChars(""));
	NAME = xorDecode(stringToChars(""))
	;
	// Both entries use NESTED scope, so the variables exist only inside the tag body.
	// getVariableInfo returns this same array for every tag use and ignores the tag data.
	vinfo = new VariableInfo[] {new VariableInfo(VALUE,xorDecode(stringToChars("")), true, VariableInfo.NESTED), new VariableInfo(NAME,xorDecode(stringToChars("")), true, VariableInfo.NESTED)};
    }

    public VariableInfo [] getVariableInfo(TagData data) { return vinfo
; }


    private static char[] stringToChars(String s) {
      char[] rv = s.toCharArray();
      if (rv.length < 2) {
        rv[0] ^= 84;
      }
      return rv;
    }

    private static String xorDecode(char[] e) {
      for (int i = 0, m = e.length; i < m; i++) {
        e[i] ^= (char)(new int[]{0x1c, 0x27, 0x51, 0x14, 0x54}[i % 5]);
      }
      return new String(e).intern();
    }

}
