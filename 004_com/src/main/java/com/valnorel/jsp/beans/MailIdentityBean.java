/*
 * Supplies a page with a user's mail identities and with action parameters for the identity
 * servlet. setPageContext prepares a shared SessionUrlBuilder and stores two page-level parameter
 * strings. listIdentities looks up the identity map for the user key found in the page scopes.
 * setSourceBean is then called for each identity: it adds that identity's name and four action
 * values to the same builder, saving a snapshot after each.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.web.IdentityServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.TextUtils;

import java.util.Collection;
import java.util.Map;

import javax.servlet.jsp.PageContext;

public class MailIdentityBean
    extends DynamicBean {
  /**
   * setPageContext and every setSourceBean call add to this one builder, and nothing in this class
   * resets it.
   */
  SessionUrlBuilder reqparams;

  public MailIdentityBean() {
  }

  public void setPageContext(PageContext ctx) throws Exception {
    super.setPageContext(ctx);
    reqparams = new SessionUrlBuilder(pageContext);
    reqparams.setAction(IdentityServlet.emptyKeys);
    reqparams.setServlet(IdentityServlet.servletName);
    reqparams.addParam(strings[3], strings[7]);
    put(strings[6], reqparams.getParams());
    reqparams.addParam(strings[3], strings[5]);
    put(strings[4], reqparams.getParams());
  }

  public Collection listIdentities() throws Exception {
    // The key is read straight from the page scopes; unlike getUserKey, a missing key is not
    // checked here and is passed on as null.
    UserKey uk = (UserKey) pageContext.findAttribute(strings[2]);
    // The lookup result is cast to Map and only its values are returned.
    return ( ( Map) RuntimeContext.getContext().lookupValues(
        strings[1], strings[0], uk)).values();
  }

  public void setSourceBean(MailIdentity m) throws Exception {
    // True when the identity has no name or an empty one.
    put(strings[13],
        (m.getName() == null || m.getName().length() == 0));
    // A missing full name, address or description each adds an empty string, so null parts leave
    // gaps but no text.
    put(strings[19],
        TextUtils.nullToEmpty(m.getFullname()) + strings[11] +
        TextUtils.nullToEmpty(m.getFromAddress()) + strings[15] +
        TextUtils.nullToEmpty(m.getDescription()));

    reqparams.addParam(strings[16], m.getName());
    reqparams.addParam(strings[3], strings[5]);
    put(strings[10], reqparams.getParams());
    reqparams.addParam(strings[3], strings[18]);
    put(strings[9], reqparams.getParams());
    reqparams.addParam(strings[3], strings[8]);
    put(strings[12], reqparams.getParams());
    reqparams.addParam(strings[3], strings[14]);
    put(strings[17], reqparams.getParams());
  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 67;
    }
    return chars;
  }

  // Restores an obfuscated string constant.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 17;
          break;
        case 1:
          mask = 38;
          break;
        case 2:
          mask = 112;
          break;
        case 3:
          mask = 65;
          break;
        default:
          mask = 67;
          break;
      }
      chars[i] ^= mask;
    }

    return (new String(chars)).intern();
  }

  private static String[] strings;
  static {
    String[] decoded = new String[20];
    decoded[0] = decode(toChars(""));
    decoded[1] = decode(toChars(""));
    decoded[2] = decode(toChars(""));
    decoded[3] = decode(toChars(""));
    decoded[4] = decode(toChars(""));
    decoded[5] = decode(toChars(""));
    decoded[6] = decode(toChars(""));
    decoded[7] = decode(toChars(""));
    decoded[8] = decode(toChars(""));
    decoded[9] = decode(toChars(""));
    decoded[10] = decode(toChars(""));
    decoded[11] = decode(toChars(""));
    decoded[12] = decode(toChars(""));
    decoded[13] = decode(toChars(""));
    decoded[14] = decode(toChars(""));
    decoded[15] = decode(toChars(""));
    decoded[16] = decode(toChars(""));
    decoded[17] = decode(toChars(""));
    decoded[18] = decode(toChars(""));
    decoded[19] = decode(toChars(""));
    strings = decoded;
  }
}
