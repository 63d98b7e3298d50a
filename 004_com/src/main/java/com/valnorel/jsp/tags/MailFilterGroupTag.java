/*
 * Exposes one mail filter group to the tag body. It reads the group datum from any scope under a
 * fixed name and stores its id as a page attribute. It then builds two MailServlet session URLs
 * from one builder. Both carry that id and differ only in one command parameter value. Both URLs
 * are stored as page attributes before the body is included. Any exception, including one caused
 * by a missing or wrongly typed datum, is logged and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailFilterGroupDatum;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailFilterGroupTag extends TagSupport {
  /**
   * Nine strings, built once when the class loads: attribute names, parameter names and values,
   * and (index 5) the error message prefix.
   */
  private static String encodedStrings[] = new String[]{
      xorDecodeString(toXorChars("")),
      xorDecodeString(toXorChars("")),
      xorDecodeString(toXorChars("")),
      xorDecodeString(toXorChars("")),
      xorDecodeString(toXorChars("")),
      xorDecodeString(toXorChars("")),
      xorDecodeString(toXorChars("")),
      xorDecodeString(toXorChars("")),
      xorDecodeString(toXorChars("")),
  };

  public int doStartTag() throws JspException {
    try {
      // If the attribute holds another type, the cast throws ClassCastException. If it is absent,
      // data is null and the next line throws NullPointerException. The catch below handles both.
      MailFilterGroupDatum data = (MailFilterGroupDatum) pageContext.findAttribute(encodedStrings[6]);
      pageContext.setAttribute(encodedStrings[7], new Long(data.getId()));

      SessionUrlBuilder bld = new SessionUrlBuilder(this, pageContext);
      bld.addDefaultParameters();
      bld.setServletName(MailServlet.servletName);

      // The group id is set once and shared by both URLs.
      bld.setParameter(encodedStrings[4], Long.toString(data.getId()));
      // The parameter named by index 3 gets a new value before each build: index 8 for the URL
      // stored under index 2, then index 0 for the URL stored under index 1.
      bld.setParameter(encodedStrings[3], encodedStrings[8]);
      pageContext.setAttribute(encodedStrings[2], bld.build());

      bld.setParameter(encodedStrings[3], encodedStrings[0]);
      pageContext.setAttribute(encodedStrings[1], bld.build());

      // The body is written straight to the current output.
      return (EVAL_BODY_INCLUDE);
    } catch (Exception e) {
      AbstractLogger.getInstance().logException(0, e);
      throw new JspTagException(encodedStrings[5] + e.getMessage());
    }
  }

  /**
   * Convert to a character array, xor first char with key
   */
  private static char[] toXorChars(String string){
    char inChars[] = string.toCharArray();
    // Only arrays shorter than two characters change: the first char is xored with 123.
    if(inChars.length < 2) {
      inChars[0] = (char) (inChars[0] ^ 123);
    }
    return inChars;
  }

  /**
   * Convert character array to string
   */
  private static String xorDecodeString(char[] str){
    int len = str.length;
    int xorVal = 0;

    // The key cycles every five positions: 97, 79, 105, 67, 123. Position 2 gives key 105.
    for(int i = 0; i < len; i++) {
      switch(i%5) {
        case 0:
          xorVal = 97;
          break;
        case 1:
          xorVal = 79;
          break;
        case 2:
          xorVal = 105;
          break;
        case 3:
          xorVal = 67;
          break;
        default:
          xorVal = 123;
          break;
      }
      str[i] = (char) (str[i] ^ xorVal);
    }
    // Interned, so equal results share one String instance.
    return(new String(str).intern());
  }

}
