/*
 * Builds two URLs for a second mail servlet and stores them as page attributes before letting the
 * tag body run. One builder is reused: the second URL overwrites one parameter and adds another
 * with an empty value. On any Throwable the code logs it and rethrows a JspTagException with a
 * prefixed message.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailDomainAliasGroupTag extends TagSupport
{
  /**
   * The seven entries are resolved at class load. Indices 0 and 2 are parameter names, 1 and 3 are
   * attribute keys, 4 is the error prefix, and 5 and 6 are parameter values.
   */
  private static String[] strings = { decryptToString(toChars("")),
      decryptToString(toChars("")), decryptToString(toChars("")), decryptToString(toChars(
    "")), decryptToString(toChars("")), decryptToString(toChars("")), decryptToString(toChars("")) };

  public int doStartTag()
    throws JspException
  {
    try
    {
      SessionUrlBuilder urlb = new SessionUrlBuilder(this, this.pageContext);
      // Here reset comes before setServletName, while the alias tags do the reverse; whether the
      // order matters depends on SessionUrlBuilder.
      urlb.reset();
      urlb.setServletName(MailServlet2.servletName);
      urlb.setParam(strings[0], strings[6]);
      this.pageContext.setAttribute(strings[1], urlb.toUrl());
      urlb.setParam(strings[0], strings[5]);
      // This parameter is added only after the first URL is taken, so it appears in the second URL
      // alone.
      urlb.setParam(strings[2], "");
      this.pageContext.setAttribute(strings[3], urlb.toUrl());

      // EVAL_BODY_INCLUDE: the body runs and can read both attributes.
      return 1;
    }
    catch (Throwable throwable)
    {
      AbstractLogger.getInstance().logException(0, throwable);
      throw new JspTagException(new StringBuffer().append(strings[4]).append(throwable.getMessage()).toString());
    }
  }
  private static char[] toChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length < 2) {
      // A single-char input is XORed with 74 (the key's fifth char); after the index-0 key '|'
      // (124), the net change is 74^124 = 54.
      cs[0] ^= 74;
    }
    return cs;
  }

  // XORs each char with a repeating five-char key
  private static String decryptToString(char[] ars) {
    int n = ars.length;
    for (int n2 = 0; n > n2; ++n2)
      ars[n2] = (char)(ars[n2] ^ (n2 % 5 == 0 ? '|' : n2 % 5 == 1 ? '8' : n2 % 5 == 2 ? '@' : n2 % 5 == 3 ? '~' : 'J'));
    return new String(ars).intern();
  }
}
