/*
 * Declares, for the JSP translator, the scripting variables that the applet-parameters tag exposes
 * to its body. The variable names and their class names are built at class load by the two static
 * helpers. The static block packs them into one VariableInfo array, and getVariableInfo returns
 * that array for every tag use, whatever TagData it gets. Each variable is declared new with
 * NESTED scope, so it is visible only between the tag's start and end.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class XMPPAppletParamsTei extends TagExtraInfo implements TeiClasses {

      private static VariableInfo[] vinfo;

      /**
       * Ignores data; all callers share the one static array, so changing an entry affects every
       * page.
       */
      public VariableInfo[] getVariableInfo(TagData data) {
            return vinfo;
      }

      private static final String nameBase = xorToString(toXorChars(""));
      /**
       * Java runs static initializers in textual order, so these constants must stay above the
       * static block that reads them, or it would build entries with null names.
       */
      static final String USERNAME = xorToString(toXorChars(""));
      static final String DOMAIN = xorToString(toXorChars(""));
      static final String SERVER = xorToString(toXorChars(""));
      static final String PORT = xorToString(toXorChars(""));
      static final String URL = xorToString(toXorChars(""));
      static final String SSL = xorToString(toXorChars(""));
      static final String LOGINID = xorToString(toXorChars(""));
      static final String TIMEZONEOFFSET = xorToString(toXorChars(""));

      static {
            // The second argument is the variable's class name, and true declares a new variable
            // rather than reusing an existing one.
            vinfo = new VariableInfo[] {
                    new VariableInfo(USERNAME, xorToString(toXorChars("")), true, VariableInfo.NESTED),
                    new VariableInfo(DOMAIN, xorToString(toXorChars("")), true, VariableInfo.NESTED),
                    new VariableInfo(SERVER, xorToString(toXorChars("")), true, VariableInfo.NESTED),
                    new VariableInfo(PORT, xorToString(toXorChars("")), true, VariableInfo.NESTED),
                    new VariableInfo(SSL, xorToString(toXorChars("")), true, VariableInfo.NESTED),
                    new VariableInfo(URL, xorToString(toXorChars("")), true, VariableInfo.NESTED),
                    new VariableInfo(LOGINID, xorToString(toXorChars("")), true, VariableInfo.NESTED),
                    new VariableInfo(TIMEZONEOFFSET, xorToString(toXorChars("")), true, VariableInfo.NESTED)
            };
      }

      // Decoding helpers for the obfuscated string literals above.
      private static char[] toXorChars(String s) {
            // A one-char string gets one extra XOR with the position-4 key before the cycle in
            // xorToString.
            char xorChars[] = s.toCharArray();
            if (xorChars.length < 2) {
                  xorChars[0] ^= 0x3d;
            }
            return xorChars;
      }

      private static String xorToString(char xorChars[]) {
            // Cycles five XOR keys by index modulo 5 and interns the result; the keys differ from
            // those in the tag classes, so the two helpers are not interchangeable.
            for (int i = 0, n = xorChars.length; i < n; ++i) {
                  int xorString;
                  switch (i % 5) {
                  case 0:
                        xorString = 0x59;
                        break;

                  case 2:
                        xorString = 0x74;
                        break;

                  case 1:
                        xorString = 0x20;
                        break;

                  case 3:
                        xorString = 0x1e;
                        break;

                  default:
                        xorString = 0x3d;
                  }
                  {
                        xorChars[i] = (char) (xorChars[i] ^ xorString);
                  }
            }
            return new String(xorChars).intern();
      }
}
