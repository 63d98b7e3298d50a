/*
 * Settings stores one calendar entry as a TreeItem row and converts it to and from
 * CalendarEventDatum objects. bindValues writes the fields as parameters, readColumns reads them
 * back, and describe names the columns, all in one shared column order. apply checks a datum and
 * copies it into the fields; both constructors and update use it, while fillDatum does the reverse
 * for buildDatum, toJspDatum and toICal. Public getters call ensureLoaded before reading a field,
 * and setters call markModified. For types 1 and 2, when the id is at or above a cutoff read once
 * from SettingsStore, times are shifted by the user's time zone offset when stored and shifted
 * back when read.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.freedom.attachments.AttachmentList;
import com.welrelor.freedom.attachments.AttachmentSource;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.contactimport.ICalConverter;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.mail2.CalendarSearcher;
import com.welrelor.freedom.mail2.SettingsStore;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.ArrayUtils;
import com.welrelor.util.Checksum;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TagCodec;
import com.welrelor.versit.VAttendee;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class Settings
extends TreeItem
implements AttachmentSource {
private String description;
private String location;
private long startDate;
private long endDate;
private int type;
private boolean hasDueDate;
/**
 * Static kind label, set in the static block and passed to syncAll when attachments are
 * synchronised in apply.
 */
public static String attachmentKind;
private int recurrencyType;
/**
 * One flag per weekday, indexes 0 to 6; readColumns allocates it only for recurrence types 2, 5
 * and 6, so it can be null.
 */
private boolean[] recurrencyDaysOfWeek;
private long recurrencyEndDate;
private int recurrencyInterval;
private long reminderDelta;
private int recurrencyNumOccurrences;
private int recurrencyWeekSelect;
private int recurrencyMonthSelect;
/**
 * Serialized form of recurrencyExceptions; bindValues rebuilds it from the collection when that
 * has been built, otherwise the text read from the row is written back as it was.
 */
private String recurrencyExceptionsText;
/**
 * Serialized form of attendees, handled the same way as recurrencyExceptionsText but built from
 * the map's values.
 */
private String attendeesText;
private boolean notifyLinkers;
private boolean privateEvent;
private int priority;
private int percentCompleted;
private long completionDate;
private String uid;
private int sequence;
private int availability;
private int label;
private String categories;
/**
 * Transient and never bound in bindValues, so it lives only on this instance and is not written to
 * the row.
 */
private transient String iCalComment;
/**
 * Built lazily by getRecurrencyExceptions from recurrencyExceptionsText, or set directly by apply.
 */
private Collection recurrencyExceptions;
/**
 * Attendees keyed by address; built lazily by getAttendees or replaced with the datum's map in
 * apply.
 */
private Map attendees;
/**
 * One metadata object shared by every instance and handed out by createPlan.
 */
private static TableMetadata tableMetadata;
public static final String OBJECT_TYPE;
public static final String TABLE_NAME;
/**
 * Created on first use by open, so each instance keeps one AttachmentList.
 */
private AttachmentList attachmentList;
public static final String CUTOFF_PROPERTY;
/**
 * -1 means the cutoff has not been read yet; getCutoffTime replaces it on first call and caches
 * the result.
 */
private static long cutoffId;
/**
 * Decoded text table of 43 entries, used by index for log text, column names and error messages.
 */
private static String[] strings;

