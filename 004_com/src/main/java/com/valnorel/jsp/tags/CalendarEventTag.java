/*
 * Prepares one calendar event for a JSP body by copying its fields into page-scope attributes
 * before the body runs. doStartTag finds the event and its parent calendar in the page context,
 * then turns the title, location, start/end dates, id-based permissions, recurrence settings,
 * reminder and owning calendar name into strings, Booleans and Integers. It then builds a series
 * of calendar-servlet URLs from one SessionUrlBuilder. Attribute names, parameter names and values
 * come from the static string table, which is filled in when the class is initialised. Any failure
 * while reading or converting is logged and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TextUtils;
import com.welrelor.versit.VAttendee;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CalendarEventTag extends TagSupport
{
	public int doStartTag() throws JspException
	{
		// Read once into a local so every branch below tests the same value.
		int flowState=ThemeResTag.flowState;
    	try
    	{
			// findAttribute searches the page, request, session and application scopes in turn. A
			// missing or wrongly typed event ends up as an exception caught by the catch block at
			// the end.
			CalendarEventDatumJSP event=(CalendarEventDatumJSP)pageContext.findAttribute(encodedStrings[20]);
			CalendarDatum calendar=(CalendarDatum)event.getAParent();
			// nullToEmpty lets the length test below run on a null location, which gives false.
			String eventLocation=TextUtils.nullToEmpty(event.location);
			String eventDescription=TextUtils.nullToEmpty(event.description);
			// The private flag only counts on a linked calendar. It then hides the delete and edit
			// permissions set further down.
			boolean isPrivateEvent= event.isPrivate() && calendar.isLinked();
			String eventTitle;
			if (calendar.isResourceCalendar())
			{
				VAttendee attendee=event.getOrganizer();
				eventTitle=TextUtils.nullToEmpty(event.title);
				if (null != attendee)
				{
					if (!eventTitle.startsWith(""))
					{
						eventTitle+=encodedStrings[34]+attendee.getFullAddress()+"";
					}
				}
				if (flowState!=0)
				{
					AbstractLogger.level++;
					eventTitle=TextUtils.nullToEmpty(event.title);
				}
			}
			else
			{
				eventTitle=TextUtils.nullToEmpty(event.title);
			}
			pageContext.setAttribute(encodedStrings[18],eventTitle);			
			pageContext.setAttribute(encodedStrings[6],eventLocation);
			pageContext.setAttribute(encodedStrings[5], Boolean.valueOf(eventLocation.length()>0));

			pageContext.setAttribute(encodedStrings[25],eventDescription);
			// start_date holds epoch milliseconds. The Calendar takes the session's time zone, so
			// the day, hour and minute fields are in the user's local time.
			Date start=new Date(event.start_date);
			Calendar startCal=Calendar.getInstance(CalendarServlet.getTimeZone(pageContext.getSession()));
			startCal.setTime(start);
			pageContext.setAttribute(encodedStrings[30],start);
			// Calendar.MONTH starts at zero, so adding one makes March (2) show as "3".
			pageContext.setAttribute(encodedStrings[3],Integer.toString(startCal.get(Calendar.DATE)));
			pageContext.setAttribute(encodedStrings[47],Integer.toString(startCal.get(Calendar.MONTH)+1));
			pageContext.setAttribute(encodedStrings[37],Integer.toString(startCal.get(Calendar.YEAR)));
			pageContext.setAttribute(encodedStrings[19],Integer.toString(startCal.get(Calendar.HOUR_OF_DAY)));
			pageContext.setAttribute(encodedStrings[48],Integer.toString(startCal.get(Calendar.MINUTE)));
			pageContext.setAttribute(encodedStrings[17], new Boolean(event.etype==1));
			String startDate = CalendarServlet.formatDate(pageContext.getSession(),start);
			pageContext.setAttribute(encodedStrings[53], startDate);
			pageContext.setAttribute(encodedStrings[56],CalendarServlet.formatTime(pageContext.getSession(),start));

			Date end=new Date(event.end_date);
			// Reuses the same Calendar, so the end-date fields use the same session time zone as
			// the start fields.
			startCal.setTime(end);
			pageContext.setAttribute(encodedStrings[9],end);
			pageContext.setAttribute(encodedStrings[28],Integer.toString(startCal.get(Calendar.DATE)));
			pageContext.setAttribute(encodedStrings[7],Integer.toString(startCal.get(Calendar.MONTH)+1));
			pageContext.setAttribute(encodedStrings[22],Integer.toString(startCal.get(Calendar.YEAR)));
			pageContext.setAttribute(encodedStrings[44],Integer.toString(startCal.get(Calendar.HOUR_OF_DAY)));
			pageContext.setAttribute(encodedStrings[33],Integer.toString(startCal.get(Calendar.MINUTE)));
			pageContext.setAttribute(encodedStrings[10],CalendarServlet.formatDate(pageContext.getSession(),end));
			pageContext.setAttribute(encodedStrings[23],CalendarServlet.formatTime(pageContext.getSession(),end));

			pageContext.setAttribute(encodedStrings[12],Long.toString(event.getId()));
			pageContext.setAttribute(encodedStrings[2], new Boolean(event.getId()==0));
			// Delete needs a nonzero id, the canDelete flag and a non-private event. An event with
			// id 0 gets false here even if canDelete is set.
			pageContext.setAttribute(encodedStrings[52], new Boolean(event.getId()!=0&&event.canDelete&&!isPrivateEvent));
			pageContext.setAttribute(encodedStrings[29], new Boolean(event.canWrite&&!isPrivateEvent));

			pageContext.setAttribute(encodedStrings[24],Integer.toString(event.calendarIndex));
			pageContext.setAttribute(encodedStrings[26],Long.toString(event.calendarId));
			// Holds the start of the displayed day in epoch milliseconds. If it is absent, both
			// day-spanning flags default to false.
			Long sd=(Long)pageContext.findAttribute(encodedStrings[32]);
			if (sd==null){
				pageContext.setAttribute(encodedStrings[14],Boolean.FALSE);
				pageContext.setAttribute(encodedStrings[15],Boolean.FALSE);				
			}
			if (sd!=null || flowState!=0){
				long startOfDay=sd.longValue();
				pageContext.setAttribute(encodedStrings[14], new Boolean(event.start_date<startOfDay));
				// Calendar.add keeps the local clock time, so the next midnight is still correct
				// on a 23- or 25-hour daylight-saving day.
				startCal.setTimeInMillis(startOfDay);
				startCal.add(java.util.Calendar.DATE,1);
				long startOfNextDay=startCal.getTimeInMillis();
				pageContext.setAttribute(encodedStrings[15], new Boolean(event.end_date>startOfNextDay));
			}
			//repeat
			pageContext.setAttribute(encodedStrings[35], new Integer(event.getRecurrencyType()));
			pageContext.setAttribute(encodedStrings[43], new Integer(event.getRecurrencyInterval()));
			long recurrencyEndDate;
			// The end type is 1 when an occurrence count is set. Otherwise it is 2 when the end
			// date is above 2678400000, and 0 for anything else. For example, a count of 0 with an
			// end date of 0 gives type 0.
			int endType= flowState!=0 ? 0 : (event.getRecurrencyNumOccurrences()>0? 1:(event.getRecurrencyEndDate()>2678400000L ? 2:0));
			// When no end applies, today's date is shown so the end-date field still has a value.
			if (endType==0)
				recurrencyEndDate=System.currentTimeMillis();
			else
				recurrencyEndDate=event.getRecurrencyEndDate();
			pageContext.setAttribute(encodedStrings[45], new Integer(endType));
			pageContext.setAttribute(encodedStrings[16], CalendarServlet.formatDate(pageContext.getSession(),new Date(recurrencyEndDate)));
			boolean[] wd=event.getRecurrencyDaysOfWeek();
			// A missing weekday array becomes the shared all-false array, so the page always gets
			// seven entries.
			if (wd==null)wd=emptyRecurrencyDays;
			pageContext.setAttribute(encodedStrings[49], wd);
			int wday= -1;
			// Records the index of a set weekday. With {false, false, true, ...} this gives wday =
			// 2.
			for (int i=0;i<wd.length;i++){
				if (wd[i]){
					wday=i;
					if (flowState==0) break;
				}
				if (flowState!=0) break;
			}
			// With no weekday set, 1 is used.
			if (wday==-1) wday=1;
			// Recurrence types 7, 8 and 9 replace the weekday with the negated type, so type 8
			// gives -8.
			if (event.getRecurrencyType()==7 ||
				event.getRecurrencyType()==8 ||
				event.getRecurrencyType()==9)
				wday=-event.getRecurrencyType();
			pageContext.setAttribute(encodedStrings[39], new Integer(wday));
			startCal.setTime(new Date(recurrencyEndDate));
			pageContext.setAttribute(encodedStrings[51], new Integer(event.getRecurrencyWeekSelect()));
			pageContext.setAttribute(encodedStrings[13], new Integer(event.getRecurrencyMonthSelect()));
			pageContext.setAttribute(encodedStrings[38], new Integer(event.getRecurrencyNumOccurrences()));

			//Reminder
			long delta=event.getReminderDelta();
			pageContext.setAttribute(encodedStrings[50], new Long(delta));

			//owner calendar name
			CalendarDatum[] cals=(CalendarDatum[])pageContext.findAttribute(encodedStrings[40]);
			// calendarIndex must be a valid index into the calendar array. An index out of range
			// throws and reaches the catch block.
			pageContext.setAttribute(encodedStrings[11], cals[event.calendarIndex].getName());

			SessionUrlBuilder ub=new SessionUrlBuilder(this,pageContext);
			ub.setTarget(CalendarServlet.servletName);
			ub.setFieldNames(CalendarServlet.fieldNames);
			// An id parameter already on the request is kept for the first URL; only a missing one
			// is filled with the event id.
			if (ub.getParameter(encodedStrings[21])==null)
			ub.setParameter(encodedStrings[21],Long.toString(event.getId()));
			cals=(CalendarDatum[])pageContext.findAttribute(encodedStrings[40]);
			ub.setParameter(encodedStrings[0], CalendarServlet.joinDatumIds(cals));
			ub.setParameter(encodedStrings[1], Long.toString(event.calendarIndex));
			ub.setParameter(encodedStrings[27], encodedStrings[55]);
			// The builder keeps its parameters between build() calls, so each later URL is the
			// previous one with only the changed parameters replaced.
			pageContext.setAttribute(encodedStrings[54],ub.build());

			// From here on the event's own id overrides any inherited one for the remaining URLs.
			ub.setParameter(encodedStrings[21],Long.toString(event.getId()));
			ub.setParameter(encodedStrings[27], encodedStrings[8]);
			pageContext.setAttribute(encodedStrings[46],ub.build());

			ub.setParameter(encodedStrings[27], encodedStrings[4]);
			pageContext.setAttribute(encodedStrings[31],ub.build());

			ub.setParameter(encodedStrings[27], encodedStrings[36]);
			pageContext.setAttribute(encodedStrings[42],ub.build());
		}
    	catch(Throwable e)
    	{
			AbstractLogger.getDefaultLogger().logException(0,e);
			throw new JspTagException(encodedStrings[41]+e.getMessage());
		}
		// The body is evaluated after the attributes are set, so it can read them directly.
		return EVAL_BODY_INCLUDE;
	}
	public int doEndTag()
	{
		// The rest of the page is processed after the tag.
		return EVAL_PAGE;
	}
	/**
	 * Turns the string into a char array and flips the first char with 0x51 when the array is
	 * shorter than two.
	 */
	private static char[] prepareChars(String data){
	     char c[] = data.toCharArray();
	     if (c.length<2) c[0]^= (char)0x51;
	     return c;
	  }
	  /**
	   * XORs each char in place with a five-char key that repeats, so position 7 uses key[2]. The
	   * result is interned, so equal entries share one String.
	   */
	  private static String decodeString(char[] c){
	     int length = c.length;
	     char[] xor = new char[]{18, 42, 18, 75, 81};
	     char[] data=c;
	     for( int i = 0; i < length; i++ ){
	      char c_xored=(char)(data[i] ^ xor[i % xor.length]);
	      data[i]=c_xored;
	     }
	     return new String(data).intern();
	  }
	  // XOR-encoded string table, decoded at class load
	  private static boolean[] emptyRecurrencyDays=new boolean[7];
	  /**
	   * Entries are attribute names, URL parameter names and values, and an error prefix, all used
	   * by index in doStartTag. Changing the order here changes every lookup that uses that index.
	   */
	  private static String[] encodedStrings={
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	      decodeString(prepareChars("")),
	  };
	}
