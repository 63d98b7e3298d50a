/*
 * Builds session-aware parameter strings for the mail servlet when a page context is set, and
 * stores each one as a map entry for the page. A single SessionUrlBuilder is reset and pointed at
 * the mail servlet. It then gets three values in turn for the same parameter name, and after each
 * one its current parameter string is saved under a different key.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.SessionUrlBuilder;

import javax.servlet.jsp.PageContext;

public class EmailAccountBean
    extends DynamicBean {
  protected SessionUrlBuilder reqparams;

  public EmailAccountBean() {
  }

  public void setPageContext(PageContext ctx) throws Exception {
    super.setPageContext(ctx);
    reqparams = new SessionUrlBuilder(pageContext);
    reqparams.reset();
    reqparams.setServlet(MailServlet2.servletName);
    reqparams.addParam(strings[2], strings[5]);
    put(strings[1], reqparams.getParams());
    // Each addParam is followed at once by getParams, so each map entry holds the builder's state
    // at that moment; whether a later value replaces or adds to the earlier one is up to
    // SessionUrlBuilder.
    reqparams.addParam(strings[2], strings[3]);
    put(strings[6], reqparams.getParams());
    reqparams.addParam(strings[2], strings[0]);
    put(strings[4], reqparams.getParams());
  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 43;
    }
    return chars;
  }

  // Restores an obfuscated string constant.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      // Same five-step cycling XOR as the base class, with this class's own key: index 5 wraps to
      // case 0 and mask 110.
      switch (i % 5) {
        case 0:
          mask = 110;
          break;
        case 1:
          mask = 30;
          break;
        case 2:
          mask = 102;
          break;
        case 3:
          mask = 49;
          break;
        default:
          mask = 43;
          break;
      }
      chars[i] ^= mask;
    }

    return (new String(chars)).intern();
  }

  private static String[] strings;
  static {
    String[] decoded = new String[7];
    decoded[0] = decode(toChars(""));
    decoded[1] = decode(toChars(""));
    decoded[2] = decode(toChars(""));
    decoded[3] = decode(toChars(""));
    decoded[4] = decode(toChars(""));
    decoded[5] = decode(toChars(""));
    decoded[6] = decode(toChars(""));
    strings = decoded;
  }
}
