/*
 * Prepares one message topic for display. setPageContext creates a shared encoder on the message
 * board servlet path. setSourceBean stores the author, subject, last poster and message count
 * minus one, and builds three URLs carrying the topic id and the board id. It needs a
 * MessageBoardDatum page attribute to exist.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.MessageTopicDatum;
import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.PropertyDecorated;
import com.welrelor.util.StringUtils;

import javax.servlet.jsp.PageContext;

public class MessageTopicBean extends DynamicBean implements PropertyDecorated {

  protected SessionUrlEncoder reqparams;
  private MessageTopicDatum topic;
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
    decodeString(toScrambledChars(""))
  };

  public Object getPropertyDecoratedObject() {
    return topic;
  }

  public void setPageContext(PageContext pc) throws Exception {
    super.setPageContext(pc);
    reqparams = new SessionUrlEncoder(pageContext);
    reqparams.setPath(MessageBoardServlet.servletName);
    reqparams.addParams(MessageBoardServlet.paramNames);
  }

  public void setSourceBean(MessageTopicDatum mb) throws Exception {
    topic = mb;
    // The shown author is the extracted tag content, plus a space and everything from the last '['
    // on when the raw author contains one; a raw author ending in "[abc]" gets " [abc]" appended.
    String poster = StringUtils.nullToEmpty(mb.author);
    StringBuffer sb = new StringBuffer();
    String fullName = StringUtils.nullToEmpty(MessageBoardServlet.extractTagContent(poster));
    sb.append(fullName);
    if (poster.indexOf('[') != -1) {
      sb.append(' ').append(poster.substring(poster.lastIndexOf('[')));
    }
    put(strings[6], sb.toString());
    String subject = StringUtils.nullToEmpty(mb.subject);
    put(strings[4], subject);
    // True for any non-empty subject after null becomes empty; whitespace-only subjects count as
    // non-empty.
    put(strings[12], subject.length() > 0);
    put(strings[14], StringUtils.nullToEmpty(
      MessageBoardServlet.extractTagContent(StringUtils.nullToEmpty(mb.lastPostAuthor))
    ));
    // A topic with 5 messages stores 4, and one with a single message stores 0.
    put(strings[1], new Integer(topic.numMessages - 1));
    reqparams.setParam(strings[10], Long.toString(mb.getId()));
    // The board comes from a page attribute found across scopes; if it is absent, board.getId()
    // throws NullPointerException.
    MessageBoardDatum board = (MessageBoardDatum)pageContext.findAttribute(strings[11]);
    reqparams.setParam(strings[7], Long.toString(board.getId()));
    // The topic and board ids stay set, so the three URLs differ only in their strings[8] value.
    reqparams.setParam(strings[8], strings[0]);
    put(strings[9], reqparams.buildUrl());
    reqparams.setParam(strings[8], strings[2]);
    put(strings[13], reqparams.buildUrl());
    reqparams.setParam(strings[8], strings[3]);
    put(strings[5], reqparams.buildUrl());
  }

  /**
   * Only inputs shorter than two characters have their first character XORed, here with 118.
   */
  private static char[] toScrambledChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      int i;
      char c = chars[0];
      i = 118;
      chars[0] = (char)(c ^ i);
    }
    return chars;
  }

  /**
   * XORs each character in place with the key for its index mod 5 (index 1 uses 67), then interns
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
      decoded = (char)((c = buffer[j]) ^ ((pos%5)==0 ? 38 : ((pos%5)==1 ? 67 : ((pos%5)==2 ? 26 : ((pos%5)==3 ? 127 : 118)))));
      buffer[j] = decoded;
      }
    }
    return new String(source).intern();
  }
}