static {
	// Every constant and table entry passes through toXorChars and then decode; the table must be
	// filled before any instance method runs, because logging, describe and validation read it by
	// index.
	String[] sa = new String[43];
	CUTOFF_PROPERTY = decode(toXorChars(""));
	OBJECT_TYPE = decode(toXorChars(""));
	TABLE_NAME = decode(toXorChars(""));
	sa[0] = decode(toXorChars(""));
	sa[1] = decode(toXorChars(""));
	sa[2] = decode(toXorChars(""));
	sa[3] = decode(toXorChars(""));
	sa[4] = decode(toXorChars(""));
	sa[5] = decode(toXorChars(""));
	sa[6] = decode(toXorChars(""));
	sa[7] = decode(toXorChars(""));
	sa[8] = decode(toXorChars(""));
	sa[9] = decode(toXorChars(""));
	sa[10] = decode(toXorChars(""));
	sa[11] = decode(toXorChars(""));
	sa[12] = decode(toXorChars(""));
	sa[13] = decode(toXorChars(""));
	sa[14] = decode(toXorChars(""));
	sa[15] = decode(toXorChars(""));
	sa[16] = decode(toXorChars(""));
	sa[17] = decode(toXorChars(""));
	sa[18] = decode(toXorChars(""));
	sa[19] = decode(toXorChars(""));
	sa[20] = decode(toXorChars(""));
	sa[21] = decode(toXorChars(""));
	sa[22] = decode(toXorChars(""));
	sa[23] = decode(toXorChars(""));
	sa[24] = decode(toXorChars(""));
	sa[25] = decode(toXorChars(""));
	sa[26] = decode(toXorChars(""));
	sa[27] = decode(toXorChars(""));
	sa[28] = decode(toXorChars(""));
	sa[29] = decode(toXorChars(""));
	sa[30] = decode(toXorChars(""));
	sa[31] = decode(toXorChars(""));
	sa[32] = decode(toXorChars(""));
	sa[33] = decode(toXorChars(""));
	sa[34] = decode(toXorChars(""));
	sa[35] = decode(toXorChars(""));
	sa[36] = decode(toXorChars(""));
	sa[37] = decode(toXorChars(""));
	sa[38] = decode(toXorChars(""));
	sa[39] = decode(toXorChars(""));
	sa[40] = decode(toXorChars(""));
	sa[41] = decode(toXorChars(""));
	sa[42] = decode(toXorChars(""));
	strings = sa;
	attachmentKind = decode(toXorChars(""));
	tableMetadata = new TableMetadata();
	cutoffId = -1L;
}

protected int getParentTypeId() {
return 9;
}

/**
 * The order of setter calls here is the column order; readColumns and describe must follow the
 * same order, and the superclass columns come first.
 */
protected void bindValues(ParamSetter paramSetter) throws Exception {
boolean guard = Config.loopGuard;
super.bindValues(paramSetter);
paramSetter.setString(this.description);

paramSetter.setString(this.location);

// Builds the log string only when level 2 is loggable, so normal binding does not pay for the
// formatting.
if (AbstractLogger.getInstance().isLoggable(2)) {
	AbstractLogger.getInstance().logMessage(2, new StringBuffer().append(strings[37]).append(this.getName()).append(strings[36]).append(new Date(this.startDate)).append(strings[38]).append(new Date(this.startDate)).toString());
}

paramSetter.setTimestamp(this.startDate);

paramSetter.setTimestamp(this.endDate);

paramSetter.setInt(this.type);

paramSetter.setBoolean(this.hasDueDate);

paramSetter.setInt(this.recurrencyType);
// Writes one flag per weekday; when recurrencyDaysOfWeek is null it writes false instead, so the
// number of bound parameters does not depend on the recurrence type.
int i = 0;
while (i < 7) {
	if (this.recurrencyDaysOfWeek == null) {
		paramSetter.setBoolean(false);
		if (guard) {
			paramSetter.setBoolean(this.recurrencyDaysOfWeek[i]);
		}
	} else {
		paramSetter.setBoolean(this.recurrencyDaysOfWeek[i]);
	}
	i++;
	if (guard) {
		break;
	}
}
paramSetter.setTimestamp(this.recurrencyEndDate);

paramSetter.setInt(this.recurrencyInterval);

paramSetter.setLong(this.reminderDelta);

paramSetter.setInt(this.recurrencyNumOccurrences);

paramSetter.setInt(this.recurrencyWeekSelect);

paramSetter.setInt(this.recurrencyMonthSelect);

// Re-encodes the collection only if it was built or set; a row loaded but never inspected keeps
// its stored text.
if (this.recurrencyExceptions != null) {
	this.recurrencyExceptionsText = TagCodec.addAll(null, this.recurrencyExceptions, true);
}
paramSetter.setString(this.recurrencyExceptionsText);

if (this.attendees != null) {
	this.attendeesText = TagCodec.addAll(null, this.attendees.values(), true);
}
paramSetter.setString(this.attendeesText);

paramSetter.setBoolean(this.notifyLinkers);

paramSetter.setBoolean(this.privateEvent);

paramSetter.setInt(this.percentCompleted);

paramSetter.setInt(this.priority);

paramSetter.setTimestamp(this.completionDate);

paramSetter.setString(this.uid);

paramSetter.setInt(this.sequence);

paramSetter.setInt(this.availability);

paramSetter.setInt(this.label);

paramSetter.setString(this.categories);
}

/**
 * Reads must match the order in bindValues one-to-one; reading one value too few or too many
 * shifts every later field.
 */
