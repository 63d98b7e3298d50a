package com.welrelor.freedom.common;

import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.versit.VAttendee;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CalendarEventDatum extends Datum implements AttachmentHolder {

	// /////////////////////////////////////////////////////////////////////
	// DatumProperties
	// /////////////////////////////////////////////////////////////////////
	public String title;

	private Attachment attachments[];

	public long start_date;

	public long end_date;

	public String description;

	public String location;

	public int etype;

	public boolean has_due_date;

	public int percentCompleted;

	public long completionDate;

	private int recurrencyType;

	private long recurrencyEndDate;

	private int recurrencyInterval = 1;

	private boolean recurrencyDaysOfWeek[];

	private long reminderDelta;

	private int recurrencyNumOccurrences;

	private int recurrencyWeekSelect;

	private int recurrencyMonthSelect;

	private Collection recurrencyExceptions;

	private Map attendees;

	private boolean notifyLinkers;

	private boolean privateFlag;

	private int availability;

	public int label;

	public final static String predefinedEventLabels[] = {
			decrypt(enc("")),
			decrypt(enc("")),
			decrypt(enc("")),
			decrypt(enc("")),
			decrypt(enc("")),
			decrypt(enc("")),
			decrypt(enc("")),
			decrypt(enc("")),
			decrypt(enc("")),
			decrypt(enc("")),
			decrypt(enc("")),
	};

	// Free Time available time in calendar
	public final static int AVAILABILITY_BUSY = 0;

	public final static int AVAILABILITY_TENTATIVE = 1;

	public final static int AVAILABILITY_OUT_OF_OFFICE = 2;

	public final static int AVAILABILITY_FREE = 3;

	public long idOwner;

	//
	// RecurrencyTypes
	//
	public final static int RECURRENCY_TYPE_NONE = 0;

	public final static int RECURRENCY_TYPE_EVERY_N_DAYS = 1;

	public final static int RECURRENCY_TYPE_EVERY_N_WEEKS = 2;

	public final static int RECURRENCY_TYPE_EVERY_N_MONTHS = 3;

	public final static int RECURRENCY_TYPE_EVERY_N_YEARS = 4;

	/**
	 * every n1th day [of week N2], every 2 months
	 */
	public final static int RECURRENCY_TYPE_EVERY_X_Y_DAY_OF_WEEK_EVERY_N_MONTHS = 5;

	/**
	 * every nth day [of week N2] [of Month], every January, e.g., every n-th
	 * day [of week N2] [of Month]
	 */
	public final static int RECURRENCY_TYPE_EVERY_X_Y_DAY_OF_WEEK_OF_Z_MONTH = 6;

	public final static int RECURRENCY_TYPE_EVERY_X_DAY_OF_EVERY_N_MONTHS = 7;

	public final static int RECURRENCY_TYPE_EVERY_X_WEEKDAY_OF_EVERY_N_MONTHS = 8;

	public final static int RECURRENCY_TYPE_EVERY_X_WEEKENDDAY_OF_EVERY_N_MONTHS = 9;

	public final static String RECURRENCY_EXCEPTION_DAY_DATE_FORMAT = decrypt(enc(""));

	public final static int ETYPE_EVENT = 0;

	public final static int ETYPE_EVENT_FULLDAY = 1;

	public final static int ETYPE_TASK = 2;

	public String method;

	public int priority = 3;

	public int sequence = 0;

	public long lastModified;

	public String categories;

	public String iCalComment;
	/**
	 * The uid of the event.
	 */
	public String uid;

	public static final String getI18nLabel(String locale, int id) {
		return MessageCatalog.getScopedString(locale,
				decodedStrings[0],
				predefinedEventLabels[id]);
	}

	public CalendarEventDatum(String title) {
		super(title);
		this.title = title;
	}

	public void setName(String name) {
		super.setName(name);
		title = name;
	}

	public String getDisplayName() {
		return title;
	}

	public boolean isVisible() {
		return false;
	}

	public void setAttachments(Attachment attachments[]) {
		this.attachments = attachments;
	}

	public Attachment[] getAttachments() {
		return attachments;
	}

	/**
	 * @return the recurrencyType
	 */
	public int getRecurrencyType() {
		return recurrencyType;
	}

	/**
	 * @param recurrencyType
	 *            the recurrencyType to set
	 */
	public void setRecurrencyType(int recurrencyType) {
		this.recurrencyType = recurrencyType;
	}

	/**
	 * @return the recurrencyEndDate
	 */
	public long getRecurrencyEndDate() {
		return recurrencyEndDate;
	}

	/**
	 * @param recurrencyEndDate
	 *            the recurrencyEndDate to set
	 */
	public void setRecurrencyEndDate(long recurrencyEndDate) {
		this.recurrencyEndDate = recurrencyEndDate;
	}

	/**
	 * @return the recurrencyInterval
	 */
	public int getRecurrencyInterval() {
		return recurrencyInterval;
	}

	/**
	 * @param recurrencyInterval
	 *            the recurrencyInterval to set
	 */
	public void setRecurrencyInterval(int recurrencyInterval) {
		this.recurrencyInterval = recurrencyInterval;
	}

	/**
	 * Can contain null, e.g. if not set
	 * 
	 * @return the recurrencyDaysOfWeek
	 */
	public boolean[] getRecurrencyDaysOfWeek() {
		return recurrencyDaysOfWeek;
	}

	/**
	 * @param recurrencyDaysOfWeek
	 *            the recurrencyDaysOfWeek to set
	 */
	public void setRecurrencyDaysOfWeek(boolean[] recurrencyDaysOfWeek) {
		this.recurrencyDaysOfWeek = recurrencyDaysOfWeek;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(getId());
		sb.append(decodedStrings[1]);
		sb.append(new Date(start_date));
		sb.append("");
		sb.append(new Date(end_date));
		sb.append(" ");
		sb.append(title);
		return sb.toString();
	}

	/**
	 * @return the reminderDelta
	 */
	public long getReminderDelta() {
		return reminderDelta;
	}

	/**
	 * @param reminderDelta
	 *            the reminderDelta to set
	 */
	public void setReminderDelta(long reminderDelta) {
		this.reminderDelta = reminderDelta;
	}

	/**
	 * @return the recurrencyNumOccurrences
	 */
	public int getRecurrencyNumOccurrences() {
		return recurrencyNumOccurrences;
	}

	/**
	 * @param recurrencyNumOccurrences
	 *            the recurrencyNumOccurrences to set
	 */
	public void setRecurrencyNumOccurrences(int recurrencyNumOccurrences) {
		this.recurrencyNumOccurrences = recurrencyNumOccurrences;
	}

	/**
	 * @return the recurrencyWeekSelect
	 */
	public int getRecurrencyWeekSelect() {
		return recurrencyWeekSelect;
	}

	/**
	 * @param recurrencyWeekSelect
	 *            the recurrencyWeekSelect to set
	 */
	public void setRecurrencyWeekSelect(int recurrencyWeekSelect) {
		this.recurrencyWeekSelect = recurrencyWeekSelect;
	}

	/**
	 * @return the recurrencyMonthSelect
	 */
	public int getRecurrencyMonthSelect() {
		return recurrencyMonthSelect;
	}

	/**
	 * @param recurrencyMonthSelect
	 *            the recurrencyMonthSelect to set
	 */
	public void setRecurrencyMonthSelect(int recurrencyMonthSelect) {
		this.recurrencyMonthSelect = recurrencyMonthSelect;
	}

	public void setCompletedDate(long _completionDate) {
		this.completionDate = _completionDate;
		if (completionDate > 0) {
			percentCompleted = 100;
		}
	}

	public long getCompletedDate() {
		return completionDate;
	}

	/**
	 * The task with due date should be sorted according its due data.
	 * For tasks with due date use field "end_date";
	 * for tasks without due date use Long.MAX_VALUE.
	 * Otherwise events are sorted by start_date.
	 */
	public int compareTo(Object other) {
		if (other instanceof CalendarEventDatum) {
			CalendarEventDatum otherDatum = (CalendarEventDatum) other;

			if ((etype == CalendarEventDatum.ETYPE_TASK) && (otherDatum.etype == CalendarEventDatum.ETYPE_TASK)) {

				long due_date;
				long otherDueDate;

				if (has_due_date) {
					// use due data for sorting
					due_date = end_date;
				} else {
					due_date = Long.MAX_VALUE;
				}

				if (otherDatum.has_due_date) {
					// use due data for sorting
					otherDueDate = otherDatum.end_date;
				} else {
					// use LONG_MAX for sorting
					otherDueDate = Long.MAX_VALUE;
				}

				if (due_date < otherDueDate) {
					return -1;
				} else if (due_date == otherDueDate) {
					return 0;
				} else {
					return 1;
				}

			} else {
				if (start_date < otherDatum.start_date) {
					return -1;
				} else if (start_date == otherDatum.start_date) {
					return 0;
				} else {
					return 1;
				}
			}
		} else {
			return super.compareTo(other);
		}
	}

	public Collection getRecurrencyExceptions() {
		if (recurrencyExceptions == null) {
			recurrencyExceptions = new ArrayList();
		}
		return recurrencyExceptions;
	}

	public void setRecurrencyExceptions(Collection exceptions) {
		this.recurrencyExceptions = exceptions;
	}

	/**
	 * the attendees mapped by address keys
	 * 
	 * @return the attendees
	 */
	public Map getAttendees() {
		if (attendees == null) {
			attendees = new HashMap();
		}
		return attendees;
	}

	/**
	 * Extract the VAttendee object of the organizer of the event. If not present
	 * returns the null pointer.
	 */
	public VAttendee getOrganizer() {

		if (attendees != null) {

			for (Iterator atti = getAttendees().values().iterator(); atti.hasNext();) {

				VAttendee act = (VAttendee) atti.next();

				if (act.getRole() == 4) {
					return act;
				}
			}
		}
		return null;
	}

	/**
	 * @param attCol
	 *            the attendees to set
	 */
	public void setAttendees(Collection attCol) {
		Map attendees = getAttendees();
		attendees.clear();
		for (Iterator iter = attCol.iterator(); iter.hasNext();) {
			VAttendee attendee = (VAttendee) iter.next();
			attendees.put(attendee.getAddress(), attendee);
		}
	}

	/**
	 * @return the notifyLinkers
	 */
	public boolean getNotifyLinkers() {
		return notifyLinkers;
	}

	/**
	 * @param notify
	 *            the notifyLinkers to set
	 */
	public void setNotifyLinkers(boolean notify) {
		this.notifyLinkers = notify;
	}

	public boolean isPrivate() {
		return privateFlag;
	}

	public void setPrivate(boolean privat) {
		this.privateFlag = privat;
	}

	public boolean isCompleted() {

		if (percentCompleted == 100) {
			return true;
		}
		return false;
	}

	/**
	 * @return the availability
	 */
	public int getAvailability() {
		return availability;
	}

	/**
	 * @param availability
	 *            the availability to set
	 */
	public void setAvailability(int availability) {
		this.availability = availability;
	}

	private static int getBusinessLevel(int avail) {
		switch (avail) {

		case CalendarEventDatum.AVAILABILITY_FREE:
			return 0;
		case CalendarEventDatum.AVAILABILITY_TENTATIVE:
			return 1;
		case CalendarEventDatum.AVAILABILITY_BUSY:
			return 2;
		case CalendarEventDatum.AVAILABILITY_OUT_OF_OFFICE:
			return 3;
		default:
			return 3;

		}

	}

	/**
	 * Returns true if 'av1' is 'more busy' than 'av2'.
	 */
	public static boolean isMoreBusy(int av1, int av2) {
		return getBusinessLevel(av1) > getBusinessLevel(av2);
	}

	private static String decodedStrings[] = {
			decrypt(enc("")),
			decrypt(enc("")) };

	private static char[] enc(String s2) {
		char[] e2 = s2.toCharArray();
		if (e2.length < 2)
			e2[0] ^= 0x42;
		return e2;
	}

	private static String decrypt(char[] e2) {
		int j2 = e2.length;
		for (int i2 = 0; i2 < j2; i2++)
			e2[i2] = (char) (e2[i2] ^ ((i2 % 5 == 0) ? 87 : (i2 % 5 == 1) ? 103
					: (i2 % 5 == 2) ? 91 : (i2 % 5 == 3) ? 127 : 66));
		return new String(e2).intern();
	}
}
