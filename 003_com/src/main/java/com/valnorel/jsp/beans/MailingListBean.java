/*
 * Builds the URLs a page needs for one mailing list and stores each one as a bean value with put.
 * setPageContext must run first: it creates the shared reqparams encoder, points it at the mailing
 * list servlet and stores two URLs that do not depend on any list. setSourceBean then reuses that
 * encoder. It adds the list name and rewrites the strings[7] parameter before each buildUrl, so
 * those URLs differ only in that one value. Near the end it moves the encoder to a list-specific
 * path, and nothing resets the path afterwards.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.MailingListDatum;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web.MailingListServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.oldutil.TNode;

import javax.servlet.jsp.PageContext;

public class MailingListBean extends DynamicBean {

  /**
   * Shared by both setters; parameters persist on it between calls, so a setParam with an existing
   * name replaces the old value instead of starting a new URL.
   */
  protected SessionUrlEncoder reqparams;
  /**
   * Filled once at class load; each entry goes through toScrambledChars then decodeString and is
   * interned, and code below reads it only by index.
   */
  private static String[] strings = {
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars(""))
  };

  public void setPageContext(PageContext pc) throws Exception {
    super.setPageContext(pc);
    // Built from the inherited pageContext field, not from the pc argument.
    reqparams = new SessionUrlEncoder(pageContext);
    reqparams.addParams(MailingListServlet.messages);
    reqparams.setPath(MailingListServlet.servletName);
    // The same parameter name, strings[7], is reused for every URL in this class, so each buildUrl
    // reflects only the most recent value set for it.
    reqparams.setParam(strings[7], strings[27]);
    put(strings[29], reqparams.buildUrl());
    reqparams.setParam(strings[7], strings[28]);
    put(strings[26], reqparams.buildUrl());
  }

  public void setSourceBean(MailingListDatum mld) throws Exception {
    int counter = DynamicBean.counter;
    // Set once here and kept on the encoder for every URL built below, including the one after the
    // path change.
    reqparams.setParam(strings[19], mld.getName());
    reqparams.setParam(strings[7], strings[14]);
    put(strings[21], reqparams.buildUrl());
    reqparams.setParam(strings[7], strings[16]);
    put(strings[22], reqparams.buildUrl());
    reqparams.setParam(strings[7], strings[23]);
    put(strings[8], reqparams.buildUrl());
    reqparams.setParam(strings[7], strings[25]);
    put(strings[11], reqparams.buildUrl());
    reqparams.setParam(strings[7], strings[20]);
    put(strings[6], reqparams.buildUrl());
    reqparams.setParam(strings[7], strings[15]);
    put(strings[17], reqparams.buildUrl());
    reqparams.setParam(strings[7], strings[12]);
    put(strings[0], reqparams.buildUrl());
    reqparams.setParam(strings[7], strings[18]);
    put(strings[10], reqparams.buildUrl());
    reqparams.setParam(strings[7], strings[13]);
    put(strings[5], reqparams.buildUrl());
    // The path becomes the base path plus the encoded list name and a suffix; the parameters set
    // earlier, including the name, stay on the encoder.
    reqparams.setPath(ActionServlet.basePath + '/' + ActionServlet.encodeUrlPart(mld.getName() + strings[4]));
    reqparams.setParam(strings[24], strings[2]);
    reqparams.setParam(strings[7], strings[1]);
    // This URL alone is produced with encodeUrl rather than buildUrl.
    put(strings[3], reqparams.encodeUrl());
    // The flag is true for a name that is empty after trimming; for example "   " trims to length
    // 0 and gives true.
    put(strings[9], mld.getName().trim().length() == 0);
    if (TNode.enabled) {
      counter++;
      DynamicBean.counter = counter;
    }
  }

  /**
   * Returns the characters of s; only an input shorter than two characters gets its first
   * character XORed with 32, and longer inputs pass through unchanged.
   */
  private static char[] toScrambledChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      int i;
      char c = chars[0];
      i = 32;
      chars[0] = (char)(c ^ i);
    }
    return chars;
  }

  /**
   * Overwrites the given array in place, XORing each character with one of five keys picked by
   * index mod 5, so the keys repeat every five characters (index 7 gives 7 % 5 = 2 and key 89),
   * then returns the interned string.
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
      decoded = (char)((c = buffer[j]) ^ ((pos%5)==0 ? 20 : ((pos%5)==1 ? 17 : ((pos%5)==2 ? 89 : ((pos%5)==3 ? 57 : 32)))));
      buffer[j] = decoded;
      }
    }
    return new String(source).intern();
  }
}
