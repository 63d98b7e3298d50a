/*
 * Exposes one mail message to a page as map entries and link getters. setSourceBean needs
 * setPageContext first, because it builds a SessionUrlBuilder from pageContext. It must also run
 * before getLinkgetraw and getDirectLinks, which read the stored message and builder. It stores a
 * status icon, parameter strings carrying the message id, a forwarded-or-replied flag and a
 * read-receipt value. getPropertyDecoratedObject hands the raw message to the PropertyDecorator
 * code.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.mail.links.HeaderLinkParser;
import com.welrelor.freedom.web.DownloadServlet;
import com.welrelor.freedom.web.MailServlet2;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.ArrayUtils;
import com.welrelor.util.PropertyDecorator;

import java.util.Collection;

public class EmailBean
    extends DynamicBean
    implements PropertyDecorator {
  private MailDatum md;
  private SessionUrlBuilder reqparams;

  public EmailBean() {
  }

  public Object getPropertyDecoratedObject() {
    return md;
  }

  private static final String DISPLAY_ICON_UNREAD = decode(toChars(""));
  private static final String DISPLAY_ICON_FORWARDED = decode(toChars(""));
  private static final String DISPLAY_ICON_REPLIED_TO = decode(toChars(""));
  private static final String DISPLAY_ICON_READ = decode(toChars(""));
  public void setSourceBean(MailDatum m) throws Exception {
    md = m;
    String icon;
    // Reply wins over forward, which wins over read: a message with both lastReply and lastFwd set
    // shows the replied icon, and only a message with no timestamps that is not read gets the
    // unread icon.
    if (md.lastReply != 0L)
      icon = DISPLAY_ICON_REPLIED_TO;
    else if (md.lastFwd != 0L)
      icon = DISPLAY_ICON_FORWARDED;
    else if (md.read)
      icon = DISPLAY_ICON_READ;
    else
      icon = DISPLAY_ICON_UNREAD;

    put(strings[10], icon);

    reqparams = new SessionUrlBuilder(pageContext);
    reqparams.setServlet(MailServlet2.servletName);
    reqparams.setAction(MailServlet2.defaultParams);
    reqparams.addParam(strings[15], Long.toString(m.getId()));
    reqparams.addParam(strings[4], strings[12]);
    put(strings[14], reqparams.getParams());
    // The builder still holds the message id, so both saved parameter strings carry it.
    reqparams.addParam(strings[4], strings[6]);
    put(strings[7], reqparams.getParams());

    put(strings[8], m.lastFwd != 0L || m.lastReply != 0L);
    String rr;
    // A null receipt setting is treated like one equal to strings[9] ignoring case; any other
    // value maps to strings[13].
    if (m.readReceipt == null || m.readReceipt.equalsIgnoreCase(strings[9]))
      rr = strings[9];
    else
      rr = strings[13];
    put(strings[11], rr);
  }

  public String getLinkgetraw() {
    // A message without pop3id falls back to a fixed name, and a fixed suffix is appended; the
    // result goes through sanitizeQuery before it joins the servlet path.
    String file = md.pop3id == null ? strings[5] : md.pop3id;
    file = file + strings[3];
    // This changes the builder left by setSourceBean, which still has the message id and earlier
    // parameters added to it.
    reqparams.setServlet(DownloadServlet.servletName + '/' + DownloadServlet.sanitizeQuery(file));
    reqparams.addParam(strings[1], strings[0]);
    reqparams.addParam(strings[4], strings[2]);
    return reqparams.buildUrl();
  }

  public Collection getDirectLinks() throws Exception {
    // A message without headers yields a shared empty list, not null.
    if (md.headers != null) {
      return HeaderLinkParser.parseHeaders(md.headers);
    } else {
      return ArrayUtils.EMPTY_LIST;
    }
  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 112;
    }
    return chars;
  }

  // Restores an obfuscated string constant.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 32;
          break;
        case 1:
          mask = 45;
          break;
        case 2:
          mask = 37;
          break;
        case 3:
          mask = 99;
          break;
        default:
          mask = 112;
          break;
      }
      chars[i] ^= mask;
    }

    return (new String(chars)).intern();
  }

  private static String[] strings;
  static {
    String[] decoded = new String[16];
    decoded[0] = decode(toChars(""));
    decoded[1] = decode(toChars(""));
    decoded[2] = decode(toChars(""));
    decoded[3] = decode(toChars(""));
    decoded[4] = decode(toChars(""));
    decoded[5] = decode(toChars(""));
    decoded[6] = decode(toChars(""));
    decoded[7] = decode(toChars(""));
    decoded[8] = decode(toChars(""));
    decoded[9] = decode(toChars(""));
    decoded[10] = decode(toChars(""));
    decoded[11] = decode(toChars(""));
    decoded[12] = decode(toChars(""));
    decoded[13] = decode(toChars(""));
    decoded[14] = decode(toChars(""));
    decoded[15] = decode(toChars(""));
    strings = decoded;
  }
}
