/*
 * Exposes the fields of a VirusScanPreferences object, found in any scope, as page attributes for
 * the tag body, and adds a link to the FolderHandler servlet. doStartTag reads the object,
 * converts each field to the form it stores, builds the link with a new SessionUrlEncoder and
 * includes the body. Every attribute name comes from a table of decoded strings.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.VirusScanPreferences;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.util.StringUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * @described Class VirusScanPreferencesTag is the tag handler for the virus scan preferences tag.
 */
public class VirusScanPreferencesTag extends TagSupport {

  public int doStartTag() throws JspException {
    try {
      // findAttribute searches the page, request, session and application scopes in turn. If the
      // object is absent, vsp is null, the next line throws a NullPointerException, and the catch
      // turns it into a JspException.
      VirusScanPreferences vsp = (VirusScanPreferences) pageContext.findAttribute(decodedStrings[7]);

      pageContext.setAttribute(decodedStrings[11], new Boolean(vsp.isEnabled()));

      // The substitution runs only when the command is not null. nullToEmpty then keeps the stored
      // attribute from being null.
      String command = vsp.getCommand();
      if (command != null)
        command = StringUtils.replaceAll2(command, decodedStrings[10], decodedStrings[8]);
      pageContext.setAttribute(decodedStrings[5], StringUtils.nullToEmpty(command));
      // Response type and success code are stored as Strings, the delay as an Integer and the two
      // flags as Booleans. Code in the body must read them as these types.
      pageContext.setAttribute(decodedStrings[2], Integer.toString(vsp.getResponseType()));
      pageContext.setAttribute(decodedStrings[3], Integer.toString(vsp.getSuccessCode()));
      pageContext.setAttribute(decodedStrings[4], new Integer(vsp.getDelay()));
      pageContext.setAttribute(decodedStrings[1], new Boolean(vsp.getUseQuotes()));

      SessionUrlEncoder ue = new SessionUrlEncoder(this, pageContext);
      ue.setServletPath(FolderHandler.servletName);
      // Parameters are cleared before the single link parameter is set from table entries 6 and 9.
      ue.clearParameters();
      ue.setParameter(decodedStrings[6], decodedStrings[9]);
      pageContext.setAttribute(decodedStrings[12], ue.getUrl());

      // The body is evaluated with all the attributes above set in page scope.
      return EVAL_BODY_INCLUDE;
    }
    catch (Throwable t) {
      t.printStackTrace();
      // The stack trace is printed rather than logged. The message is table entry 0 followed by
      // the cause's message.
      throw new JspException(decodedStrings[0] + t.getMessage());
    }
  }

  private static char[] toXorChars(String val) {
    char[] chars = val.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 61;
    return chars;
  }

  // Decodes in place by XOR with a key that repeats every five characters.
  private static String xorDecode(char[] chars) {
    for (int xi = 0, xl = chars.length; xi < xl; xi++) {
      // For example, index 3 gives 3 % 5 = 3, so the key is 3, and index 8 gets the same key.
      chars[xi] ^= ((xi % 5 == 0) ? 125 :
          (xi % 5 == 1) ? 10 :
              (xi % 5 == 2) ? 125 :
                  (xi % 5 == 3) ? 3 :
                      61);
    }
    return new String(chars).intern();
  }

  /**
   * doStartTag reads indices 0 to 12 directly, so the order of these entries must not change.
   */
  private static String[] decodedStrings = new String[] {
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