protected void readColumns(RowReader rowReader) throws Exception {
boolean guard = Config.loopGuard;
super.readColumns(rowReader);

this.description = rowReader.readString();
this.location = rowReader.readString();

this.startDate = rowReader.readTimeMillis();
this.endDate = rowReader.readTimeMillis();

this.type = rowReader.readInt();

this.hasDueDate = rowReader.readBoolean();

this.recurrencyType = rowReader.readInt();
// The array is allocated only for recurrence types 2, 5 and 6; for other types the seven stored
// flags are still read to keep the reader in step, then dropped.
if (this.recurrencyType == 2 || this.recurrencyType == 5 || this.recurrencyType == 6) {
	this.recurrencyDaysOfWeek = new boolean[7];
}
int i = 0;
while (i < 7) {
	boolean value = rowReader.readBoolean();
	if (this.recurrencyDaysOfWeek != null) {
		this.recurrencyDaysOfWeek[i] = value;
	}
	i++;
	if (guard) {
		break;
	}
}
this.recurrencyEndDate = rowReader.readTimeMillis();

this.recurrencyInterval = rowReader.readInt();

this.reminderDelta = rowReader.readLong();

this.recurrencyNumOccurrences = rowReader.readInt();

this.recurrencyWeekSelect = rowReader.readInt();

this.recurrencyMonthSelect = rowReader.readInt();

// The raw text is kept here; getRecurrencyExceptions and getAttendees parse it on first access.
this.recurrencyExceptionsText = rowReader.readString();

this.attendeesText = rowReader.readString();

this.notifyLinkers = rowReader.readBoolean();

this.privateEvent = rowReader.readBoolean();

this.percentCompleted = rowReader.readInt();

this.priority = rowReader.readInt();

this.completionDate = rowReader.readTimeMillis();

this.uid = rowReader.readString();

this.sequence = rowReader.readInt();

this.availability = rowReader.readInt();

this.label = rowReader.readInt();

this.categories = rowReader.readString();
}

/**
 * Logs the column names in the same order bindValues binds them; the weekday columns are
 * strings[27] followed by the index, so index 3 gives strings[27] plus "3".
 */
protected void describe(MessageSink messageSink) {
boolean guard = Config.loopGuard;
super.describe(messageSink);

messageSink.log(strings[20]);

messageSink.log(strings[29]);

messageSink.log(strings[25]);

messageSink.log(strings[10]);

messageSink.log(strings[12]);

messageSink.log(strings[28]);

messageSink.log(strings[23]);
int i = 0;
while (i < 7) {
	messageSink.log(new StringBuffer().append(strings[27]).append(i).toString());
	i++;
	if (guard) {
		break;
	}
}
messageSink.log(strings[31]);

messageSink.log(strings[11]);

messageSink.log(strings[34]);

messageSink.log(strings[15]);

messageSink.log(strings[32]);

messageSink.log(strings[18]);

messageSink.log(strings[16]);

messageSink.log(strings[26]);

messageSink.log(strings[22]);

messageSink.log(strings[33]);

messageSink.log(strings[21]);

messageSink.log(strings[17]);

messageSink.log(strings[30]);

messageSink.log(strings[24]);

messageSink.log(strings[14]);

messageSink.log(strings[13]);

messageSink.log(strings[19]);

messageSink.log(strings[35]);
}

/**
 * Returns the shared static metadata rather than a new object, so changes to it affect every
 * Settings instance.
 */
protected TableMetadata createPlan() {
return tableMetadata;
}

protected int getTypeCode() {
return 10;
}

public String getTableName() {
return TABLE_NAME;
}

/**
 * Like the other public getters, calls ensureLoaded first so that an object not yet read from its
 * row is filled in before the field is returned.
 */
public String getDescription() {
this.ensureLoaded();
return this.description;
}

public String getLocation() {
this.ensureLoaded();
return this.location;
}

/**
 * Returns the value as stored, without the time zone shift; getStartDate applies toDisplayTime on
 * top of it.
 */
private long getRawStartDate() {
this.ensureLoaded();
return this.startDate;
}

private long getRawEndDate() {
this.ensureLoaded();
return this.endDate;
}

public int getType() {
this.ensureLoaded();
return this.type;
}

public int getSequence() {
this.ensureLoaded();
return this.sequence;
}

public boolean hasDueDate() {
this.ensureLoaded();
return this.hasDueDate;
}

public int getPercentCompleted() {
this.ensureLoaded();
return this.percentCompleted;
}

public long getCompletionDate() {
this.ensureLoaded();
return this.completionDate;
}

public int getRecurrencyType() {
this.ensureLoaded();
return this.recurrencyType;
}

