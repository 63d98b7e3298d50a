/*
 * Repeats its body once for each row of EncodingList.getEncodings(), setting mailencodinglist_name
 * from column 0 and mailencodinglist_description from column 1. doStartTag loads the first row,
 * each doAfterBody flushes the buffered body and loads the next row, and doEndTag rewinds.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.support.EncodingList;
import com.welrelor.util.LeveledLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MailEncodingListTag
  extends BodyTagSupport
{
  /**
   * Index of the next row to load; doEndTag puts it back to 0 so that a reused handler starts at
   * row 0.
   */
  int index;
  
  public int doAfterBody()
    throws JspTagException
  {
    BodyContent body = getBodyContent();
    try
    {
      body.writeOut(getPreviousOut());
    }
    catch (Throwable ex)
    {
      LeveledLogger.getInstance().log(0, ex);
      throw new JspTagException("MailEncodingListTag: " + ex.getMessage());
    }
    body.clearBody();
    // With three rows, the body is evaluated three times: the third doAfterBody finds index 3 and
    // returns SKIP_BODY. Otherwise 2 (EVAL_BODY_AGAIN) is returned.
    if (out()) {
      return 0;
    }
    return 2;
  }
  
  private boolean out()
  {
    String[][] encodings = EncodingList.getEncodings();
    if (index >= encodings.length) {
      return true;
    }
    // The description is read before the post-increment on the next line, so both values come from
    // the same row.
    this.pageContext.setAttribute("mailencodinglist_description", encodings[index][1]);
    this.pageContext.setAttribute("mailencodinglist_name", encodings[(index++)][0]);
    return false;
  }
  
  public int doStartTag()
    throws JspException
  {
    try
    {
      out();
      return 2;
    }
    catch (Throwable ex)
    {
      LeveledLogger.getInstance().log(0, ex);
      throw new JspTagException("MailEncodingListTag: " + ex.getMessage());
    }
  }
  
  public int doEndTag()
    throws JspException
  {
    reset();
    return super.doEndTag();
  }
  
  private void reset()
  {
    this.index = 0;
  }
}
