/*
 * Exposes one white list entry to the tag body. doStartTag finds a WhiteListDatum in any scope,
 * stores its address and id as page attributes, builds an update link to the WhiteListServlet that
 * carries the id, and then includes the body. Failures are logged and rethrown as a
 * JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.WhiteListDatum;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.web.WhiteListServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 *
 * @described Class WhiteListAddressTag is the tag handler for the white list address tag.
 *
**/
public class WhiteListAddressTag extends TagSupport {

  public int doStartTag() throws JspException {
    try {
      // If no datum is found, wldatum is null, and the first dereference throws. The catch reports
      // that as a JspTagException.
      WhiteListDatum wldatum = (WhiteListDatum)pageContext.findAttribute(decodedStrings[7]);
      SessionUrlEncoder ue = new SessionUrlEncoder(this, pageContext);
      ue.setMenuItems(WhiteListServlet.menuItems);
      // nullToEmpty keeps the address attribute from being null.
      pageContext.setAttribute(decodedStrings[1], (StringUtils.nullToEmpty(wldatum.getAddress())));
      // The id is stored here as a Long object and put on the URL as a decimal string.
      pageContext.setAttribute(decodedStrings[6],new Long(wldatum.getId()));
      ue.setParameter(decodedStrings[3], Long.toString(wldatum.getId()));
      ue.setServletPath(WhiteListServlet.servletName);
      ue.setParameter(decodedStrings[5], decodedStrings[0]);
      pageContext.setAttribute(decodedStrings[4], ue.getUrl());
      // The body is evaluated with the address, id and link attributes in page scope.
      return EVAL_BODY_INCLUDE;
    }
    catch (Throwable t) {
      AbstractLogger.getInstance().logErrorAt(0, t); 
      throw new JspTagException(decodedStrings[2] + t.getMessage());
    }
  }

  private static char[] toXorChars(String val) {
    char[] chars = val.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 47;
    return chars;
  }

  // Decodes in place by XOR with a key that repeats every five characters.
  private static String xorDecode(char[] chars) {
    for (int xi = 0, xl = chars.length; xi < xl; xi++) {
      // For example, index 4 gives 4 % 5 = 4, so the key is 47.
      chars[xi] ^= ((xi % 5 == 0) ? 93 :
          (xi % 5 == 1) ? 22 :
          (xi % 5 == 2) ? 80 :
          (xi % 5 == 3) ? 50 :
          47);
    }
    return new String(chars).intern();
  }

  /**
   * doStartTag reads indices 0 to 7 directly, so the order of these entries must not change.
   */
  private static String[] decodedStrings = new String[]{
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
  };
}