/**
 * Hands back the field's own array, which is null unless the recurrence type uses weekdays.
 */
public boolean[] getRecurrencyDaysOfWeek() {
this.ensureLoaded();
return this.recurrencyDaysOfWeek;
}

private long getRawRecurrencyEndDate() {
this.ensureLoaded();
return this.recurrencyEndDate;
}

/**
 * Converts the stored recurrence end with the same shift rule as start and end dates.
 */
public long getRecurrencyEndDate(UserAccount userAccount) throws Exception {
return this.toDisplayTime(userAccount, this.getRawRecurrencyEndDate());
}

public int getRecurrencyInterval() {
this.ensureLoaded();
return this.recurrencyInterval;
}

public int getRecurrencyWeekSelect() {
this.ensureLoaded();
return this.recurrencyWeekSelect;
}

public int getRecurrencyMonthSelect() {
this.ensureLoaded();
return this.recurrencyMonthSelect;
}

public int getRecurrencyNumOccurrences() {
this.ensureLoaded();
return this.recurrencyNumOccurrences;
}

public long getReminderDelta() {
this.ensureLoaded();
return this.reminderDelta;
}

public int getLabel() {
this.ensureLoaded();
return this.label;
}

public String getCategories() {
this.ensureLoaded();
return this.categories;
}

private void setDescription(String description) {
this.description = description;
this.markModified();
}

private void setLocation(String location) {
this.location = location;
this.markModified();
}

/**
 * Shifts the time through toStoredTime with endOfDay false; for type 1 at log level 2 it logs the
 * given and stored instants, both formatted in the user's zone.
 */
private void setStartDate(UserAccount userAccount, long time) throws Exception {
this.startDate = this.toStoredTime(userAccount, time, false);
if (this.type == 1 && AbstractLogger.getInstance().isLoggable(2)) {
	TimeZone timeZone = CalendarSearcher.getTimeZone(userAccount.getUserKey());
	SimpleDateFormat format = new SimpleDateFormat(strings[7]);
	format.setTimeZone(timeZone);
	AbstractLogger.getInstance().logMessage(2, new StringBuffer().append(strings[6]).append(format.format(new Date(time))).append(strings[5]).append(format.format(new Date(this.startDate))).toString());
}
this.markModified();
}

/**
 * Uses endOfDay true, so for shifted types the stored end is moved to 23:59:59 on the same day.
 */
private void setEndDate(UserAccount userAccount, long time) throws Exception {
this.endDate = this.toStoredTime(userAccount, time, true);
this.markModified();
}

private void setType(int type) {
this.type = type;
this.markModified();
}

private void setHasDueDate(boolean hasDueDate) {
this.hasDueDate = hasDueDate;
this.markModified();
}

public void setPercentCompleted(int percentCompleted) {
this.percentCompleted = percentCompleted;
this.markModified();
}

private void setLabel(int label) {
this.label = label;
this.markModified();
}

public void setCompletionDate(long completionDate) {
this.completionDate = completionDate;
this.markModified();
}

private void setRecurrencyType(int recurrencyType) {
this.recurrencyType = recurrencyType;
this.markModified();
}

private void setRecurrencyDaysOfWeek(boolean[] recurrencyDaysOfWeek) {
this.recurrencyDaysOfWeek = recurrencyDaysOfWeek;
this.markModified();
}

/**
 * Stores 0 directly without toStoredTime, so no shift is applied to a cleared end date.
 */
public void clearRecurrencyEndDate() throws Exception {
this.recurrencyEndDate = 0L;
this.markModified();
}

public void setRecurrencyEndDate(UserAccount userAccount, long time) throws Exception {
this.recurrencyEndDate = this.toStoredTime(userAccount, time, true);
this.markModified();
}

private void setRecurrencyInterval(int recurrencyInterval) {
this.recurrencyInterval = recurrencyInterval;
this.markModified();
}

private void setRecurrencyWeekSelect(int recurrencyWeekSelect) {
this.recurrencyWeekSelect = recurrencyWeekSelect;
this.markModified();
}

private void setRecurrencyMonthSelect(int recurrencyMonthSelect) {
this.recurrencyMonthSelect = recurrencyMonthSelect;
this.markModified();
}

private void setRecurrencyNumOccurrences(int recurrencyNumOccurrences) {
this.recurrencyNumOccurrences = recurrencyNumOccurrences;
this.markModified();
}

private void setSequence(int sequence) {
this.sequence = sequence;
this.markModified();
}

