/*
 * Gives the tag body two page-scoped URLs aimed at the folder servlet. doStartTag builds one
 * SessionUrlEncoder for this tag and page context, points it at FolderHandler.servletName and
 * clears it. It then adds a parameter, reads the URL into one attribute, adds a parameter with the
 * same name and a second value, and reads the URL into another. Failures are logged through the
 * shared AbstractLogger and rethrown as JspException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class XMPPBroadcastTag extends TagSupport {

      public int doStartTag() throws JspException {
            try {
                  SessionUrlEncoder sue = new SessionUrlEncoder(this, pageContext);
                  sue.setServletName(FolderHandler.servletName);
                  sue.clear();
                  sue.addParam(lookupStrings[5], lookupStrings[4]);
                  // This URL is read before the second addParam, so it reflects the encoder while
                  // it holds only the first value; swapping these steps would change both URLs.
                  pageContext.setAttribute(lookupStrings[3], sue.getUrl());
                  sue.addParam(lookupStrings[5], lookupStrings[0]);
                  pageContext.setAttribute(lookupStrings[2], sue.getUrl());
            } catch (Throwable t) {
                  // Catching Throwable means errors as well as exceptions reach the page as a
                  // JspException with a fixed prefix.
                  AbstractLogger.getInstance().logErrorAt(0, t);
                  throw new JspException(lookupStrings[1] + t.getMessage());
            }
            return EVAL_BODY_INCLUDE;
      }

      // Decoding helpers for the obfuscated string literals below.
      private static char[] toXorChars(String s) {
            // A one-char string gets one extra XOR with the position-4 key before xorToString
            // applies its own cycle.
            char xorChars[] = s.toCharArray();
            if (xorChars.length < 2) {
                  xorChars[0] ^= 0x4b;
            }
            return xorChars;
      }

      private static String xorToString(char xorChars[]) {
            // XORs each char with one of five keys chosen by index modulo 5, with keys of this
            // class's own, and interns the result so equal strings share one object.
            for (int i = 0, n = xorChars.length; i < n; ++i) {
                  int xorString;
                  switch (i % 5) {
                  case 0:
                        xorString = 0x33;
                        break;

                  case 2:
                        xorString = 0x15;
                        break;

                  case 1:
                        xorString = 0x18;
                        break;

                  case 3:
                        xorString = 0x2d;
                        break;

                  default:
                        xorString = 0x4b;
                  }
                  {
                        xorChars[i] = (char) (xorChars[i] ^ xorString);
                  }
            }
            return new String(xorChars).intern();
      }

      /**
       * doStartTag reads these by index: slot 5 is the first argument to both addParam calls, 4
       * and 0 the second, 3 and 2 name the attributes, and 1 prefixes the error message.
       */
      private static String[] lookupStrings = {
            xorToString(
                  toXorChars("")),
            xorToString(
                  toXorChars("")),
            xorToString(
                  toXorChars("")),
            xorToString(
                  toXorChars("")),
            xorToString(
                  toXorChars("")),
            xorToString(
                  toXorChars(""))
      };
}
