/*
 * Puts the antispam service's licensed value into the bean map when a page context is set, so a
 * page can read it as one entry.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.mail2.AntispamService;

import javax.servlet.jsp.PageContext;

public class LicenseBean
    extends DynamicBean {
  public LicenseBean() {
  }

  public void setPageContext(PageContext ctx) throws Exception {
    super.setPageContext(ctx);
    // The value is read on each setPageContext call, so the entry shows the value at the time the
    // page set up the bean.
    put(strings, AntispamService.licensed);
  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 25;
    }
    return chars;
  }

  // Restores an obfuscated string constant.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 81;
          break;
        case 1:
          mask = 23;
          break;
        case 2:
          mask = 124;
          break;
        case 3:
          mask = 87;
          break;
        default:
          mask = 25;
          break;
      }
      chars[i] ^= mask;
    }

    return (new String(chars)).intern();
  }

  private static String strings = decode(toChars(""));
}