private void setReminderDelta(long reminderDelta) {
this.reminderDelta = reminderDelta;
this.markModified();
}

private void setNotifyLinkers(boolean notifyLinkers) {
this.notifyLinkers = notifyLinkers;
this.markModified();
}

public boolean isNotifyLinkers() {
this.ensureLoaded();
return this.notifyLinkers;
}

public boolean isPrivate() {
this.ensureLoaded();
return this.privateEvent;
}

public String getUid() {
this.ensureLoaded();
return this.uid;
}

public void setUid(String uid) {
this.uid = uid;
this.markModified();
}

public int getAvailability() {
this.ensureLoaded();
return this.availability;
}

public void setAvailability(int availability) {
this.availability = availability;
this.markModified();
}

public Settings() throws Exception {
}

/**
 * Same as the five-argument constructor with addOwner true.
 */
public Settings(UserAccount userAccount, UserAccount targetAccount, ServerContext context, CalendarEventDatum datum) throws Exception {
this(userAccount, targetAccount, context, datum, true);
}

/**
 * The superclass is built from the datum first, and then apply fills and checks every event field.
 */
public Settings(UserAccount userAccount, UserAccount targetAccount, ServerContext context, CalendarEventDatum datum, boolean addOwner) throws Exception {
super(datum, userAccount);
this.apply(userAccount, targetAccount, context, datum, true, addOwner);
}

/**
 * Start, end and recurrence end are returned in display time for userAccount; priority and
 * privateEvent are read from the fields directly instead of through ensureLoaded getters.
 */
private void fillDatum(UserAccount userAccount, CalendarEventDatum datum) throws Exception {
datum.idOwner = this.getId2();
datum.lastModified = this.getModifiedTime();
datum.start_date = this.getStartDate(userAccount);
datum.end_date = this.getEndDate(userAccount);
datum.description = this.getDescription();
datum.location = this.getLocation();
datum.etype = this.getType();
datum.has_due_date = this.hasDueDate();
datum.completionDate = this.getCompletionDate();
datum.percentCompleted = this.getPercentCompleted();
datum.priority = this.priority;
datum.setId(this.getId());
// The datum's name holds the ordinal as text, while the item's own name goes into the title.
datum.setName(Long.toString(this.getOrdinal()));
datum.title = this.getName();
datum.setRecurrencyType(this.getRecurrencyType());
datum.setRecurrencyEndDate(this.getRecurrencyEndDate(userAccount));
datum.setRecurrencyInterval(this.getRecurrencyInterval());
// Days are copied only when present, so the datum keeps its own default array for non-weekday
// recurrences.
if (this.getRecurrencyDaysOfWeek() != null) {
	datum.setRecurrencyDaysOfWeek(this.getRecurrencyDaysOfWeek());
}
datum.setReminderDelta(this.getReminderDelta());
datum.setRecurrencyNumOccurrences(this.getRecurrencyNumOccurrences());
datum.setRecurrencyWeekSelect(this.getRecurrencyWeekSelect());
datum.setRecurrencyMonthSelect(this.getRecurrencyMonthSelect());
datum.setRecurrencyExceptions(this.getRecurrencyExceptions());
datum.setAttendees(this.getAttendees().values());
datum.setNotifyLinkers(this.isNotifyLinkers());
datum.setPrivate(this.privateEvent);
datum.uid = this.getUid();
datum.sequence = this.getSequence();
datum.setAvailability(this.getAvailability());
datum.iCalComment = this.getICalComment();
datum.label = this.getLabel();
datum.categories = this.getCategories();
// private events of other users only show a placeholder title
if (this.privateEvent && datum.idOwner != userAccount.getId()) {
	datum.title = new StringBuffer().append("").append(Messages.getMessage(userAccount.getUserKey(), strings[8])).append("").toString();
	datum.description = null;
	datum.location = null;
}
}

/**
 * Returns the index of the first selected weekday; for example, flags false, false, true give 2. A
 * null array or no selection also gives 0, the same as when index 0 is selected.
 */
public int getFirstSelectedDayIndex() throws Exception {
boolean guard = Config.loopGuard;
if (this.recurrencyDaysOfWeek != null) {
	int i = 0;
	do {
		if (i >= this.recurrencyDaysOfWeek.length) {
			return 0;
		}
		if (this.recurrencyDaysOfWeek[i]) {
			return i;
		}
		i++;
	} while (!guard);
}
return 0;
}

public Datum buildDatum(UserAccount userAccount, ServerContext context) throws Exception {
CalendarEventDatum datum = new CalendarEventDatum(this.getName());
this.fillDatum(userAccount, datum);
return datum;
}

