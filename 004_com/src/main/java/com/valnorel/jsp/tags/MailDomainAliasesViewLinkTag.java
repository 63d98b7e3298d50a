/*
 * Writes one session-aware link to the mail servlet into the JSP output where the tag stands, and
 * never evaluates a tag body. The three static strings are built once, when the class loads, by
 * the two private helpers. They supply the query parameter name, its value and the prefix for
 * error messages. Each start tag makes a new SessionUrlBuilder, so the tag keeps no state between
 * uses.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MailDomainAliasesViewLinkTag extends TagSupport {
  /**
   * Index 0 is the parameter name and index 2 its value. Index 1 begins the message of any
   * JspTagException thrown from doStartTag.
   */
  private static String encodedStrings[] = new String[]{
      xorDecodeString(toXorChars("")),
      xorDecodeString(toXorChars("")),
      xorDecodeString(toXorChars(""))
  };

  public MailDomainAliasesViewLinkTag() {
    super();
  }

  @Override
  public int doStartTag() throws JspException {
    try {
      SessionUrlBuilder bld = new SessionUrlBuilder(this, pageContext);
      bld.setServletName(MailServlet2.servletName);
      bld.clearParameters();
      bld.setParameter(encodedStrings[0], encodedStrings[2]);
      // The URL goes straight to the page writer; no page attribute is set.
      pageContext.getOut().print(bld.build());
    } catch (Exception e) {
      // Any exception from building or printing is logged and rethrown. The new message is the
      // prefix joined to the cause's message, so a null message shows as the text null.
      AbstractLogger.getInstance().logException(0, e);
      throw new JspTagException(encodedStrings[1] + e.getMessage());
    }
    // The tag body is never evaluated.
    return (SKIP_BODY);
  }

  @Override
  public int doEndTag() {
    // The rest of the page is still processed after the tag.
    return EVAL_PAGE;
  }

  /**
   * Convert to a character array, xor first char with key
   */
  private static char[] toXorChars(String string){
    char inChars[] = string.toCharArray();
    // Only arrays shorter than two characters are changed, by xoring the first char with 84.
    // Longer input comes back unchanged.
    if(inChars.length < 2) {
      inChars[0] = (char) (inChars[0] ^ 84);
    }
    return inChars;
  }

  /**
   * Convert character array to string
   */
  private static String xorDecodeString(char[] str){
    int len = str.length;
    int xorVal = 0;

    // Each char is xored in place with a key that cycles every five positions: 81, 71, 46, 88, 84.
    // For example, position 7 gives 7 % 5 = 2, so key 46.
    for(int i = 0; i < len; i++) {
      switch(i%5) {
        case 0:
          xorVal = 81;
          break;
        case 1:
          xorVal = 71;
          break;
        case 2:
          xorVal = 46;
          break;
        case 3:
          xorVal = 88;
          break;
        default:
          xorVal = 84;
          break;
      }
      str[i] = (char) (str[i] ^ xorVal);
    }
    // Interned, so equal results share one String instance.
    return(new String(str).intern());
  }

}
