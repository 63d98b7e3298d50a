package com.welrelor.util.jsp.tags;

import java.util.Calendar;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Iterates over a range of years, exposing each year as a page attribute.
 * Start and stop values below 20 in magnitude are taken relative to the
 * current year, larger values are used as literal years.
 */
public class YearListTag extends BodyTagSupport {

  int start, stop, current;

  /** The current year. */
  int now;

  /** The calendar the current year is read from. */
  Calendar cal;

  private static String[] labels = new String[] {
    xorDecode(stringToChars("")),
    xorDecode(stringToChars(""))
  };

  /** Resets to default values for next run */
  private void reset(){
    start = -2;
    stop = 6;
    current = 0;
    now = cal.get(Calendar.YEAR);
    cal = Calendar.getInstance();
  }

  public int doEndTag() throws JspException {
    reset();
    return super.doEndTag();
  }

  /** Sets the default range and reads the current year. */
  public YearListTag() {
    start = -2;
    stop = 6;
    cal = Calendar.getInstance();
    now = cal.get(Calendar.YEAR);
  }

  /** Converts a number representing a year to an actual year, provided its
    * magnitude is below 20.
    * @param i An positive or negative integer. 
    * @return An integer representing the amount to be set.
    */
  private int convert(int i){
    int val = Math.abs(i); // The differencial amount.
    if(val < 20){ 
      i += now;
    }
    return i;
  }

  /** 
  <tagattribute
    name="start"
    required="false"
  >
    <type>int</type>
  </tagattribute>
  */
  public void setStart(int i){
    start = convert(i);
  }

  /** 
  <tagattribute
    name="stop"
    required="false"
  >
    <type>int</type>
  </tagattribute>
  */
  public void setStop(int i){
    stop = convert(i);
  }

  public int doStartTag() throws JspException {
    try {
      current = start; 
      pageContext.setAttribute(labels[1], Integer.toString(current++));
      return EVAL_BODY_AGAIN;
    } catch (Throwable t){
      t.printStackTrace();
      throw new JspTagException(labels[0] + t.getMessage());
    }
  }

  /** Writes out the body and moves on to the next year until stop is passed. */
  public int doAfterBody() throws JspTagException {
    BodyContent bc = getBodyContent();
    try {
      bc.writeOut(getPreviousOut());
    } catch (Exception e){
      throw new JspTagException(labels[0] + e.getMessage());
    }
    bc.clearBody();

    if(current > stop){
      return SKIP_BODY;
    } else {
        pageContext.setAttribute(labels[1], Integer.toString(current++));
      return EVAL_BODY_AGAIN;
    }
  }

  private static char[] stringToChars(String s) {
    char[] rv = s.toCharArray();
    if (rv.length < 2) {
      rv[0] ^= 121;
    }
    return rv;
  }

  private static String xorDecode(char[] e) {
    for (int i = 0, m = e.length; i < m; i++) {
      e[i] ^= (char)(new int[]{0x4, 0xc, 0x51, 0x7, 0x79}[i % 5]);
    }
    return new String(e).intern();
  }

}