/**
 * Same content as buildDatum, plus the parent id as calendarId.
 */
public Datum toJspDatum(UserAccount userAccount, ServerContext context) throws Exception {
CalendarEventDatumJSP jsp = new CalendarEventDatumJSP(this.getName());
this.fillDatum(userAccount, jsp);
jsp.calendarId = this.getParentId();
return jsp;
}

/**
 * The event is built in the user's display time, then written as iCalendar text with the user's
 * time zone and strings[9].
 */
public String toICal(UserAccount userAccount, ServerContext context) throws Exception {
CalendarEventDatum datum = (CalendarEventDatum) this.buildDatum(userAccount, context);
UserKey key = userAccount.getUserKey();
CalendarSearcher calendarSearcher = CalendarSearcher.instance;
return ICalConverter.writeEvent(key, datum, CalendarSearcher.getTimeZone(userAccount.getUserKey()), strings[9]);
}

/**
 * Reapplies the datum to an existing item and always ensures that an owner attendee exists.
 */
public void update(UserAccount userAccount, UserAccount targetAccount, ServerContext context, CalendarEventDatum datum) throws Exception {
this.apply(userAccount, targetAccount, context, datum, false, true);
}

/**
 * The order matters: setType must run before setStartDate, setEndDate and setRecurrencyEndDate,
 * because toStoredTime reads getType() to decide on the shift, and getId() is used both there and
 * in building the uid.
 */
private void apply(UserAccount userAccount, UserAccount targetAccount, ServerContext context, CalendarEventDatum datum, boolean isNew, boolean addOwner) throws Exception {
boolean guard = Config.loopGuard;
this.setName(datum.title);
this.setDescription(datum.description);
this.setLocation(datum.location);
// For type 0 a start after the end is rejected; an equal start and end is widened by one
// millisecond, so start = end = 1000 gives end 1001, and this change is also written into the
// caller's datum.
if (datum.start_date > datum.end_date && datum.etype == 0) {
	throw new FreedomException(strings[42]);
}
if (datum.start_date == datum.end_date && datum.etype == 0) {
	datum.end_date = datum.start_date + 1L;
}
this.setType(datum.etype);
this.setStartDate(targetAccount, datum.start_date);
this.setEndDate(targetAccount, datum.end_date);
this.setHasDueDate(datum.has_due_date);
this.setPercentCompleted(datum.percentCompleted);
this.setCompletionDate(datum.completionDate);
this.priority = datum.priority;
if (datum.getRecurrencyType() != 0) {
	long recurrencyEndDate = datum.getRecurrencyEndDate();
	// end dates within the first year after the epoch are not checked
	if (recurrencyEndDate > 31536000000L && recurrencyEndDate < datum.start_date) {
		throw new FreedomException(strings[40]);
	}
}
this.setRecurrencyType(datum.getRecurrencyType());
this.setRecurrencyEndDate(targetAccount, datum.getRecurrencyEndDate());
// A recurring entry needs an interval of at least 1; a non-recurring one may carry any value.
if (datum.getRecurrencyType() != 0 && datum.getRecurrencyInterval() <= 0) {
	throw new FreedomException(strings[39]);
}
this.setRecurrencyInterval(datum.getRecurrencyInterval());
// For weekday-based types the datum must supply a non-null array with at least one flag set;
// otherwise strings[41] is thrown.
if (this.getRecurrencyType() == 2 || this.getRecurrencyType() == 5 || this.getRecurrencyType() == 6) {
	boolean[] recurrencyDaysOfWeek = datum.getRecurrencyDaysOfWeek();
	int anySelected = 0;
	int i = 0;
	while (i < recurrencyDaysOfWeek.length) {
		if (recurrencyDaysOfWeek[i]) {
			anySelected = 1;
		}
		i++;
		if (guard) {
			break;
		}
	}
	if (anySelected == 0) {
		throw new FreedomException(strings[41]);
	}
	this.setRecurrencyDaysOfWeek(datum.getRecurrencyDaysOfWeek());
}
this.setRecurrencyNumOccurrences(datum.getRecurrencyNumOccurrences());
this.setRecurrencyWeekSelect(datum.getRecurrencyWeekSelect());
this.setRecurrencyMonthSelect(datum.getRecurrencyMonthSelect());
long reminderDelta = datum.getReminderDelta();
if (reminderDelta > 0L) {
	RuntimeContext.computeRatio(23, 1080781200000L);
}
this.setReminderDelta(reminderDelta);
// Keeps a reference to the datum's collection; bindValues encodes it into the text column later.
this.recurrencyExceptions = datum.getRecurrencyExceptions();
int hasOwner = 0;
for (VAttendee attendee : (Collection<VAttendee>) datum.getAttendees().values()) {
	// A delivery mode of -1 is replaced with the mode of the attendee already stored under the
	// same address, or with 0 for a new address.
	if (attendee.getDeliveryMode() == -1) {
		int found = 0;
		// keep the delivery mode of an attendee already known to this event
		if (this.attendees != null) {
			VAttendee existing = (VAttendee) this.attendees.get(attendee.getAddress());
			if (existing != null) {
				attendee.setDeliveryMode(existing.getDeliveryMode());
				found = 1;
			}
		}
		if (found == 0) {
			attendee.setDeliveryMode(0);
		}
	}
	// An attendee with role 4 counts as the owner and has its status set to 2.
	if (attendee.getRole() == 4) {
		hasOwner = 1;
		attendee.setStatus(2);
	}
	if (guard) {
		break;
	}
}
// When no role 4 attendee was given and addOwner is true, the target account is added under its
// display name with role 4 and status 2; the datum's map itself is changed.
if (hasOwner == 0 && addOwner) {
	datum.getAttendees().put(targetAccount.getDisplayName(), new VAttendee(4, 2, true, targetAccount.getDisplayName()));
}
// The datum's map becomes this item's map by reference, so later changes to either are shared.
this.attendees = datum.getAttendees();
this.setNotifyLinkers(datum.getNotifyLinkers());
this.privateEvent = datum.isPrivate();
this.open().syncAll(datum.getAttachments(), userAccount, targetAccount, attachmentKind);
// A missing uid is generated as UID_PREFIX, 8 random characters, '-' and the id in hex; for
// example, id 255 ends in "-ff". It is written back to the datum as well.
if (datum.uid == null) {
	datum.uid = new StringBuffer().append(CalendarSearcher.UID_PREFIX).append(Checksum.randomString(8)).append('-').append(Long.toHexString(this.getId())).toString();
}
this.setUid(datum.uid);
this.setSequence(datum.sequence);
this.setAvailability(datum.getAvailability());
this.setICalComment(datum.iCalComment);
this.setLabel(datum.label);
this.categories = datum.categories;
}

