/*
 * Breaks a Date into calendar fields and exposes them as timetool_ page attributes for the tag
 * body, using a Calendar that CalendarServlet builds from the current session.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.CalendarServlet;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class TimeToolTag extends TagSupport
  {
  private Date time;

  public int doStartTag() throws JspException
    {
    try
      {
      Calendar c = CalendarServlet.buildCalendar(super.pageContext.getSession());
      // A null time makes setTime throw, and that ends in the JspTagException below.
      c.setTime(time);
      super.pageContext.setAttribute(TimeToolTei.VI_HOURS, new Integer(c.get(Calendar.HOUR_OF_DAY)));
      super.pageContext.setAttribute(TimeToolTei.VI_MINUTES, new Integer(c.get(Calendar.MINUTE)));
      super.pageContext.setAttribute(TimeToolTei.VI_SECONDS, new Integer(c.get(Calendar.SECOND)));
      // MONTH is zero-based and DAY_OF_WEEK counts Sunday as 1, as java.util.Calendar defines
      // them, so March is stored as 2.
      super.pageContext.setAttribute(TimeToolTei.VI_MONTH, new Integer(c.get(Calendar.MONTH)));
      super.pageContext.setAttribute(TimeToolTei.VI_YEAR, new Integer(c.get(Calendar.YEAR)));
      super.pageContext.setAttribute(TimeToolTei.VI_WEEKDAY, new Integer(c.get(Calendar.DAY_OF_WEEK)));
      return EVAL_BODY_INCLUDE;
      }
    catch (Exception ex)
      {
      ex.printStackTrace();
      throw new JspTagException("TimeToolTag: "+ex.getMessage());
      }
    }

  public void setTime(Date date)
    {
    time = date;
    }
  }
