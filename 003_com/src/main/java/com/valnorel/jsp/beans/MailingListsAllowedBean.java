/*
 * Fills the public lists field when the page context is set, by running a query on the runtime
 * service. The query's two text arguments come from the strings table, and its third is a page
 * attribute looked up across scopes.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.context2.RuntimeState;

import java.util.Collection;

import javax.servlet.jsp.PageContext;

public class MailingListsAllowedBean extends DynamicBean {

  public Collection lists;
  private static String[] strings = {
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars(""))
  };

  /**
   * Does not call super.setPageContext, so this bean only fills lists; a result that is not a
   * Collection fails the cast with ClassCastException.
   */
  public void setPageContext(PageContext pc) throws Exception {
    lists = (Collection)RuntimeState.getService().query(strings[0], strings[2], pc.findAttribute(strings[1]), new Integer(1), new Integer(1));
  }

  /**
   * Only inputs shorter than two characters have their first character XORed, here with 63.
   */
  private static char[] toScrambledChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      int i;
      char c = chars[0];
      i = 63;
      chars[0] = (char)(c ^ i);
    }
    return chars;
  }

  /**
   * XORs each character in place with the key for its index mod 5 (index 3 uses 66), then interns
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
      decoded = (char)((c = buffer[j]) ^ ((pos%5)==0 ? 99 : ((pos%5)==1 ? 28 : ((pos%5)==2 ? 41 : ((pos%5)==3 ? 66 : 63)))));
      buffer[j] = decoded;
      }
    }
    return new String(source).intern();
  }
}