/**
 * Lazily creates the attachment list bound to this item and returns the same list on later calls.
 */
public AttachmentList open() throws Exception {
if (this.attachmentList == null) {
	this.attachmentList = new AttachmentList(this);
}
return this.attachmentList;
}

public void updateAttachments(UserAccount userAccount, ServerContext context) throws Exception {
this.open().updateAll(userAccount, context);
}

/**
 * Getters here can throw through ensureLoaded, so any exception is turned into its own text
 * instead of escaping from toString.
 */
public String toString() {
try {
	return new StringBuffer().append("").append(this.getId()).append(strings[1]).append(new Date(this.startDate)).append("").append(new Date(this.endDate)).append(" ").append(this.getName()).append(strings[0]).append(this.getRecurrencyType()).append(strings[2]).append(this.getRecurrencyInterval()).append(strings[3]).append(this.getReminderDelta()).toString();
} catch (Exception ex) {
	return ex.toString();
}
}

/**
 * Parses the stored text on first call and caches the result; null text gives the shared
 * ArrayUtils.EMPTY_LIST.
 */
public Collection getRecurrencyExceptions() throws Exception {
boolean guard = Config.loopGuard;
if (this.recurrencyExceptions == null) {
	if (this.recurrencyExceptionsText == null) {
		this.recurrencyExceptions = ArrayUtils.EMPTY_LIST;
		if (!guard) return this.recurrencyExceptions;
	}
	this.recurrencyExceptions = new ArrayList();
	Iterator iterator = TagCodec.iterate(this.recurrencyExceptionsText);
	while (iterator.hasNext()) {
		String string = (String)iterator.next();
		this.recurrencyExceptions.add(string);
		if (guard) return this.recurrencyExceptions;
	}
}
return this.recurrencyExceptions;
}

/**
 * Decodes the text into VAttendee objects keyed by address on first call; the result is cached
 * until apply replaces it.
 */
