package com.valnorel.control.authentication.impl;

import java.util.StringTokenizer;

class LdapSearchParameters {
  String ldapBranch;
  String domain;
  String suggestedCommunityForAutoCreation;

  LdapSearchParameters(String ldapBranch, String suggestedCommunityForAutoCreation, String domain) {
    this.ldapBranch=ldapBranch;
    this.suggestedCommunityForAutoCreation=suggestedCommunityForAutoCreation;
    if (domain==null) {
      // build the domain from the branch's name/value pairs
      StringBuffer sf = new StringBuffer();
      for (StringTokenizer st = new StringTokenizer(ldapBranch,strings[0]); st.hasMoreTokens();) {
        String a = st.nextToken();
        String b = st.nextToken();
        if (a.equalsIgnoreCase(strings[1])) {
          if (sf.length()>0) {
            sf.append('.');
          }
          sf.append(b);
        }
      }
      this.domain=sf.toString();
    } else {
      this.domain=domain;
    }
  }

  private static String[] strings = {decodeString(encodeChars("")),
  decodeString(encodeChars("")),
 };

  /**
   * Convert a String into a char array; a single character is xored with a key.
   * @param s The encoded string.
   * @return The char array.
   */
  private static char[] encodeChars(String s) {
    char[] c = s.toCharArray();
    if (c.length<2) {
      c[0]^=78;
    }
    return c;
  }

  /**
   * Convert an encoded char array into a String.
   * @param c The encoded char array.
   * @return The decoded string.
   */
  private static String decodeString(char[] c) {
    for (int i=0,imx=c.length; i<imx; i++) {
      switch (i%5) {
        case 0: c[i]^=90; break;
        case 1: c[i]^=101; break;
        case 2: c[i]^=61; break;
        case 3: c[i]^=16; break;
        case 4: c[i]^=78; break;
      }
    }
    return new String(c).intern();
  }


}
