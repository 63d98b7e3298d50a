/*
 * Prints one servlet URL straight into the page output and skips the tag body. The URL has one
 * parameter, whose name and value come from strings. Errors are logged and rethrown as a
 * JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailAliasesViewLinkTag extends TagSupport
{
  private static String[] strings = { decryptToString(toChars(
    "")),
      decryptToString(toChars(
    "")), decryptToString(toChars("")) };

  public int doStartTag()
    throws JspException
  {
    try
    {
      // The builder is created per call, so no parameters carry over between tag uses.
      SessionUrlBuilder urlb = new SessionUrlBuilder(this, this.pageContext);
      urlb.setServletName(MailServlet.servletName);
      urlb.reset();
      urlb.setParam(strings[2], strings[0]);
      this.pageContext.getOut().print(urlb.toUrl());
      // 0 is SKIP_BODY, so any body content is ignored once the URL has been printed.
      return 0;
    }
    catch (Exception e)
    {
      AbstractLogger.getInstance().logException(0, e);
      throw new JspTagException(new StringBuffer().append(strings[1]).append(e.getMessage()).toString());
    }
  }
  public int doEndTag() {
    // 6 is EVAL_PAGE, so the rest of the JSP page continues after this tag.
    return 6;
  }

  private static char[] toChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length < 2) {
      // Only for one-char input: XOR with 34 (the key's fifth char), giving a net 34^31 = 61 after
      // the index-0 key 0x1F.
      cs[0] ^= 34;
    }
    return cs;
  }

  // XORs each char with a repeating five-char key
  private static String decryptToString(char[] ars) {
    int n = ars.length;
    for (int n2 = 0; n > n2; ++n2)
      ars[n2] = (char)(ars[n2] ^ (n2 % 5 == 0 ? '\037' : n2 % 5 == 1 ? 'B' : n2 % 5 == 2 ? 'E' : n2 % 5 == 3 ? 'V' : '"'));
    return new String(ars).intern();
  }
}
