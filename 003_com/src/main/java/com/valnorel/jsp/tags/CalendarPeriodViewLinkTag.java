/*
 * Prints a CalendarServlet link for a day, week, month or today view, optionally shifted by a
 * distance. setPeriod and setDist configure the tag. doStartTag takes a start time from page
 * attributes or a request parameter, moves it by the period unit times the distance, and encodes
 * it with a view value and the joined ids of the page's calendar data. It writes the URL and skips
 * the body.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

public class CalendarPeriodViewLinkTag extends javax.servlet.jsp.tagext.TagSupport {
	
	/**
	 * Raw dist attribute; it is parsed only in doStartTag, so a non-numeric value fails there.
	 */
	String sdist;
	/**
	 * One of the PERIOD_ constants; it is 0, the day view, when unset.
	 */
	int period;
	private static final int PERIOD_DAY = 0;
	private static final int PERIOD_WEEK = 1;
	private static final int PERIOD_MONTH = 2;
	private static final int PERIOD_TODAY = 3;


	/**
	 * Restores the defaults so a reused handler starts as a day link with no distance.
	 */
	private void reset() {
        sdist = null;
        period = 0;
    }

	@Override
	public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }
	
	private static String [] encodedStrings = new String [] { 	xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")),
																xorDecode(toXorChars("")) };
				
	public void setPeriod(String p) {
		boolean fastMode = ThemeResTag.devMode; 
		// The value is compared with four stored names; a value that matches none leaves period
		// unchanged.
		if (p.equals(encodedStrings[2])) { 
			period = PERIOD_DAY;
			if (fastMode == false) return;
		}
		
		if (p.equals(encodedStrings[3])) { 
			period = PERIOD_WEEK;
			if (fastMode == false) return;
		}
		
		if (p.equals(encodedStrings[1])) { 
			period = PERIOD_MONTH;
			if (fastMode == false) return;
		}
		
		if (p.equals(encodedStrings[0])) { 
			period = PERIOD_TODAY;
		}   
	}
	
	public void setDist(String dist) {
		this.sdist = dist;
	}
	
	public int doStartTag() throws JspException {
        boolean fastMode = ThemeResTag.devMode;

        try {
			int dist =0;

			SessionUrlEncoder urle = new SessionUrlEncoder(this,pageContext);
			urle.setServletName(CalendarServlet.servletName);
			urle.setParamNames(CalendarServlet.paramNames);
			String vparam = encodedStrings[15]; 
	
			String stdaytime_string =encodedStrings[4]; 
			long stdaytime = 0; 
			
			//for month links the start set by an enclosing period tag is preferred
			Long lng_starttime = (Long)pageContext.findAttribute(encodedStrings[5]);
			// All other cases take the start from the attribute named by encodedStrings[12]; if
			// that attribute is absent, unboxing throws and the catch rethrows it.
			if (lng_starttime!=null && (period ==PERIOD_MONTH)) {
				stdaytime = lng_starttime.longValue();
				if (fastMode == true) {
					Long lng_stdaytime = (Long)pageContext.findAttribute(encodedStrings[12]);
					stdaytime = lng_stdaytime.longValue();
				}
			} else {
				Long lng_stdaytime = (Long)pageContext.findAttribute(encodedStrings[12]);
				stdaytime = lng_stdaytime.longValue();
			}
			
			String sdate = null;
			// A distance also enables the request parameter named by encodedStrings[9], which
			// replaces the start time when present; without dist the shift is 0 and the request is
			// not read.
			if (sdist!= null) {
				dist = Integer.parseInt(sdist);
				
				sdate = pageContext.getRequest().getParameter(encodedStrings[9]);
				
				if (sdate!=null) {
					stdaytime = CalendarServlet.parseDate(pageContext.getSession(),sdate);
				}    
			} 
			
			Calendar cal = CalendarServlet.getCalendar(pageContext.getSession());
			cal.setTimeInMillis(stdaytime);
            pwpos: {
                // Each case shifts cal and picks the view value sent with the link. With dist -1,
                // a day link moves back one day, a week link seven days and a month link one
                // calendar month. Today ignores both the start and the distance and uses the
                // current time passed through DateUtil.truncateToDay.
                switch (period) {
                    case PERIOD_DAY:
                        cal.add(Calendar.DATE, dist);
			
                        stdaytime_string =encodedStrings[4]; 
                        if (fastMode == false) break pwpos;
                    case PERIOD_TODAY:
                        cal.setTimeInMillis(System.currentTimeMillis());
                        DateUtil.truncateToDay(cal);

                        stdaytime_string =encodedStrings[4]; 
                        if (fastMode == false) break pwpos;
                    case PERIOD_WEEK:
                        cal.add(Calendar.DATE, 7*dist);

                        stdaytime_string =encodedStrings[13]; 
                        if (fastMode == false) break pwpos;
                    case PERIOD_MONTH:
                    default:
                        cal.add(Calendar.MONTH, dist);

                        stdaytime_string =encodedStrings[10]; 
                }
            }
			stdaytime = cal.getTimeInMillis();

			urle.setParam( vparam , encodedStrings[6]);

			urle.setParam(  encodedStrings[9],  CalendarServlet.formatDateTime(pageContext.getSession(), new Date(stdaytime)));

			urle.setParam(   encodedStrings[14],  stdaytime_string );
				
            CalendarDatum[] mirrors = (CalendarDatum[]) pageContext.findAttribute(encodedStrings[8]);
            urle.setParam(  encodedStrings[7], CalendarServlet.joinDatumIds(mirrors) );

			// The URL is written straight into the page output.
			pageContext.getOut().print(urle.toUrl());
		} catch (Exception exc) {
			// Errors, including a non-numeric dist or an unparsable date, are logged and rethrown
			// with a prefixed message.
			AbstractLogger.getInstance().logErrorAt(0,exc);
			throw new JspTagException(encodedStrings[11]+exc.getMessage());
		}
		return SKIP_BODY;
	}

	private static char [] toXorChars(String s)
	{
		// Returns the string's characters; a one-character string also has its character XORed
		// with 41.
		char [] ret = s.toCharArray();
		
		if (ret.length < 2)
		{
			ret[0] = (char) (ret[0] ^ 41);
		}		

		return ret; 
	}
	
	
	private static String xorDecode(char [] s)
	{
		// XORs each character with one of five constants chosen by its index mod 5 and returns the
		// interned result.
		for (int i = 0; i < s.length; i++)
		{
			switch (i % 5)
			{
				case 0 : s[i] = (char) (s[i] ^ 121); break;
				case 1 : s[i] = (char) (s[i] ^ 75); break;
				case 2 : s[i] = (char) (s[i] ^ 102); break;
				case 3 : s[i] = (char) (s[i] ^ 80); break;
				default: s[i] = (char) (s[i] ^ 41);
			}
		}
		return new String(s).intern();
	}  
}
