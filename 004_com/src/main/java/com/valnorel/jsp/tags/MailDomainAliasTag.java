/*
 * Works like the mail alias tag but targets a second mail servlet. It reads a UserPreferenceDatum
 * from any scope and exposes its id, value, name and a new-object flag as page attributes. It then
 * builds edit, delete and update style URLs that carry the id, and includes the body. Failures,
 * including a missing datum, are logged and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailDomainAliasTag extends TagSupport
{
  /**
   * Resolved once at class load. doStartTag addresses entries only by index, for example 11 as the
   * action parameter name and 0, 1 and 3 as its three values, so the array order is part of the
   * contract.
   */
  private static String[] strings = { decryptToString(toChars(
    "")),
      decryptToString(toChars(
    "")), decryptToString(toChars("")), decryptToString(toChars(
    "")), decryptToString(toChars("")), decryptToString(toChars("")), 
      decryptToString(toChars("")), decryptToString(toChars("")), decryptToString(toChars("")),
      decryptToString(toChars("")), decryptToString(toChars("")), decryptToString(toChars("")),
      decryptToString(toChars("")), decryptToString(toChars("")) };

  public int doStartTag()
    throws JspException
  {
    try
    {
      // A missing attribute yields null, and the getId call below then throws into the catch
      // block.
      UserPreferenceDatum datum = (UserPreferenceDatum)this.pageContext.findAttribute(strings[4]);

      this.pageContext.setAttribute(strings[7], new Long(datum.getId()));
      this.pageContext.setAttribute(strings[5], datum.getValue());
      this.pageContext.setAttribute(strings[13], datum.getName());
      // TRUE exactly when the id is 0, marking a datum that has not been stored yet.
      Boolean isNewObj = new Boolean(datum.getId() == 0L);
      this.pageContext.setAttribute(strings[12], isNewObj);

      SessionUrlBuilder urlb = new SessionUrlBuilder(this, this.pageContext);
      urlb.setServletName(MailServlet2.servletName);

      // After this reset, the id parameter set below stays for all three URLs. Only strings[11]
      // changes between the three toUrl calls.
      urlb.reset();
      urlb.setParam(strings[6], Long.toString(datum.getId()));
      urlb.setParam(strings[11], strings[1]);
      this.pageContext.setAttribute(strings[9], urlb.toUrl());

      urlb.setParam(strings[11], strings[3]);
      this.pageContext.setAttribute(strings[10], urlb.toUrl());

      urlb.setParam(strings[11], strings[0]);
      this.pageContext.setAttribute(strings[8], urlb.toUrl());

      // 1 is EVAL_BODY_INCLUDE, so the body sees the seven attributes.
      return 1;
    }
    catch (Throwable throwable)
    {
      AbstractLogger.getInstance().logException(0, throwable);
      throw new JspTagException(new StringBuffer().append(strings[2]).append(throwable.getMessage()).toString());
    }
  }
  private static char[] toChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length < 2) {
      // Single-char input only: XOR with 103 (the key's fifth char), netting 103^67 = 36 with the
      // index-0 key 'C'.
      cs[0] ^= 103;
    }
    return cs;
  }

  // XORs each char with a repeating five-char key
  private static String decryptToString(char[] ars) {
    int n = ars.length;
    for (int n2 = 0; n > n2; ++n2)
      ars[n2] = (char)(ars[n2] ^ (n2 % 5 == 0 ? 'C' : n2 % 5 == 1 ? '\'' : n2 % 5 == 2 ? 'p' : n2 % 5 == 3 ? 'm' : 'g'));
    return new String(ars).intern();
  }
}
