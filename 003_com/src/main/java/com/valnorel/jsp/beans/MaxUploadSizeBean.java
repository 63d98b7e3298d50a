/*
 * Exposes upload limits to a page: a global limit read from configuration and the user's own
 * quota. Each limit is stored with a flag that tells whether it equals -1.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.context2.RuntimeState;

import javax.servlet.jsp.PageContext;

public class MaxUploadSizeBean extends DynamicBean {

  private static String[] strings = {
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars(""))
  };

  public void setPageContext(PageContext pc) throws Exception {
    super.setPageContext(pc);
    // The default is 50 when the key is not configured; a value other than -1 is scaled below by
    // 1024 * 1024, so 50 becomes 52428800.
    long global = RuntimeState.getService().getConfig().getLong(strings[0], 50L);
    // The flag is tested before scaling, and -1 is never scaled, so -1 still reads as -1 in the
    // value stored under strings[2].
    put(strings[4], global == -1);
    if (global != -1) {
      global = global * 1024L * 1024L;
    }
    // The user quota is stored exactly as returned, without the 1024 * 1024 scaling applied to the
    // global value.
    long local = getUser().getUploadQuota();
    put(strings[3], new Long(local));
    put(strings[2], new Long(global));
    put(strings[1], local == -1);
  }

  /**
   * Only inputs shorter than two characters have their first character XORed, here with 61.
   */
  private static char[] toScrambledChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      int i;
      char c = chars[0];
      i = 61;
      chars[0] = (char)(c ^ i);
    }
    return chars;
  }

  /**
   * XORs each character in place with the key for its index mod 5 (index 1 uses 102), then interns
   * the result.
   */
  private static String decodeString(char[] chars) {
    int i, count=chars.length;
    char[] buffer, source=chars;
    for (int index=0; index<(i=count); index=index+1) {
      char c, decoded;
      {
      int pos = index;
      buffer = source;
      int j = pos;
      decoded = (char)((c = buffer[j]) ^ ((pos%5)==0 ? 68 : ((pos%5)==1 ? 102 : ((pos%5)==2 ? 81 : ((pos%5)==3 ? 79 : 61)))));
      buffer[j] = decoded;
      }
    }
    return new String(source).intern();
  }
}
