/*
 * Builds navigation URLs for a message board page. setPageContext makes a shared encoder and
 * builds one URL on the folder handler path that carries a timestamp. It then switches to the
 * message board servlet path and builds a second URL. setSourceBean reuses the encoder, still on
 * that second path. It stores the board name in the user's language and builds six URLs that
 * differ only in their strings[2] value.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.PropertyDecorated;

import javax.servlet.jsp.PageContext;

public class MessageBoardBean extends DynamicBean implements PropertyDecorated {

  protected SessionUrlEncoder reqparams;
  private MessageBoardDatum mbd;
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
    decodeString(toScrambledChars(""))
  };

  public void setPageContext(PageContext pc) throws Exception {
    super.setPageContext(pc);
    reqparams = new SessionUrlEncoder(pageContext);
    reqparams.addParams(MessageBoardServlet.paramNames);
    reqparams.setPath(FolderHandler.servletName);
    // strings[15] is set once here and is never changed, so it rides along on every URL this bean
    // builds, including those in setSourceBean.
    reqparams.setParam(strings[2], strings[19]);
    reqparams.setParam(strings[15], strings[16]);
    // strings[14] holds the current time in milliseconds for the two URLs built in this method;
    // setSourceBean later overwrites the same parameter with the board id.
    reqparams.setParam(strings[14], Long.toString(System.currentTimeMillis()));
    put(strings[20], reqparams.buildUrl());
    // Only the path and strings[2] change for the second URL, so it still carries the timestamp
    // and strings[15] values.
    reqparams.setPath(MessageBoardServlet.servletName);
    reqparams.setParam(strings[2], strings[17]);
    put(strings[18], reqparams.buildUrl());
  }

  public Object getPropertyDecoratedObject() {
    return mbd;
  }

  public void setSourceBean(MessageBoardDatum mb) throws Exception {
    mbd = mb;
    // The display name is chosen by the language stored in the session, through
    // BaseServlet.getUserLanguage.
    put(strings[5], mbd.getDisplayName(BaseServlet.getUserLanguage(pageContext.getSession())));
    // This replaces the timestamp under the same parameter name, so all six URLs below carry the
    // board id instead.
    reqparams.setParam(strings[14], Long.toString(mbd.getId()));
    reqparams.setParam(strings[2], strings[11]);
    put(strings[1], reqparams.buildUrl());
    reqparams.setParam(strings[2], strings[0]);
    put(strings[10], reqparams.buildUrl());
    reqparams.setParam(strings[2], strings[13]);
    put(strings[9], reqparams.buildUrl());
    reqparams.setParam(strings[2], strings[7]);
    put(strings[12], reqparams.buildUrl());
    reqparams.setParam(strings[2], strings[4]);
    put(strings[8], reqparams.buildUrl());
    reqparams.setParam(strings[2], strings[3]);
    put(strings[6], reqparams.buildUrl());
  }

  /**
   * Only inputs shorter than two characters have their first character XORed, here with 30.
   */
  private static char[] toScrambledChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      int i;
      char c = chars[0];
      i = 30;
      chars[0] = (char)(c ^ i);
    }
    return chars;
  }

  /**
   * XORs each character in place with the key for its index mod 5 (index 2 uses 36), then interns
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
      decoded = (char)((c = buffer[j]) ^ ((pos%5)==0 ? 51 : ((pos%5)==1 ? 44 : ((pos%5)==2 ? 36 : ((pos%5)==3 ? 45 : 30)))));
      buffer[j] = decoded;
      }
    }
    return new String(source).intern();
  }
}