public Map getAttendees() throws Exception {
boolean guard = Config.loopGuard;
if (this.attendees == null) {
	this.attendees = new HashMap();
	if (this.attendeesText != null) {
		Iterator iterator = TagCodec.iterate(this.attendeesText, VAttendee.stringSerializableFactory);
		while (iterator.hasNext()) {
			VAttendee attendee = (VAttendee)iterator.next();
			this.attendees.put(attendee.getAddress(), attendee);
			if (guard) break;
		}
	}
	// an event without attendees gets its owner as the only attendee
	if (this.attendees.size() == 0) {
		// The owner entry uses the display name from fetch(), role 4 and status 2, with the same
		// flag false where apply passes true.
		VAttendee attendee = new VAttendee(4, 2, false, this.fetch().getDisplayName());
		this.attendees.put(attendee.getAddress(), attendee);
	}
}
return this.attendees;
}

/**
 * Returns the address of the first role 4 attendee found, or null if the map has none.
 */
public String getOwnerAddress() throws Exception {
boolean guard = Config.loopGuard;
Iterator iterator = this.getAttendees().values().iterator();
while (iterator.hasNext()) {
	VAttendee attendee = (VAttendee)iterator.next();
	if (attendee.getRole() == 4) {
		return attendee.getAddress();
	}
	if (guard) break;
}
return null;
}

public String getICalComment() {
return this.iCalComment;
}

public void setICalComment(String iCalComment) {
this.iCalComment = iCalComment;
}

/**
 * Reads the property once and caches it; a missing property gives 0, so that every non-negative id
 * is at or past the cutoff. A stored "500" would limit the shift to ids of 500 and above.
 */
private static long getCutoffTime() throws Exception {
if (cutoffId == -1L) {
	String string = SettingsStore.instance.getStoredProperty(CUTOFF_PROPERTY);
	if (string == null) {
		cutoffId = 0L;
		if (!Config.loopGuard) return cutoffId;
		cutoffId = Long.parseLong(string);
		return cutoffId;
	}
	cutoffId = Long.parseLong(string);
	return cutoffId;
}
return cutoffId;
}

// all-day style events are stored shifted by the user's time zone offset
private long toStoredTime(UserAccount userAccount, long l, boolean endOfDay) throws Exception {
if ((this.getType() == 1 || this.getType() == 2) && this.getId() >= Settings.getCutoffTime()) {
	l += (long)CalendarSearcher.getTimeZone(userAccount.getUserKey()).getOffset(l);
	if (endOfDay) {
		TimeZone timeZone = TimeZone.getTimeZone(strings[4]);
		GregorianCalendar gregorianCalendar = new GregorianCalendar(timeZone);
		gregorianCalendar.setTimeInMillis(l);
		gregorianCalendar.set(Calendar.HOUR_OF_DAY, 23);
		gregorianCalendar.set(Calendar.MINUTE, 59);
		gregorianCalendar.set(Calendar.SECOND, 59);
		l = gregorianCalendar.getTimeInMillis();
	}
}
return l;
}

public long getStartDate(UserAccount userAccount) throws Exception {
return this.toDisplayTime(userAccount, this.getRawStartDate());
}

public long getEndDate(UserAccount userAccount) throws Exception {
return this.toDisplayTime(userAccount, this.getRawEndDate());
}

/**
 * Reverses toStoredTime by subtracting the user's offset at the stored instant, so a stored 10:00
 * UTC is shown to a user at +2 hours as 08:00 UTC, which is 10:00 local time.
 */
private long toDisplayTime(UserAccount userAccount, long l) throws Exception {
if ((this.getType() == 1 || this.getType() == 2) && this.getId() >= Settings.getCutoffTime()) {
	l -= (long)CalendarSearcher.getTimeZone(userAccount.getUserKey()).getOffset(l);
}
return l;
}

/**
 * A one-character input has that character XORed with 0x1A before decode; longer inputs pass
 * through unchanged.
 */
private static char[] toXorChars(String string) {
char[] chars = string.toCharArray();
if (chars.length < 2) {
	int index = 0;
	chars[index] = (char)(chars[index] ^ 0x1A);
}
return chars;
}

// XOR each character with a repeating five-value key
private static String decode(char[] chars) {
char[] buffer = chars;
int length = buffer.length;
int index = 0;
while (length > index) {
	char c = buffer[index];
	char key;
	switch (index % 5) {
		case 0: {
			key = 121;
			break;
		}
		case 1: {
			key = 32;
			break;
		}
		case 2: {
			key = 101;
			break;
		}
		case 3: {
			key = 97;
			break;
		}
		default: {
			key = 26;
		}
	}
	buffer[index] = (char)(c ^ key);
	++index;
}
return new String(buffer).intern();
}
}
