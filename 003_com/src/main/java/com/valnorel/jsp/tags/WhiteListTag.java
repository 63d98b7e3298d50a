/*
 * Builds five links for the white list page, stores each as a page attribute and then includes the
 * body. doStartTag uses one SessionUrlEncoder throughout. Four links go to WhiteListServlet and
 * differ in the value given for the parameter named by table entry 2. The fifth uses an
 * ActionServlet path and is read as a plain URL. Errors are logged and rethrown as a
 * JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.WhiteListServlet;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 *
 * @described Class WhiteListTag is the tag handler for the white list tag.
 *
**/
public class WhiteListTag extends TagSupport {

  public int doStartTag() throws JspException {
    try {
      SessionUrlEncoder ue = new SessionUrlEncoder(this, pageContext);
      ue.setMenuItems(WhiteListServlet.menuItems);
      ue.setServletPath(WhiteListServlet.servletName);
      // The parameter at index 16 is set only here. clearParameters is never called in this
      // method, so it is not removed before the later getUrl calls.
      ue.setParameter(decodedStrings[16], decodedStrings[11]);
      ue.setParameter(decodedStrings[2], decodedStrings[15]);

      pageContext.setAttribute(decodedStrings[1], ue.getUrl());
      
      // Each new value for the name at index 2 is set before the next getUrl call, so every
      // attribute gets its own link.
      ue.setParameter(decodedStrings[2], decodedStrings[3]);
      pageContext.setAttribute(decodedStrings[13], ue.getUrl());

      ue.setParameter(decodedStrings[2], decodedStrings[10]);
      pageContext.setAttribute(decodedStrings[14], ue.getUrl());
      ue.setParameter(decodedStrings[2], decodedStrings[7]);
      pageContext.setAttribute(decodedStrings[0], ue.getUrl());

      // The servlet path changes to ActionServlet.basePath, a slash and a segment escaped with
      // encodeUrlPart.
      ue.setServletPath(ActionServlet.basePath + '/' + ActionServlet.encodeUrlPart(decodedStrings[9]));
      ue.setParameter(decodedStrings[8], decodedStrings[5]);
      ue.setParameter(decodedStrings[2], decodedStrings[4]);
      // Only this link is taken with getPlainUrl rather than getUrl.
      pageContext.setAttribute(decodedStrings[12], ue.getPlainUrl());

      return EVAL_BODY_INCLUDE;
    }
    catch (Throwable t) {
      AbstractLogger.getInstance().logErrorAt(0, t); 
      throw new JspTagException(decodedStrings[6] + t.getMessage());
    }
  }

  private static char[] toXorChars(String val) {
    char[] chars = val.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 95;
    return chars;
  }

  // Decodes in place by XOR with a key that repeats every five characters.
  private static String xorDecode(char[] chars) {
    for (int xi = 0, xl = chars.length; xi < xl; xi++)
    {
      // For example, index 13 gives 13 % 5 = 3, so the key is 114.
      chars[xi] ^= ((xi % 5 == 0) ? 11 :
          (xi % 5 == 1) ? 36 :
          (xi % 5 == 2) ? 50 :
          (xi % 5 == 3) ? 114 :
          95);
    }
    return new String(chars).intern();
  }

  /**
   * doStartTag reads indices 0 to 16 directly, so the order of these entries must not change.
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
  xorDecode(toXorChars("")),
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
