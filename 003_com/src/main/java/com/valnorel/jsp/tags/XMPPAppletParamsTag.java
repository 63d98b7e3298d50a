/*
 * Publishes per-page values to page scope so the tag's body can read them. doStartTag looks up a
 * PageSettings object by name across all scopes and copies its filter, label, group name, sort key
 * and sort order into page attributes. It derives a paging flag and one number from the request's
 * security and the settings' counters. It also stores the raw offset of a time zone found in
 * scope, or of the JVM default, and then includes the body. Every attribute name comes from the
 * static lookupStrings table by index.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.PageSettings;

import java.util.TimeZone;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class XMPPAppletParamsTag extends TagSupport {

      /**
       * Any Throwable is printed and rethrown as a JspException whose message is a fixed prefix
       * plus the cause's message.
       */
      public int doStartTag() throws javax.servlet.jsp.JspException {
            try {
                  PageSettings pageSettings =
                      (PageSettings) pageContext.findAttribute(lookupStrings[4]);
                  // A secure request, or a count of -1, opens paging; isPaged also needs a
                  // startIndex other than -1.
                  boolean page = pageContext.getRequest().isSecure() || pageSettings.count == -1;
                  boolean isPaged = page && pageSettings.startIndex != -1;
                  pageContext.setAttribute(lookupStrings[6], pageSettings.filter);
                  pageContext.setAttribute(lookupStrings[0], pageSettings.label);
                  pageContext.setAttribute(lookupStrings[8], pageSettings.groupName);
                  // Stores startIndex when paged, otherwise count: a secure request with
                  // startIndex 20 stores 20, while an insecure request with count 50 stores 50 and
                  // the flag set below is false.
                  pageContext.setAttribute(lookupStrings[9], new Integer(isPaged ? pageSettings.startIndex : pageSettings.count));
                  pageContext.setAttribute(lookupStrings[5], pageSettings.sortKey);
                  pageContext.setAttribute(lookupStrings[3], new Boolean(isPaged));
                  pageContext.setAttribute(lookupStrings[1], pageSettings.sortOrder);
                  TimeZone tz = (TimeZone) pageContext.findAttribute(lookupStrings[10]);
                  if (tz == null) {
                        tz = TimeZone.getDefault();
                  }
                  // getRawOffset gives milliseconds from UTC with no daylight saving, so UTC+1
                  // gives 3600000 all year.
                  int timeZoneOffset = tz.getRawOffset();
                  pageContext.setAttribute(lookupStrings[7], new Integer(timeZoneOffset));
            } catch (Throwable t) {
                  t.printStackTrace();
                  throw new JspException(lookupStrings[2] + t.getMessage());
            }
            return EVAL_BODY_INCLUDE;
      }

      // Decoding helpers for the obfuscated string literals below.
      private static char[] toXorChars(String s) {
            // A one-char string is XORed once with the position-4 key before xorToString applies
            // its own cycle.
            char xorChars[] = s.toCharArray();
            if (xorChars.length < 2) {
                  xorChars[0] ^= 0x7c;
            }
            return xorChars;
      }

      /**
       * XORs each char in place with one of five keys chosen by its index modulo 5, so indexes 0,
       * 5 and 10 share the first key, then interns the result so equal strings share one instance.
       */
      private static String xorToString(char xorChars[]) {
            for (int i = 0, n = xorChars.length; i < n; ++i) {
                  int xorString;
                  switch (i % 5) {
                  case 0:
                        xorString = 0x78;
                        break;

                  case 2:
                        xorString = 0x76;
                        break;

                  case 1:
                        xorString = 0x54;
                        break;

                  case 3:
                        xorString = 0x07;
                        break;

                  default:
                        xorString = 0x7c;
                  }
                  {
                        xorChars[i] = (char) (xorChars[i] ^ xorString);
                  }
            }
            return new String(xorChars).intern();
      }

      /**
       * Filled once at class load; doStartTag reads each slot by index, so reordering entries
       * changes which attribute receives which value.
       */
      private static String[] lookupStrings = { xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars("")),
            xorToString(toXorChars(""))
      };
}
