/*
 * Builds two mail-servlet URLs when the tag opens and stores them as page attributes for the tag
 * body. One SessionUrlEncoder is cleared and given a parameter, then read; the same parameter then
 * gets a new value and the encoder is read again, so the two URLs differ only in that value.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * register base urls for jsp nav as page attributes
*/
public class EmailBaseLinksTag extends TagSupport {

  /**
   * Built once at class load. doStartTag uses entry 5 as the parameter name, 2 and 0 as its two
   * values, 4 and 3 as the attribute names, and 1 as the error message prefix.
   */
  final static private String[] lookupKeys = {
    decodeChars(stringToChars("")),
    decodeChars(stringToChars("")),
    decodeChars(stringToChars("")),
    decodeChars(stringToChars("")),
    decodeChars(stringToChars("")),
    decodeChars(stringToChars("")),
  }; 

    public int doStartTag() throws JspException {
        try {
            SessionUrlEncoder e = new SessionUrlEncoder(this, pageContext);
            e.setServletName(MailServlet.servletName);

            // Folders
            e.clear();

            e.setParam(lookupKeys[5], lookupKeys[2]);
            pageContext.setAttribute(lookupKeys[4], e.getUrl());
       
            e.setParam(lookupKeys[5], lookupKeys[0]);
            pageContext.setAttribute(lookupKeys[3], e.getUrl());

            return EVAL_BODY_INCLUDE;
        } catch (Throwable x) {
            AbstractLogger.getInstance().logErrorAt(0, x);
            throw new JspTagException(lookupKeys[1] + x.getMessage());
        }
    }
private static char[] stringToChars(String s) {
    //single-character strings get an extra xor:
     char[] c = s.toCharArray();
      if(c.length < 2)
          c[0] = (char)(((int)c[0])^39);
      return c;
  }
  /**
   * Each char is XORed with one of five key values chosen by its index mod 5, and the result is
   * interned.
   */
  private static String decodeChars(char[] cArr) {
  for(int l = cArr.length, i = 0; i < l; i++)
    cArr[i] = (char)(((int)cArr[i])^((i % 5 == 0)?53:(i % 5 == 2)?41:(i % 5 == 1)?85:(i % 5 == 3)?82:39));
  return new String(cArr).intern();
  }
}
