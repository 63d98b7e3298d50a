/*
 * Exposes one mail filter action to the tag body. It finds an action datum in any scope, or makes
 * a new one linked to the filter found in scope. It then stores the datum's id, a flag for a zero
 * id, the action code, the destination folder name and two parameters as page attributes. Next it
 * builds three session URLs to MailServlet from one builder. They share the parent id and the
 * action id, and differ only in one command parameter. Each URL is stored as a page attribute. The
 * body is then included and can read all these values. Any failure is logged and rethrown as a
 * JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailFilterActionDatum;
import com.welrelor.freedom.common.MailFilterDatum;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailFilterActionTag extends TagSupport {
  /**
   * Eighteen strings, built once when the class loads. Each is used once below, as an attribute
   * name, a request parameter name or value, or (index 15) the error message prefix.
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
      MailFilterActionDatum data = null;
      // findAttribute searches the page, request, session and application scopes, in that order,
      // and returns the first match.
      Object o = pageContext.findAttribute(encodedStrings[11]);

      if (o == null || !(o instanceof MailFilterActionDatum)) {
        // With no datum of this type in scope, a new one is made with the argument 4. The filter
        // stored under index 7 is given to it as its would-be parent.
        data = new MailFilterActionDatum(4);
        data.setWouldBeParent((MailFilterDatum) pageContext.findAttribute(encodedStrings[7]));

        if (ThemeResTag.resourceFlag != 0) {
          data = (MailFilterActionDatum) o;
        }
      }
      else {
        data = (MailFilterActionDatum) o;
      }

      pageContext.setAttribute(encodedStrings[12], new Long(data.getId()));
      // True exactly when the datum's id is 0.
      pageContext.setAttribute(encodedStrings[8], new Boolean(data.getId() == 0));
      pageContext.setAttribute(encodedStrings[14], new Integer(data.getAction()));
      pageContext.setAttribute(encodedStrings[16], TextUtils.nullToEmpty(data.getDestFolderName()));

      pageContext.setAttribute(encodedStrings[0], TextUtils.nullToEmpty(data.getParam1()));
      pageContext.setAttribute(encodedStrings[6], TextUtils.nullToEmpty(data.getParam2()));

      SessionUrlBuilder bld = new SessionUrlBuilder(this, pageContext);
      bld.addDefaultParameters();
      bld.setServletName(MailServlet.servletName);
      // The parent id and the action id are set once and are shared by all three URLs built below.
      bld.setParameter(encodedStrings[10], Long.toString(data.getAParent().getId()));
      bld.setParameter(encodedStrings[17], Long.toString(data.getId()));

      // The builder is reused. Before each build, the parameter named by index 2 gets the next
      // value: index 13, then 1, then 3. Each URL is stored under index 4, 5 or 9.
      bld.setParameter(encodedStrings[2], encodedStrings[13]);
      pageContext.setAttribute(encodedStrings[4], bld.build());

      bld.setParameter(encodedStrings[2], encodedStrings[1]);
      pageContext.setAttribute(encodedStrings[5], bld.build());

      bld.setParameter(encodedStrings[2], encodedStrings[3]);
      pageContext.setAttribute(encodedStrings[9], bld.build());

      // The body is evaluated straight into the current output, without buffering.
      return (EVAL_BODY_INCLUDE);
    } catch (Exception e) {
      AbstractLogger.getInstance().logException(0, e);
      // The message is the prefix at index 15 joined to the cause's message.
      throw new JspTagException(encodedStrings[15] + e.getMessage());
    }
  }

  /**
   * Convert to a character array, xor first char with key
   */
  private static char[] toXorChars(String string){
    char inChars[] = string.toCharArray();
    // Only arrays shorter than two characters change: the first char is xored with 61.
    if(inChars.length < 2) {
      inChars[0] = (char) (inChars[0] ^ 61);
    }
    return inChars;
  }

  /**
   * Convert character array to string
   */
  private static String xorDecodeString(char[] str){
    int len = str.length;
    int xorVal = 0;

    // The key cycles every five positions: 67, 13, 127, 109, 61. Position 9 gives 9 % 5 = 4, so
    // key 61.
    for(int i = 0; i < len; i++) {
      switch(i%5) {
        case 0:
          xorVal = 67;
          break;
        case 1:
          xorVal = 13;
          break;
        case 2:
          xorVal = 127;
          break;
        case 3:
          xorVal = 109;
          break;
        default:
          xorVal = 61;
          break;
      }
      str[i] = (char) (str[i] ^ xorVal);
    }
    // Interned, so equal results share one String instance.
    return(new String(str).intern());
  }

}
