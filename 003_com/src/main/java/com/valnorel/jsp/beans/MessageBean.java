/*
 * Prepares one message for display. setPageContext creates a shared encoder on the message board
 * servlet path. setSourceBean keeps the MessageDatum, stores poster, forwarding, subject, body and
 * page-attribute values, and builds three URLs carrying the message and topic ids.
 * getHtmlBodyInDiv reads the stored HTML back and rewrites it, so it depends on setSourceBean
 * having run. getPropertyDecoratedObject returns whatever datum setSourceBean last received.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.MessageDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.PropertyDecorated;
import com.welrelor.util.StringUtils;

import javax.servlet.jsp.PageContext;

public class MessageBean extends DynamicBean implements PropertyDecorated {

  /**
   * The encoder is set up once per page context, and the id parameters set in setSourceBean stay
   * on it for the three URLs built there.
   */
  protected SessionUrlEncoder reqparams;
  private MessageDatum msg;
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
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars("")),
    decodeString(toScrambledChars(""))
  };

  public Object getPropertyDecoratedObject() {
    return msg;
  }

  public void setPageContext(PageContext pc) throws Exception {
    super.setPageContext(pc);
    reqparams = new SessionUrlEncoder(pageContext);
    reqparams.setPath(MessageBoardServlet.servletName);
    reqparams.addParams(MessageBoardServlet.paramNames);
  }

  public void setSourceBean(MessageDatum mb) throws Exception {
    int counter = DynamicBean.counter;
    msg = mb;
    // A missing attribute becomes FALSE, so the stored value is never null; an attribute that is
    // not a Boolean fails with ClassCastException.
    Boolean showImages = (Boolean)pageContext.findAttribute(strings[27]);
    if (showImages == null) {
      showImages = Boolean.FALSE;
    }
    put(strings[23], showImages);
    put(strings[26], StringUtils.nullToEmpty(msg.getPosterFullName()));
    put(strings[0], StringUtils.nullToEmpty(msg.getPosterUsername()));
    String fwdAddr = msg.getForwardedFromAddress();
    // The flag is derived before nullToEmpty, so a non-null but empty address still yields true.
    put(strings[12], fwdAddr != null);
    put(strings[15], StringUtils.nullToEmpty(fwdAddr));
    put(strings[14], StringUtils.nullToEmpty(msg.subject));
    String html = msg.htmlBody;
    BaseServlet.getPreference(pageContext.getSession(), strings[11], strings[4]);
    // Removes only the first occurrence of the strings[16] marker, from the marker through the
    // next '>'. For example, with the marker at index 2 and '>' at index 6, the result is
    // html[0..2) joined to html from index 7 on. Without a closing '>' the html is kept unchanged.
    if (html != null) {
      int begidc = html.indexOf(strings[16]);
      if (begidc != -1) {
        int endidc = html.indexOf('>', begidc);
        if (endidc != -1) {
          html = html.substring(0, begidc) + html.substring(endidc + 1);
        }
      }
    }
    // This flag comes from the datum itself, not from whether html turned out null.
    put(strings[17], msg.hasHtml());
    put(strings[18], StringUtils.nullToEmpty(html));
    put(strings[13], StringUtils.nullToEmpty(msg.body));
    put(strings[10], pageContext.findAttribute(strings[24]));
    put(strings[7], pageContext.findAttribute(strings[2]));
    boolean hasa = msg.hasAttachments();
    Attachment[] atts = msg.getAttachments();
    // A single attachment whose name equals strings[6] does not count as having attachments;
    // because of the short-circuit, atts is only inspected when hasAttachments is true.
    if (hasa && atts.length == 1 && atts[0].name.equals(strings[6])) {
      hasa = false;
    }
    put(strings[19], hasa);
    // Both ids are set once and shared by the three URLs below, which differ only in their
    // strings[1] value.
    reqparams.setParam(strings[8], Long.toString(msg.getId()));
    reqparams.setParam(strings[3], Long.toString(msg.idTopic));
    reqparams.setParam(strings[1], strings[25]);
    put(strings[9], reqparams.buildUrl());
    reqparams.setParam(strings[1], strings[22]);
    put(strings[20], reqparams.buildUrl());
    reqparams.setParam(strings[1], strings[21]);
    put(strings[5], reqparams.buildUrl());
    if (counter != 0) {
      TNode.enabled = !TNode.enabled;
    }
  }

  /**
   * Takes the HTML stored under strings[18] by setSourceBean and applies two regex replacements,
   * the strings[29] pattern first and then the strings[28] pattern on that result.
   */
  public String getHtmlBodyInDiv() {
    return StringUtils.replaceRegex(StringUtils.replaceRegex((String)get(strings[18]), strings[29], strings[30], true), strings[28], strings[31], true);
  }

  /**
   * Only inputs shorter than two characters have their first character XORed, here with 127.
   */
  private static char[] toScrambledChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      int i;
      char c = chars[0];
      i = 127;
      chars[0] = (char)(c ^ i);
    }
    return chars;
  }

  /**
   * XORs each character in place with the key for its index mod 5 (index 0 uses 87), then interns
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
      decoded = (char)((c = buffer[j]) ^ ((pos%5)==0 ? 87 : ((pos%5)==1 ? 112 : ((pos%5)==2 ? 102 : ((pos%5)==3 ? 60 : 127)))));
      buffer[j] = decoded;
      }
    }
    return new String(source).intern();
  }
}
