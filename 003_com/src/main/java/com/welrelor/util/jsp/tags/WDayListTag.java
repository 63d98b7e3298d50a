package com.welrelor.util.jsp.tags;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** Iterates over the seven days of a week, exposing the day number and the
  * day formatted with the pattern as page attributes.
  */
public class WDayListTag extends BodyTagSupport
{
  String pattern;
  int index;
  Calendar cal;
  DateFormat df;
  /** Whether the week starts on Monday instead of Sunday. */
  boolean startMonday;

  private static String[] labels;

  static {
    labels = new String[5];
    labels[0] = xorDecode(stringToChars(""));
    labels[1] = xorDecode(stringToChars(""));
    labels[2] = xorDecode(stringToChars(""));
    labels[3] = xorDecode(stringToChars(""));
    labels[4] = xorDecode(stringToChars(""));
  }

  /** Resets to default values for next run */
  private void reset(){
    cal = null;
    df = null;
    index = 0;
    pattern = labels[4];
  }

  public WDayListTag(){
    pattern = labels[4];
    startMonday = false;
  }

  /** 
  <tagattribute
    name="pattern"
  >
  </tagattribute>
  */
  public void setPattern(String s){
    pattern = s;
  }

  /** Sets the week start; a matching value makes the week start on Monday,
    * any other value on Sunday.
    * @param start The requested week start.
    */
  public void setWeekstart(String start){
    startMonday = start.equals("");
  }

  public int doEndTag() throws JspException {
    reset();
    return super.doEndTag();
  }

  public int doStartTag() throws JspException {
    try {
        index = 0;
        pageContext.setAttribute(labels[1], new Integer(index + 1));

        cal = Calendar.getInstance();
        Locale locale = (Locale)pageContext.getSession().getAttribute(labels[3]);
        if (locale == null) {
          locale = Locale.ENGLISH;
        }
        df = new SimpleDateFormat(pattern, locale);

        cal.set(Calendar.DAY_OF_WEEK, startMonday
          ? Calendar.MONDAY : Calendar.SUNDAY);
        String day = df.format(cal.getTime());
        pageContext.setAttribute(labels[2], day);

        return EVAL_BODY_AGAIN;
    } catch (Exception e){
        e.printStackTrace();
        throw new JspTagException(labels[0] + e.getMessage());
    }
  }

  /** Writes out the body and moves on to the next day until seven days are done. */
  public int doAfterBody() throws JspTagException {
      BodyContent bc = getBodyContent();
      try {
        bc.writeOut(getPreviousOut());
      } catch (Exception e){
        throw new JspTagException(labels[0] + e.getMessage());
      }
      bc.clearBody();
      if(index >= 6){
        return SKIP_BODY;
      } else {
        pageContext.setAttribute(labels[1], new Integer(++index + 1));

        cal.add(Calendar.DAY_OF_WEEK, 1);
        String day = df.format(cal.getTime());
        pageContext.setAttribute(labels[2], day);
        return EVAL_BODY_AGAIN;
      }
    }

    private static char[] stringToChars(String s) {
      char[] rv = s.toCharArray();
      if (rv.length < 2) {
        rv[0] ^= 24;
      }
      return rv;
    }

    private static String xorDecode(char[] e) {
      for (int i = 0, m = e.length; i < m; i++) {
        e[i] ^= (char)(new int[]{0x2e, 0x51, 0x43, 0x6f, 0x18}[i % 5]);
      }
      return new String(e).intern();
    }
}
