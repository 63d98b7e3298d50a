/*
 * Splits a Date into calendar fields for use in the tag body. doStartTag sets the session's
 * Calendar, taken from CalendarServlet, to the time attribute. It then stores the hour, minute,
 * second, month, year and weekday as Integer page attributes. The body is then evaluated, so it
 * can read those attributes.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.CalendarServlet;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class TimeToolTag
  extends TagSupport
{
  private Date time;
  
  private static String[] encodedStrings = 
  {
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
  };
  
  public void setTime(Date time)
  {
    this.time = time;
  }
  
  public int doStartTag()
    throws JspException
  {
    try {
      Calendar cal = CalendarServlet.getCalendar(pageContext.getSession());
      // A null time attribute makes setTime throw, and the handler below turns that into a
      // JspTagException.
      cal.setTime(time);
      
      // HOUR_OF_DAY uses a 24-hour clock, so 3 pm is stored as 15, not 3.
      pageContext.setAttribute(encodedStrings[4], new Integer(cal.get(Calendar.HOUR_OF_DAY)));
      pageContext.setAttribute(encodedStrings[5], new Integer(cal.get(Calendar.MINUTE)));
      pageContext.setAttribute(encodedStrings[6], new Integer(cal.get(Calendar.SECOND)));
      // Calendar months count from zero, so March is stored as 2.
      pageContext.setAttribute(encodedStrings[2], new Integer(cal.get(Calendar.MONTH)));
      pageContext.setAttribute(encodedStrings[1], new Integer(cal.get(Calendar.YEAR)));
      // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
      pageContext.setAttribute(encodedStrings[3], new Integer(cal.get(Calendar.DAY_OF_WEEK)));
    }
    catch(Exception e) {
      e.printStackTrace();
      // The stack trace is printed, and the error is then reported to the page as a
      // JspTagException that carries the original message.
      throw new JspTagException(encodedStrings[0]+e.getMessage());
    }
    // The body is written straight to the page output without buffering.
    return EVAL_BODY_INCLUDE;
  }
  
  /*==========================================================================
   *  String decoding packages
   *==========================================================================*/

  /**
   *  Returns the chars of the input string; the char of a one-char
   *  string is XORed with a fixed value.
   */
  private static char[] decodeChars
  (
    String input
  )
  {
    char[] chars = input.toCharArray();
    if(chars.length < 2) chars[0] ^= 51;
    return chars;
  }

  /**
   *  XORs each char with a five-value repeating key and returns the
   *  interned result.
   */
  private static String decodeString
  (
    char[] base
  )
  {
    for(int i = 0, len = base.length; i < len; i++)
    {
      base[i] ^= new int[]{0x1D,0x64,0x17,0x1A,0x33}[ i % 5 ];
    }
    return new String(base).intern();
  }
}
