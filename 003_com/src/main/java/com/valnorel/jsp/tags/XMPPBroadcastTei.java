/*
 * Declares the two scripting variables the broadcast tag exposes to its body, one for each URL it
 * stores. Names and class names come from the static helpers at class load, and the static block
 * after them builds one VariableInfo array. getVariableInfo returns that array unchanged for any
 * TagData. Both variables are declared new with NESTED scope, visible only inside the tag body.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class XMPPBroadcastTei extends TagExtraInfo implements TeiClasses {

      private static VariableInfo[] vinfo;

      public VariableInfo[] getVariableInfo(TagData data) {
            return vinfo;
      }

      private static final String nameBase = xorToString(toXorChars(""));
      /**
       * The body reads these variables from page attributes of the same name, so the values must
       * match the attribute names XMPPBroadcastTag stores.
       */
      static final String LINK_SEND_TO_ALL_DOMAINS = xorToString(toXorChars(""));
      static final String LINK_SEND_TO_DOMAIN = xorToString(toXorChars(""));

      static {
            // Runs after the constants above are set, because static initializers run in textual
            // order.
            vinfo = new VariableInfo[] {
                    new VariableInfo(LINK_SEND_TO_ALL_DOMAINS, xorToString(toXorChars("")), true, VariableInfo.NESTED),
                    new VariableInfo(LINK_SEND_TO_DOMAIN, xorToString(toXorChars("")), true, VariableInfo.NESTED)
            };
      }

      // Decoding helpers for the obfuscated string literals above.
      private static char[] toXorChars(String s) {
            // A one-char string gets one extra XOR with the position-4 key before the cycle in
            // xorToString.
            char xorChars[] = s.toCharArray();
            if (xorChars.length < 2) {
                  xorChars[0] ^= 0x5d;
            }
            return xorChars;
      }

      private static String xorToString(char xorChars[]) {
            // Cycles five XOR keys by index modulo 5 and interns the result; the keys here differ
            // from those of the other classes.
            for (int i = 0, n = xorChars.length; i < n; ++i) {
                  int xorString;
                  switch (i % 5) {
                  case 0:
                        xorString = 0x38;
                        break;

                  case 2:
                        xorString = 0x49;
                        break;

                  case 1:
                        xorString = 0x60;
                        break;

                  case 3:
                        xorString = 0x5f;
                        break;

                  default:
                        xorString = 0x5d;
                  }
                  {
                        xorChars[i] = (char) (xorChars[i] ^ xorString);
                  }
            }
            return new String(xorChars).intern();
      }
}
