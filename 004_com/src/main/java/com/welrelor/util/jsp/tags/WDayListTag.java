/*
 * Loops over the seven days of a week, publishing a 1-based day number and the day formatted with
 * pattern on each pass of the body. doStartTag moves a Calendar to Sunday, or Monday, and builds a
 * formatter from the session's Locale or English. doAfterBody writes out and clears the buffered
 * body, then steps one day and republishes both attributes until seven passes are done. doEndTag
 * restores the default pattern and clears the calendar, format and index; startMonday keeps its
 * last value.
 */
package com.welrelor.util.jsp.tags;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class WDayListTag extends BodyTagSupport {

  int index;
  Calendar cal;
  DateFormat df;

  String pattern;
  boolean startMonday;

  /**
   * Index 0 is the error message prefix and indexes 1 and 2 are the day-number and day-name page
   * attributes. Index 3 is the session key for the Locale, and index 4 is the default date
   * pattern.
   */
  private static String[] attributeNames = new String[] {xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars(""))};

  {
    pattern = attributeNames[4];
    startMonday = false;
  }

  private void reset() {
    cal = null;
    df = null;
    index = 0;
    pattern = attributeNames[4];
  }

  /**
   * Set method for the Tag attribute <code>pattern</code>
   */
  public void setPattern(String s) {
    this.pattern = s;
  }

  public void setWeekstart(String weekstart) {
      // startMonday is true only when the attribute equals the literal compared here; any other
      // value gives a Sunday start.
      this.startMonday = weekstart.equals("");
  }

  /**
   * Subclasses are encouraged to override this method to
   * reset member variables to their default state; however,
   * Subclasses must call <code>super.doEndTag()</code> to
   * support tag reuse.
   */
  public int doEndTag() throws JspException {
    reset();
    return super.doEndTag();
  }

  public int doStartTag() throws JspException {
    try {
      // initialize!
      index = 0;
      // output the day number!
      pageContext.setAttribute(attributeNames[1],new Integer(index+1));
      cal = Calendar.getInstance();
      // A Locale stored in the session under attributeNames[3] selects the language of the day
      // names; without one, English is used.
      Locale locale = (Locale)pageContext.getSession().getAttribute(attributeNames[3]);
      if (locale==null) locale = Locale.ENGLISH;
      df = new SimpleDateFormat(pattern,locale);
      // set the calendar to the first day of the week!
      cal.set(Calendar.DAY_OF_WEEK,this.startMonday?Calendar.MONDAY:Calendar.SUNDAY);
      String wday = df.format(cal.getTime());
      pageContext.setAttribute(attributeNames[2],wday);
      return BodyTag.EVAL_BODY_BUFFERED;
    } catch (Exception e) {
      e.printStackTrace();
      throw new JspTagException(attributeNames[0] + e.getMessage());
    }
  }

  public int doAfterBody() throws JspTagException {
    /*
     * process the body and continue!
     */
    BodyContent tempBody = getBodyContent();
    try {
      JspWriter writer = getPreviousOut();
      tempBody.writeOut(writer);
    } catch (Exception io) {
      throw new JspTagException(attributeNames[0] + io.getMessage());
    }
    tempBody.clearBody();
    // increment day!
    if (index>=6) return Tag.SKIP_BODY;
    pageContext.setAttribute(attributeNames[1],new Integer(++index+1));
    // get the next day!
    cal.add(Calendar.DAY_OF_WEEK,1);
    String td = df.format(cal.getTime());
    pageContext.setAttribute(attributeNames[2],td);
    return BodyTag.EVAL_BODY_BUFFERED;
  }

  private static char[] toXorChars(String s) {
     char[] c = s.toCharArray();
     if( c.length < 2 ) {
        int key = 9;
        c[0] = (char)(c[0] ^ key);
     }
     return c;
  }
      
  private static String xorDecode(char[] enc) {
     int len = enc.length;
     for( int i=0; i<len; i++ ) {
        int key=9;
        switch( i % 5 ) {
           case 0: key = 100; break;
           case 1: key = 6; break;
           case 2: key = 51; break;
           case 3: key = 109; break;
        }
        enc[i] = (char)(enc[i] ^ key);
     }
     return new String(enc).intern();
  }
}
