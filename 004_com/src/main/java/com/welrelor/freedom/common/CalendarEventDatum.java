/*
 * Holds one calendar entry, either an event, a full-day event or a task as chosen by etype, with
 * its dates, recurrence settings, attendees, attachments and completion state. compareTo sorts two
 * tasks by due date and sorts every other pair by start date. The recurrence exceptions and the
 * attendee map are created empty on first access, so their getters never return null. The static
 * helpers rank availability values, and getI18nLabel translates a predefined label through
 * Messages.
 */
package com.welrelor.freedom.common;

import com.welrelor.freedom.files.Messages;
import com.welrelor.versit.VAttendee;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CalendarEventDatum extends Datum implements AttachmentHolder
{
	public String title;
	public String description;
	public String location;
	/**
	 * Holds one of the ETYPE_ constants; only ETYPE_TASK changes how compareTo orders entries.
	 */
	public int etype;
	/**
	 * When false, compareTo treats a task as having no due date and ignores end_date.
	 */
	public boolean has_due_date;
	public int percentCompleted;
	public long completionDate;
	public int label;
	public long idOwner;
	public long lastModified;
	public String categories;

	public static final String predefinedEventLabels[] = {decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")), decipherString(toXorChars("")) };

	/**
	 * label is used directly as an index, so a value outside 0 to 10 throws
	 * ArrayIndexOutOfBoundsException instead of falling back.
	 */
	public static final String getI18nLabel(final String lang, final int label)
	{
		return(Messages.getMessageSection(lang, encodedStrings[0], predefinedEventLabels[label]));
	}

	public String method;

	public int sequence = 0;
	public String uid;
	public int priority = 3;
	public long start_date;
	public long end_date;
	public String iCalComment;
	public boolean isDeleted;


	public CalendarEventDatum(String title)
	{
		super(title);
		this.title = title;
	}

	/**
	 * Keeps title in step with the Datum name, because getDisplayName and toString read title.
	 */
	public void setName(String s)
	{
		super.setName(s);
		this.title = s;
	}

	public String getDisplayName()
	{
		return title;
	}



	public boolean isVisible()
	{
		return false;
	}

	public void setAttachments(Attachment[] attachments)
	{
		this.attachments = attachments;
	}

	public Attachment[] getAttachments()
	{
		return attachments;
	}

	private Attachment[] attachments;

	public static final int AVAILABILITY_BUSY = 0;
    public static final int AVAILABILITY_TENTATIVE = 1;
	public static final int AVAILABILITY_OUT_OF_OFFICE = 2;
    public static final int AVAILABILITY_FREE = 3;

	public static final int RECURRENCY_TYPE_NONE = 0;
	public static final int RECURRENCY_TYPE_EVERY_N_DAYS = 1;
	public static final int RECURRENCY_TYPE_EVERY_N_WEEKS = 2;
	public static final int RECURRENCY_TYPE_EVERY_N_MONTHS = 3;
	public static final int RECURRENCY_TYPE_EVERY_N_YEARS = 4;
	public static final int RECURRENCY_TYPE_EVERY_X_Y_DAY_OF_WEEK_EVERY_N_MONTHS = 5;
	public static final int RECURRENCY_TYPE_EVERY_X_Y_DAY_OF_WEEK_OF_Z_MONTH = 6;
	public static final int RECURRENCY_TYPE_EVERY_X_DAY_OF_EVERY_N_MONTHS = 7;
	public static final int RECURRENCY_TYPE_EVERY_X_WEEKDAY_OF_EVERY_N_MONTHS = 8;
	public static final int RECURRENCY_TYPE_EVERY_X_WEEKENDDAY_OF_EVERY_N_MONTHS = 9;

	/**
	 * Defaults to 0, which equals RECURRENCY_TYPE_NONE, so a new entry does not repeat until this
	 * is set.
	 */
	private int recurrencyType;
	private long recurrencyEndDate;
	private int recurrencyInterval = 1;
	private boolean[] recurrencyDaysOfWeek;
	private long reminderDelta;
	private int recurrencyNumOccurrences;

	public static final String RECURRENCY_EXCEPTION_DAY_DATE_FORMAT = decipherString(toXorChars(""));

	private int recurrencyWeekSelect;
	private int recurrencyMonthSelect;

	public int getRecurrencyType()
	{
		return recurrencyType;
	}

	public void setRecurrencyType(int recurrencyType)
	{
		this.recurrencyType = recurrencyType;
	}

	public long getRecurrencyEndDate()
	{
		return recurrencyEndDate;
	}

	public void setRecurrencyEndDate(long recurrencyEndDate)
	{
		this.recurrencyEndDate = recurrencyEndDate;
	}

	public int getRecurrencyInterval()
	{
		return recurrencyInterval;
	}

	public void setRecurrencyInterval(int recurrencyInterval)
	{
		this.recurrencyInterval = recurrencyInterval;
	}

	public boolean[] getRecurrencyDaysOfWeek()
	{
		return recurrencyDaysOfWeek;
	}

	public void setRecurrencyDaysOfWeek(boolean[] recurrencyDaysOfWeek)
	{
		this.recurrencyDaysOfWeek = recurrencyDaysOfWeek;
	}

	/**
	 * Gives the id, then the start and end dates as java.util.Date text, then the title.
	 */
	public String toString()
	{
		return(""+getId()+encodedStrings[1]+new Date(start_date)+""+new Date(end_date) + " " + title);
	}

	public long getReminderDelta()
	{
		return reminderDelta;
	}

	public void setReminderDelta(long reminderInterval)
	{
		this.reminderDelta = reminderInterval;
	}

	public int getRecurrencyNumOccurrences()
	{
		return recurrencyNumOccurrences;
	}

	public void setRecurrencyNumOccurrences(int recurrencyNumOccurrences)
	{
		this.recurrencyNumOccurrences = recurrencyNumOccurrences;
	}

	public int getRecurrencyWeekSelect()
	{
		return recurrencyWeekSelect;
	}

	public void setRecurrencyWeekSelect(int recurrencyWeekSelect)
	{
		this.recurrencyWeekSelect = recurrencyWeekSelect;
	}

	public int getRecurrencyMonthSelect()
	{
		return recurrencyMonthSelect;
	}

	public void setRecurrencyMonthSelect(int recurrencyMonthSelect)
	{
		this.recurrencyMonthSelect = recurrencyMonthSelect;
	}

	/**
	 * A positive date forces percentCompleted to 100. A zero or negative date leaves
	 * percentCompleted as it was and does not reset it.
	 */
	public void setCompletedDate(long date)
	{
		this.completionDate = date;
		if(this.completionDate>0)
			this.percentCompleted = 100;
	}

	public long getCompletedDate()
	{
		return completionDate;
	}

	/**
	 * Two tasks compare by due date, and a task without one sorts as Long.MAX_VALUE. For example,
	 * a task due at 500 sorts before one with has_due_date false, and two tasks without a due date
	 * compare equal.
	 */
	public int compareTo(final Object o)
	{
		if(o instanceof CalendarEventDatum)
		{
			final CalendarEventDatum calendarEvent = (CalendarEventDatum)o;

			if(etype==ETYPE_TASK && calendarEvent.etype==ETYPE_TASK)
			{
				// Both are tasks: order by due date, tasks without one last

				final long myDate = has_due_date?end_date:Long.MAX_VALUE;
				final long otherDate = calendarEvent.has_due_date?calendarEvent.end_date:Long.MAX_VALUE;

				if(myDate<otherDate)
					return(-1);
				else if(myDate==otherDate)
					return(0);
				else
					return(+1);
			}
			else
			{
				// This branch covers two events as well as a task paired with an event, so a mixed
				// pair is ordered by start_date even though a task's due date is kept in end_date.
				if(start_date<calendarEvent.start_date)
					return(-1);
				else if(start_date==calendarEvent.start_date)
					return(0);
				else
					return(+1);
			}

		}

		// Any object that is not a CalendarEventDatum is compared by Datum's own rule.
		return(super.compareTo(o));
	}

	public static final int ETYPE_EVENT = 0;
	public static final int ETYPE_EVENT_FULLDAY = 1;
	public static final int ETYPE_TASK = 2;

	private Collection recurrencyExceptions;

	public Collection getRecurrencyExceptions()
	{
		if(recurrencyExceptions==null)
			recurrencyExceptions = new ArrayList();

		return recurrencyExceptions;
	}

	/**
	 * Replaces the collection reference, so later changes made through the caller's collection
	 * show up here.
	 */
	public void setRecurrencyExceptions(Collection attachments)
	{
		this.recurrencyExceptions = attachments;
	}

	private Map attendees;

	public Map getAttendees()
	{
		if(attendees==null)
			attendees = new HashMap();

		return(attendees);
	}

	/**
	 * Returns the first attendee whose role equals 4, in HashMap iteration order, so when several
	 * match, which one is returned is not fixed.
	 */
	public VAttendee getOrganizer()
	{
		// Checking the field directly avoids creating an empty map just to search it.
		if(attendees!=null)
		{
			for(Iterator iterator = getAttendees().values().iterator(); iterator.hasNext();)
			{
				final VAttendee vAttendee = (VAttendee)iterator.next();

				if(vAttendee.getRole()==4)
					return(vAttendee);
			}
		}
		return(null);
	}

	/**
	 * Empties the existing map and fills it again keyed by attendee address, so for duplicate
	 * addresses the later attendee replaces the earlier one.
	 */
	public void setAttendees(Collection collection)
	{
		final Map attendees = getAttendees();

		attendees.clear();

		for(Iterator iterator = collection.iterator(); iterator.hasNext();)
		{
			final VAttendee vAttendee = (VAttendee)iterator.next();
			attendees.put(vAttendee.getAddress(), vAttendee);
		}
	}

	public boolean getNotifyLinkers()
	{
		return notifyLinkers;
	}

	public void setNotifyLinkers(boolean notifyLinkers)
	{
		this.notifyLinkers = notifyLinkers;
	}

	private boolean notifyLinkers;

	public boolean isPrivate()
	{
		return privateFlag;
	}

	public void setPrivate(boolean privateFlag)
	{
		this.privateFlag = privateFlag;
	}

	private boolean privateFlag;

	/**
	 * True only at exactly 100, which setCompletedDate sets whenever it is given a positive date.
	 */
	public boolean isCompleted()
	{
		return percentCompleted==100;
	}

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(final int availability) {
        this.availability = availability;
    }

	/**
	 * Defaults to 0, which is AVAILABILITY_BUSY.
	 */
	private int availability;

	/**
	 * Ranks availability as free 0, tentative 1, busy 2 and out of office 3. An unknown value
	 * ranks with out of office at 3.
	 */
	private static int getBusinessLevel(final int availability)
	{
		switch(availability)
		{
			case AVAILABILITY_FREE: return(0);
			case AVAILABILITY_BUSY: return(2);
			case AVAILABILITY_TENTATIVE: return(1);
			case AVAILABILITY_OUT_OF_OFFICE: return(3);
		}
		return(3);
	}

	/**
	 * For example, isMoreBusy(AVAILABILITY_BUSY, AVAILABILITY_TENTATIVE) compares 2 > 1 and
	 * returns true, and equal ranks return false.
	 */
	public static boolean isMoreBusy(final int availability1, final int availability2)
	{
		return(getBusinessLevel(availability1)>getBusinessLevel(availability2));
	}

	private static char[] toXorChars(String s)
	{
		char[] ca = s.toCharArray();

		if(ca.length<2)
		{
			ca[0] ^= '\u002B';
		}

		return(ca);
	}

	private static String decipherString(final char[] sc)
	{
		final int c = sc.length;

		for(int i=0; i<c; i++)
		{
			final char t = sc[i];
			final char xor;

			switch(i%5)
			{
				case 0: xor = '\u0052'; // 82;
					break;
				case 1: xor = '\u003E'; // 62;
					break;
				case 2: xor = '\u001A'; // 26;
					break;
				case 3: xor = '\u0068'; // 104;
					break;
				default: xor = '\u002B'; // 43;
					break;
			}
			sc[i] = (char)(t ^ xor);
		}

		return(new String(sc).intern());
	}

	/**
	 * Declared last, so it is filled after the other static initializers. It is read only inside
	 * methods, which run after class initialization.
	 */
	private static String encodedStrings[] = { decipherString(toXorChars("")), decipherString(toXorChars("")) };
}
