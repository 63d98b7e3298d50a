/*
 * Turns the current item published by EmailAddressListTag into page variables for the tag body. A
 * parsed InternetAddress yields its escaped name and address, a has-name flag, and a
 * ContactServlet compose-contact URL. That URL is prefilled with first, middle and last names from
 * splitNames. Any other item is treated as the raw unparsed String and marked not well formed.
 * Errors of any kind are logged and rethrown as JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.ContactServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.TextUtil;

import java.util.StringTokenizer;

import javax.mail.internet.InternetAddress;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Email Address tag class
 */

public class EmailAddressTag extends TagSupport {

  /**
   * Splits on spaces and commas: the first token is the first name, a second token is the middle
   * name only if more follow, and the rest join into the last name. "John Paul Smith Jr" gives
   * John, Paul, "Smith Jr"; "Ann Lee" gives Ann, null, Lee; null gives three nulls.
   */
  private String[] splitNames(String name) {
    String[] r =new String[3];

    if (name != null) {
      int pos = 0;

      StringTokenizer stk = new StringTokenizer(name, " ,");

      while (stk.hasMoreTokens()) {
        String ntk = stk.nextToken();

        if (pos == 0) {
          r[pos++] = ntk;
        }
        else if (pos == 1) {
          if (stk.hasMoreTokens()) {
            r[pos++] = ntk;
          }
          else {
            r[2] = ntk;
          }
        }
        else if (pos == 2) {
          if (r[2] == null) {
            r[2] = ntk;

          }
          else {
            r[2] = r[2] + ' '+ntk;
          }

        }

      }

    }

    return r;
  }

  public int doStartTag() throws JspException {
    try {
      // findAttribute searches page, request, session and application scopes, in that order.
      Object addressObj = pageContext.findAttribute(
          EmailAddressListTag.ATTRIBUTE);
      InternetAddress address;

      if (addressObj instanceof InternetAddress) {
        address = (InternetAddress) addressObj;

        pageContext.setAttribute(EmailAddressTei.VI_NAME,
            TextUtil.escape(address.getPersonal()));
        pageContext.setAttribute(EmailAddressTei.VI_ADDRESS,
            TextUtil.escape(address.getAddress()));
        // Tested on the raw personal part, so an address without a name gives false.
        pageContext.setAttribute(EmailAddressTei.VI_HASNAME,
            new Boolean(address.getPersonal() != null));

        // link compose contact

        ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, pageContext);

        urlBuilder.setServletName(ContactServlet.servletName);
        urlBuilder.clearParameters();

        urlBuilder.setParameter("Action",
            "ComposeContact");

        String[] names = splitNames(address.getPersonal());

        if (names[0] != null) {
          urlBuilder.setParameter("first", names[0]);

        }

        if (names[1] != null) {
          urlBuilder.setParameter("middle", names[1]);
        }

        if (names[2] != null) {
          urlBuilder.setParameter("last", names[2]);
        }

        urlBuilder.setParameter("email",
            address.getAddress());

        pageContext.setAttribute(EmailAddressTei.VI_LINK_VIEW_CONTACT,
            urlBuilder.buildUrl());

        pageContext.setAttribute(EmailAddressTei.VI_IS_WELL_FORMED,
            new Boolean(true));

      }
      else {

        // An item of any other type fails this cast and ends in the catch block below.
        String objectAsS = (String) addressObj;
        pageContext.setAttribute(EmailAddressTei.VI_NAME,
            "");
        pageContext.setAttribute(EmailAddressTei.VI_ADDRESS,
            TextUtil.escape(objectAsS));
        pageContext.setAttribute(EmailAddressTei.VI_HASNAME,
          new Boolean(false));
        pageContext.setAttribute(EmailAddressTei.VI_IS_WELL_FORMED, new Boolean(false));
      }

      return EVAL_BODY_INCLUDE;
    }
    catch (Throwable e) {
      LeveledLogger.getInstance().log(0, e);

      throw new JspTagException("EmailAddressTag: " + e.getMessage());
    }
  }
}
