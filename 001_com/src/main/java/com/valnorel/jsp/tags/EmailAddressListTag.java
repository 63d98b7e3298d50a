/*
 * Loops its body once per address parsed from the field attribute. Each pass publishes the current
 * address under ATTRIBUTE and its zero-based position under the list counter, for nested tags such
 * as EmailAddressTag. doStartTag parses and publishes the first item, and each doAfterBody flushes
 * the buffered body and publishes the next. doEndTag resets the state so a reused instance starts
 * over.
 */
package com.valnorel.jsp.tags;

import com.welrelor.mail.AddressParser;
import com.welrelor.util.LeveledLogger;

import java.io.IOException;

import javax.mail.internet.InternetAddress;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Email address list tag.
 */

public class EmailAddressListTag extends BodyTagSupport {

  static final String ATTRIBUTE = "EmailAddressListTag_Address";
  private int index;
  private String field;
  private InternetAddress[] addresses;

  public int doAfterBody() throws JspTagException {
    BodyContent body = getBodyContent();

    try {
      body.writeOut(getPreviousOut());
    } catch (IOException ioe) {
      throw new JspTagException("ObjectListTag: " + ioe.getMessage());
    }

    // Without this the next pass would append to the text already written and write it out again.
    body.clearBody();
    return outItem();
  }

  /**
   * Returns 2 (SKIP_BODY 0 plus EVAL_BODY_AGAIN 2), which repeats the body; from doStartTag the
   * same 2 reads as EVAL_BODY_BUFFERED. An empty or null array returns 0 at once, so the body does
   * not run.
   */
  private int outItem() {
    if (addresses != null && index < addresses.length) {

      pageContext.setAttribute(ATTRIBUTE, addresses[index]);
      pageContext.setAttribute(
          EmailAddressListTei.ATTR_ITERATION_COUNTER, new Integer(
          index++));

      return SKIP_BODY + EVAL_BODY_AGAIN;
    }
    else {
      return SKIP_BODY;
    }
  }


  public int doStartTag() throws JspException {
    try {

      try {
        addresses = AddressParser.parse(field);
      }
      catch (Throwable e) {
        // unparsable field: expose the raw text as a single item
        pageContext.setAttribute(ATTRIBUTE, field);

        pageContext.setAttribute(
            EmailAddressListTei.ATTR_ITERATION_COUNTER,
            new Integer(index++));

        // With no array left, the outItem call after this first pass returns SKIP_BODY, so the raw
        // text is shown exactly once.
        addresses = null;

        return SKIP_BODY + EVAL_BODY_AGAIN;
      }

      return outItem();
    }
    catch (Exception e) {
      LeveledLogger.getInstance().log(0, e);

      throw new JspTagException("ObjectListTag: " + e.getMessage());
    }
  }

  public void setField(String address) {
    this.field = address;
  }

  public int doEndTag() throws JspException {
    reset();
    return super.doEndTag();
  }

  private void reset() {
    field = null;
    addresses = null;
    index = 0;
  }

}
