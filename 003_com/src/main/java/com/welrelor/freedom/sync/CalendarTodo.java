/*
 * CalendarTodo stores one calendar entry (event or task) as a persisted Item and moves its fields
 * between three forms: the fixed-order record written by writeValues and read by onRead, the
 * CalendarEventDatum used by callers, and iCalendar text from exportEvent. applyDatum takes values
 * from a datum and checks them, and copyToDatum fills a datum back out. Getters call ensureLoaded
 * before reading, and most setters call markModified after writing. For event types 1 and 2, and
 * ids at or above a stored threshold, dates are shifted by the user's time zone offset when stored
 * and shifted back when read. Exceptions and attendees are kept both as encoded text and as lazily
 * parsed collections.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.ICalendarEventCodec;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.freedom.service.StoredPropertyService;
import com.welrelor.freedom.share.AttachmentList;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.MessageHolder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.CollectionUtils;
import com.welrelor.util.Log;
import com.welrelor.util.RandomUtil;
import com.welrelor.util.TaggedListCodec;
import com.welrelor.versit.VAttendee;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * The persisted record has schema version 10, and all instances share one QueryInfo.
 */
public class CalendarTodo extends Item implements MessageHolder {

    private String description;
    private String location;
    /**
     * Holds the stored form of the start, which may be shifted by applyTimeZone. Use
     * getStartDate(UserAccount) to get the value back in the user's local form.
     */
    private long startDate;
    private long endDate;
    private int eventType;
    private boolean hasDueDate;

    @Override
    protected int getParentType() {
        return 9;
    }

    /**
     * The write order here must match onRead exactly, field for field. Adding, removing or
     * reordering a value means changing both methods together, or older records will be read into
     * the wrong fields.
     */
    @Override
    protected void writeValues(ValueWriter valueWriter)
        throws Exception {
        int index = 0;

        super.writeValues(valueWriter);
        valueWriter.writeString(description);
        valueWriter.writeString(location);
        if (AbstractLogger.getInstance().isLoggable(2)) {
            AbstractLogger.getInstance().logMessageAt(2, CalendarTodo.strings13[33] + getName() + CalendarTodo.strings13[34] + new Date(startDate) + CalendarTodo.strings13[35] + new Date(startDate));
        }
        valueWriter.writeTime(startDate);
        valueWriter.writeTime(endDate);
        valueWriter.writeInt(eventType);
        valueWriter.writeBoolean(hasDueDate);
        valueWriter.writeInt(recurrenceType);
        // Seven day slots are always written, as false when daysOfWeek is null, so every record
        // has the same layout whatever the recurrence type.
        for (index = 0; index < 7; ++index) {
            if (daysOfWeek == null) {
                valueWriter.writeBoolean(false);
            } else {
                valueWriter.writeBoolean(daysOfWeek[index]);
            }
        }
        valueWriter.writeTime(recurrenceEndDate);
        valueWriter.writeInt(recurrenceInterval);
        valueWriter.writeLong(reminderDelta);
        valueWriter.writeInt(recurrenceNumOccurrences);
        valueWriter.writeInt(recurrenceWeekSelect);
        valueWriter.writeInt(recurrenceMonthSelect);
        // Once the exceptions have been parsed or replaced, the text is rebuilt from the
        // collection. Otherwise the text read from storage is written back unchanged.
        if (recurrenceExceptions != null) {
            exceptionsText = TaggedListCodec.addAll(null, recurrenceExceptions, true);
        }
        valueWriter.writeString(exceptionsText);
        // Same rule as for exceptions: a loaded attendee map takes precedence over the stored
        // text.
        if (attendees != null) {
            attendeesText = TaggedListCodec.addAll(null, attendees.values(), true);
        }
        valueWriter.writeString(attendeesText);
        valueWriter.writeBoolean(notifyLinkers);
        valueWriter.writeBoolean(isPrivate);
        valueWriter.writeInt(percentCompleted);
        valueWriter.writeInt(priority);
        valueWriter.writeTime(completionDate);
        valueWriter.writeString(uid);
        valueWriter.writeInt(sequence);
        valueWriter.writeInt(availability);
        valueWriter.writeInt(label);
        valueWriter.writeString(categories);
    }

    /**
     * Reads values in the exact order writeValues wrote them. Exception and attendee text is kept
     * raw here and parsed later by getExceptions and getAttendees.
     */
    @Override
    protected void onRead(ResultReader resultReader)
        throws Exception {
        int index = 0;

        super.onRead(resultReader);
        description = resultReader.readString();
        location = resultReader.readString();
        startDate = resultReader.readTime();
        endDate = resultReader.readTime();
        eventType = resultReader.readInt();
        hasDueDate = resultReader.readBoolean();
        recurrenceType = resultReader.readInt();
        // The day array is created only for recurrence types 2, 5 and 6. For other types this
        // method does not allocate it.
        if ((recurrenceType == 2) || (recurrenceType == 5) || (recurrenceType == 6)) {
            daysOfWeek = new boolean[7];
        }
        for (index = 0; index < 7; ++index) {
            // All seven booleans are always consumed to keep the reader aligned, even when they
            // are discarded.
            boolean boolData = resultReader.readBoolean();

            if (daysOfWeek != null) {
                daysOfWeek[index] = boolData;
            }
        }
        recurrenceEndDate = resultReader.readTime();
        recurrenceInterval = resultReader.readInt();
        reminderDelta = resultReader.readLong();
        recurrenceNumOccurrences = resultReader.readInt();
        recurrenceWeekSelect = resultReader.readInt();
        recurrenceMonthSelect = resultReader.readInt();
        exceptionsText = resultReader.readString();
        attendeesText = resultReader.readString();
        notifyLinkers = resultReader.readBoolean();
        isPrivate = resultReader.readBoolean();
        percentCompleted = resultReader.readInt();
        priority = resultReader.readInt();
        completionDate = resultReader.readTime();
        uid = resultReader.readString();
        sequence = resultReader.readInt();
        availability = resultReader.readInt();
        label = resultReader.readInt();
        categories = resultReader.readString();
    }

    /**
     * Emits one message for each value writeValues writes, 32 in all, in the same order. The seven
     * day slots share one text with the index 0 to 6 appended.
     */
    @Override
    protected void describe(MessageSink messageSink) {
        int index = 0;

        super.describe(messageSink);
        messageSink.showMessage(CalendarTodo.strings13[5]);
        messageSink.showMessage(CalendarTodo.strings13[18]);
        messageSink.showMessage(CalendarTodo.strings13[9]);
        messageSink.showMessage(CalendarTodo.strings13[3]);
        messageSink.showMessage(CalendarTodo.strings13[25]);
        messageSink.showMessage(CalendarTodo.strings13[13]);
        messageSink.showMessage(CalendarTodo.strings13[17]);
        for (index = 0; index < 7; ++index) {
            messageSink.showMessage(CalendarTodo.strings13[19] + index);
        }
        messageSink.showMessage(CalendarTodo.strings13[15]);
        messageSink.showMessage(CalendarTodo.strings13[7]);
        messageSink.showMessage(CalendarTodo.strings13[2]);
        messageSink.showMessage(CalendarTodo.strings13[10]);
        messageSink.showMessage(CalendarTodo.strings13[11]);
        messageSink.showMessage(CalendarTodo.strings13[23]);
        messageSink.showMessage(CalendarTodo.strings13[27]);
        messageSink.showMessage(CalendarTodo.strings13[8]);
        messageSink.showMessage(CalendarTodo.strings13[26]);
        messageSink.showMessage(CalendarTodo.strings13[20]);
        messageSink.showMessage(CalendarTodo.strings13[22]);
        messageSink.showMessage(CalendarTodo.strings13[16]);
        messageSink.showMessage(CalendarTodo.strings13[4]);
        messageSink.showMessage(CalendarTodo.strings13[21]);
        messageSink.showMessage(CalendarTodo.strings13[14]);
        messageSink.showMessage(CalendarTodo.strings13[6]);
        messageSink.showMessage(CalendarTodo.strings13[12]);
        messageSink.showMessage(CalendarTodo.strings13[24]);
    }

    @Override
    protected QueryInfo createQueryInfo() {
        return factory;
    }

    @Override
    protected int schemaVersion() {
        return 10;
    }

    /**
     * The table name comes from the static typeName constant.
     */
    @Override
    public String getTableName() {
        return typeName;
    }

    /**
     * Like the other getters, this calls ensureLoaded first so the field holds stored data before
     * it is returned.
     */
    public String getDescription() {
        ensureLoaded();
        return description;
    }

    public String getLocation() {
        ensureLoaded();
        return location;
    }

    /**
     * Returns the raw stored value, without converting it back to the user's local form.
     */
    private long getStoredStartDate() {
        ensureLoaded();
        return startDate;
    }

    /**
     * Public, and raw like getStoredStartDate. For the local value callers need
     * getEndDate(UserAccount).
     */
    public long getStoredEndDate() {
        ensureLoaded();
        return endDate;
    }

    public int getEventType() {
        ensureLoaded();
        return eventType;
    }

    public int getSequence() {
        ensureLoaded();
        return sequence;
    }

    public boolean hasDueDate() {
        ensureLoaded();
        return hasDueDate;
    }

    public int getPercentCompleted() {
        ensureLoaded();
        return percentCompleted;
    }

    public long getCompletionDate() {
        ensureLoaded();
        return completionDate;
    }
    private int recurrenceType;

    public int getRecurrenceType() {
        ensureLoaded();
        return recurrenceType;
    }
    private boolean[] daysOfWeek;

    /**
     * Returns the internal array itself, so changes by the caller alter this item without
     * markModified. It is null unless days were loaded or set.
     */
    public boolean[] getDaysOfWeek() {
        ensureLoaded();
        return daysOfWeek;
    }
    private long recurrenceEndDate;

    private long getStoredRecurrenceEnd() {
        ensureLoaded();
        return recurrenceEndDate;
    }

    /**
     * Undoes only the time zone shift. The end-of-day rounding applied by setRecurrenceEndDate
     * stays in the result.
     */
    public long getRecurrenceEnd(UserAccount userAccount)
        throws Exception {
        return toLocalTime(userAccount, getStoredRecurrenceEnd());
    }
    private int recurrenceInterval;

    public int getRecurrenceInterval() {
        ensureLoaded();
        return recurrenceInterval;
    }
    private int recurrenceWeekSelect;

    public int getRecurrenceWeekSelect() {
        ensureLoaded();
        return recurrenceWeekSelect;
    }
    private int recurrenceMonthSelect;

    public int getRecurrenceMonthSelect() {
        ensureLoaded();
        return recurrenceMonthSelect;
    }
    private int recurrenceNumOccurrences;

    public int getRecurrenceNumOccurrences() {
        ensureLoaded();
        return recurrenceNumOccurrences;
    }
    private long reminderDelta;

    public long getReminderDelta() {
        ensureLoaded();
        return reminderDelta;
    }
    private int label;

    public int getLabel() {
        ensureLoaded();
        return label;
    }
    private String categories;

    public String getCategories() {
        ensureLoaded();
        return categories;
    }

    /**
     * Setters write the field and call markModified, and they do not call ensureLoaded.
     */
    private void setDescription(String s) {
        description = s;
        markModified();
    }

    private void setLocation(String s) {
        location = s;
        markModified();
    }

    /**
     * applyTimeZone reads eventType, so the event type must be set before this is called, as
     * applyDatum does. For type 1 the debug log formats both the input and the stored value in the
     * user's zone.
     */
    private void setStartDate(UserAccount userAccount, long l)
        throws Exception {
        startDate = applyTimeZone(userAccount, l, false);
        if ((eventType == 1) && AbstractLogger.getInstance().isLoggable(2)) {
            TimeZone timeZone = CalendarService.getTimeZone(userAccount.getUserKey());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(CalendarTodo.strings13[37]);

            simpleDateFormat.setTimeZone(timeZone);
            AbstractLogger.getInstance().logMessageAt(2, CalendarTodo.strings13[36] + simpleDateFormat.format(new Date(l)) + CalendarTodo.strings13[38] + simpleDateFormat.format(new Date(startDate)));
        }
        markModified();
    }

    /**
     * Passes true so the shifted end is also moved to 23:59:59 of its day.
     */
    private void setEndDate(UserAccount userAccount, long l)
        throws Exception {
        endDate = applyTimeZone(userAccount, l, true);
        markModified();
    }

    private void setEventType(int i) {
        eventType = i;
        markModified();
    }

    private void setHasDueDate(boolean b) {
        hasDueDate = b;
        markModified();
    }

    public void setPercentCompleted(int i) {
        percentCompleted = i;
        markModified();
    }

    private void setLabel(int i) {
        label = i;
        markModified();
    }

    public void setCompletionDate(long l) {
        completionDate = l;
        markModified();
    }

    private void setRecurrenceType(int i) {
        recurrenceType = i;
        markModified();
    }

    private void setDaysOfWeek(boolean[] days) {
        daysOfWeek = days;
        markModified();
    }

    /**
     * Zero is stored directly, with no time zone shift.
     */
    public void clearRecurrenceEnd()
        throws Exception {
        recurrenceEndDate = 0L;
        markModified();
    }

    /**
     * Stored with the same shift and end-of-day rounding as the end date.
     */
    public void setRecurrenceEndDate(UserAccount userAccount, long l)
        throws Exception {
        recurrenceEndDate = applyTimeZone(userAccount, l, true);
        markModified();
    }

    private void setRecurrenceInterval(int i) {
        recurrenceInterval = i;
        markModified();
    }

    private void setRecurrenceWeekSelect(int i) {
        recurrenceWeekSelect = i;
        markModified();
    }

    private void setRecurrenceMonthSelect(int i) {
        recurrenceMonthSelect = i;
        markModified();
    }

    private void setRecurrenceNumOccurrences(int i) {
        recurrenceNumOccurrences = i;
        markModified();
    }

    private void setSequence(int i) {
        sequence = i;
        markModified();
    }

    private void setReminderDelta(long l) {
        reminderDelta = l;
        markModified();
    }

    private void setNotifyLinkers(boolean b) {
        notifyLinkers = b;
        markModified();
    }
    private boolean notifyLinkers;

    public boolean isNotifyLinkers() {
        ensureLoaded();
        return notifyLinkers;
    }
    private boolean isPrivate;

    public boolean isPrivate() {
        ensureLoaded();
        return isPrivate;
    }
    private int priority;
    private int percentCompleted;
    private long completionDate;
    private String uid;

    public String getUid() {
        ensureLoaded();
        return uid;
    }
    private int sequence;
    private int availability;

    public int getAvailability() {
        ensureLoaded();
        return availability;
    }

    public void setUid(String s) {
        uid = s;
        markModified();
    }

    public void setAvailability(int i) {
        availability = i;
        markModified();
    }

    /**
     * Returns the index of the first true day, for example 2 for {false, false, true, ...}. It
     * returns 0 both when day 0 is selected and when no day or no array exists. It reads the field
     * without ensureLoaded.
     */
    public int firstSelectedDayIndex()
        throws Exception {
        int index = 0;

        if (daysOfWeek != null) {
            for (index = 0; index < daysOfWeek.length; ++index) {
                if (daysOfWeek[index]) {
                    return index;
                }
            }
        }
        return 0;
    }

    /**
     * Leaves every field at its default.
     */
    public CalendarTodo()
        throws Exception {
    }

    /**
     * Same as the five-argument constructor with addOwner set to true.
     */
    public CalendarTodo(UserAccount userAccount, UserAccount userAccount2, ServerContext serverContext, CalendarEventDatum calendarEventDatum)
        throws Exception  {
        this(userAccount, userAccount2, serverContext, calendarEventDatum, true);
    }

    /**
     * userAccount goes to Item. userAccount2 supplies the time zone for stored dates and becomes
     * the organizer when none is present.
     */
    public CalendarTodo(UserAccount userAccount, UserAccount userAccount2, ServerContext serverContext, CalendarEventDatum calendarEventDatum, boolean addOwner)
        throws Exception  {
        super(calendarEventDatum, userAccount);
        applyDatum(userAccount, userAccount2, serverContext, calendarEventDatum, true, addOwner);
    }

    /**
     * Dates are converted to local form with userAccount's zone. The datum name is set to the id
     * in decimal, and the item name goes to title.
     */
    private void copyToDatum(UserAccount userAccount, CalendarEventDatum calendarEventDatum)
        throws Exception {
        calendarEventDatum.idOwner = getOwnerId();
        calendarEventDatum.lastModified = getLastModified();

        calendarEventDatum.start_date = getStartDate(userAccount);
        calendarEventDatum.end_date = getEndDate(userAccount);
        calendarEventDatum.description = getDescription();
        calendarEventDatum.location = getLocation();
        calendarEventDatum.etype = getEventType();
        calendarEventDatum.has_due_date = hasDueDate();
        calendarEventDatum.completionDate = getCompletionDate();
        calendarEventDatum.percentCompleted = getPercentCompleted();
        // Priority is read from the field directly, without ensureLoaded, unlike the values around
        // it.
        calendarEventDatum.priority = priority;
        calendarEventDatum.setId(getId());
        calendarEventDatum.setName(Long.toString(getId()));
        calendarEventDatum.title = getName();
        calendarEventDatum.setRecurrencyType(getRecurrenceType());
        calendarEventDatum.setRecurrencyEndDate(getRecurrenceEnd(userAccount));
        calendarEventDatum.setRecurrencyInterval(getRecurrenceInterval());
        if (getDaysOfWeek() != null) {
            calendarEventDatum.setRecurrencyDaysOfWeek(getDaysOfWeek());
        }
        calendarEventDatum.setReminderDelta(getReminderDelta());
        calendarEventDatum.setRecurrencyNumOccurrences(getRecurrenceNumOccurrences());
        calendarEventDatum.setRecurrencyWeekSelect(getRecurrenceWeekSelect());
        calendarEventDatum.setRecurrencyMonthSelect(getRecurrenceMonthSelect());
        calendarEventDatum.setRecurrencyExceptions(getExceptions());
        calendarEventDatum.setAttendees(getAttendees().values());
        calendarEventDatum.setNotifyLinkers(isNotifyLinkers());
        calendarEventDatum.setPrivate(isPrivate);
        calendarEventDatum.uid = getUid();
        calendarEventDatum.sequence = getSequence();
        calendarEventDatum.setAvailability(getAvailability());
        calendarEventDatum.iCalComment = getICalComment();
        calendarEventDatum.label = getLabel();
        calendarEventDatum.categories = getCategories();
        // When a private item is viewed by anyone but its owner, the title is replaced by a
        // catalog message and the description and location are removed.
        if (isPrivate) {
            if (calendarEventDatum.idOwner != userAccount.getId()) {
                calendarEventDatum.title = "" + MessageCatalog.getMessage(userAccount.getUserKey(), CalendarTodo.strings13[1]) + "";
                calendarEventDatum.description = null;
                calendarEventDatum.location = null;
            }
        }
    }

    @Override
    public Datum createDatum(UserAccount userAccount, ServerContext serverContext)
        throws Exception {
        CalendarEventDatum calendarEventDatum = new CalendarEventDatum(getName());

        copyToDatum(userAccount, calendarEventDatum);
        return calendarEventDatum;
    }

    /**
     * Builds the same content as createDatum, but in the JSP datum type, and adds the parent
     * calendar id.
     */
    public Datum toJsp(UserAccount userAccount, ServerContext serverContext)
        throws Exception {
        CalendarEventDatumJSP calendarEventDatumJSP = new CalendarEventDatumJSP(getName());

        copyToDatum(userAccount, calendarEventDatumJSP);
        calendarEventDatumJSP.calendarId = getParentId();
        return calendarEventDatumJSP;
    }

    public String exportEvent(UserAccount userAccount, ServerContext serverContext)
        throws Exception {
        CalendarEventDatum calendarEventDatum = (CalendarEventDatum) createDatum(userAccount, serverContext);
        String string = null;

        // If the parent's display name cannot be obtained, for any Throwable including a failed
        // cast, the error is logged and export continues with a null name.
        try {
            string = ((CalendarItem) getParent()).createDatum(userAccount, serverContext).getDisplayName(MessageCatalog.getUserLocaleName(userAccount.getId()));
        } catch (Throwable th) {
            Log.logErrorAtLevel(0, th);
        }
        return ICalendarEventCodec.exportEvent(userAccount.getUserKey(), calendarEventDatum, CalendarService.getTimeZone(userAccount.getUserKey()), CalendarTodo.strings13[32], string);
    }

    /**
     * Updates an existing item from a datum, always adding an organizer when none is listed.
     */
    public void loadFromDatum(UserAccount userAccount, UserAccount userAccount2, ServerContext serverContext, CalendarEventDatum calendarEventDatum)
        throws Exception {
        applyDatum(userAccount, userAccount2, serverContext, calendarEventDatum, false, true);
    }
    /**
     * Parsed exceptions and attendees. They are null until parsed or set, and when not null they
     * replace the matching text fields on write.
     */
    private Collection recurrenceExceptions;
    private Map attendees;
    private String exceptionsText;
    private String attendeesText;

    /**
     * Values are applied and checked in order. A check that throws FreedomException leaves the
     * setters that already ran in effect, so the item may be partly updated. The datum passed in
     * is also changed: end date, attendees and uid can be written back to it.
     */
    private void applyDatum(UserAccount userAccount, UserAccount userAccount2, ServerContext serverContext, CalendarEventDatum calendarEventDatum, boolean isNew, boolean addOwner)
        throws Exception  {
        int index = 0;

        setName(calendarEventDatum.title);
        setDescription(calendarEventDatum.description);
        setLocation(calendarEventDatum.location);
        // For event type 0 only, a start after the end is rejected.
        if ((calendarEventDatum.start_date > calendarEventDatum.end_date) && (calendarEventDatum.etype == 0)) {
            throw new FreedomException(CalendarTodo.strings13[39]);
        }
        // A zero-length type 0 event is given one millisecond. For example, start 1000 and end
        // 1000 become start 1000 and end 1001, and the caller's datum is changed too.
        if ((calendarEventDatum.start_date == calendarEventDatum.end_date) && (calendarEventDatum.etype == 0)) {
            calendarEventDatum.end_date = calendarEventDatum.start_date + 1L;
        }
        // Must run before setStartDate and setEndDate, because applyTimeZone decides on the event
        // type.
        setEventType(calendarEventDatum.etype);
        setStartDate(userAccount2, calendarEventDatum.start_date);
        setEndDate(userAccount2, calendarEventDatum.end_date);
        setHasDueDate(calendarEventDatum.has_due_date);
        setPercentCompleted(calendarEventDatum.percentCompleted);
        setCompletionDate(calendarEventDatum.completionDate);
        priority = calendarEventDatum.priority;
        if (calendarEventDatum.getRecurrencyType() != 0) {
            long l = calendarEventDatum.getRecurrencyEndDate();

            // The recurrence end is compared only when it is above 31536000000 ms (365 days after
            // the epoch), so 0 and other small values skip the check. Both values are raw datum
            // times, before any zone shift.
            if ((l > 31536000000L) && (l < calendarEventDatum.start_date)) {
                throw new FreedomException(CalendarTodo.strings13[42]);
            }
        }
        setRecurrenceType(calendarEventDatum.getRecurrencyType());
        setRecurrenceEndDate(userAccount2, calendarEventDatum.getRecurrencyEndDate());
        // Recurring items need an interval of at least 1. This check runs after the type and end
        // date have already been set.
        if ((calendarEventDatum.getRecurrencyType() != 0) && (calendarEventDatum.getRecurrencyInterval() <= 0)) {
            throw new FreedomException(CalendarTodo.strings13[41]);
        }
        setRecurrenceInterval(calendarEventDatum.getRecurrencyInterval());
        // Types 2, 5 and 6 need at least one selected day. For other types the existing day array
        // is left as it was.
        if ((getRecurrenceType() == 2) || (getRecurrenceType() == 5) || (getRecurrenceType() == 6)) {
            boolean[] selectedDays = calendarEventDatum.getRecurrencyDaysOfWeek();
            boolean anySelected = false;

            for (index = 0; index < selectedDays.length; ++index) {
                if (selectedDays[index]) {
                    anySelected = true;
                }
            }
            if (!anySelected) {
                throw new FreedomException(CalendarTodo.strings13[40]);
            }
            setDaysOfWeek(calendarEventDatum.getRecurrencyDaysOfWeek());
        }
        setRecurrenceNumOccurrences(calendarEventDatum.getRecurrencyNumOccurrences());
        setRecurrenceWeekSelect(calendarEventDatum.getRecurrencyWeekSelect());
        setRecurrenceMonthSelect(calendarEventDatum.getRecurrencyMonthSelect());
        // This local variable hides the field of the same name within the rest of the method.
        long reminderDelta = calendarEventDatum.getReminderDelta();

        if (reminderDelta > 0L) {
            RuntimeState.divideWithinLimit(23, 1080781200000L);
        }
        setReminderDelta(reminderDelta);
        // Takes the datum's collection as is. writeValues will rebuild exceptionsText from it.
        recurrenceExceptions = calendarEventDatum.getRecurrencyExceptions();
        boolean hasOwner = false;

        for (VAttendee vAttendee : (Collection<VAttendee>) calendarEventDatum.getAttendees().values()) {
            // An attendee marked do-not-change takes the delivery mode of the attendee with the
            // same address in the current map. If none matches, it falls back to iCal delivery.
            // The current map is the field only, so when attendees were never parsed, every such
            // attendee gets iCal.
            if (vAttendee.getDeliveryMode() == VAttendee.DELIVERY_MODE_DONOTCHANGE) {
                boolean found = false;
                if (attendees != null) {
                    VAttendee existing = (VAttendee) attendees.get(vAttendee.getAddress());
                    if (existing != null) {
                        vAttendee.setDeliveryMode(existing.getDeliveryMode());
                        found = true;
                    }
                }
                if (!found) {
                    vAttendee.setDeliveryMode(VAttendee.DELIVERY_MODE_ICAL);
                }
            }
            // Any organizer in the incoming list is forced to accepted status.
            if (vAttendee.getRole() == VAttendee.ROLE_ORGANIZER) {
                hasOwner = true;
                vAttendee.setStatus(VAttendee.STATUS_ACCEPTED);
            }
        }
        if (!hasOwner && addOwner) {
            // The organizer is added to the datum's own map, keyed by qualified name, and that
            // same map becomes this item's attendee map on the next line.
            calendarEventDatum.getAttendees().put(userAccount2.getQualifiedName(), new VAttendee(VAttendee.ROLE_ORGANIZER, VAttendee.STATUS_ACCEPTED, true, userAccount2.getQualifiedName()));
        }
        attendees = calendarEventDatum.getAttendees();
        setNotifyLinkers(calendarEventDatum.getNotifyLinkers());
        isPrivate = calendarEventDatum.isPrivate();
        getAttachmentList().syncAttachments(calendarEventDatum.getAttachments(), userAccount, userAccount2, CalendarTodo.prodId);
        // A missing uid is generated from this item's id and written back into the datum before
        // being stored.
        if (calendarEventDatum.uid == null) {
            calendarEventDatum.uid = createUid(getId());
        }
        setUid(calendarEventDatum.uid);
        setSequence(calendarEventDatum.sequence);
        setAvailability(calendarEventDatum.getAvailability());
        setICalComment(calendarEventDatum.iCalComment);
        setLabel(calendarEventDatum.label);
        categories = calendarEventDatum.categories;
    }

    /**
     * Builds the service cache prefix, eight random characters, a dash and the id in lowercase
     * hex. For example, id 255 ends in "-ff".
     */
    public static String createUid(long l) {
        return CalendarService.cacheKeyPrefix + RandomUtil.randomString(8) + '-' + Long.toHexString(l);
    }
    /**
     * Despite its name, this holds the attachment list. It is created on first use by
     * getAttachmentList and kept for the life of the object.
     */
    private AttachmentList attendeeHelper;

    public AttachmentList getAttachmentList()
        throws Exception  {
        if (attendeeHelper == null) {
            attendeeHelper = new AttachmentList(this);
        }
        return attendeeHelper;
    }

    /**
     * Runs applyToAll on the attachment list with the given account and context.
     */
    public void saveAttachments(UserAccount userAccount, ServerContext serverContext)
        throws Exception  {
        getAttachmentList().applyToAll(userAccount, serverContext);
    }

    @Override
    public String toString() {
        // Getters here can throw, so any exception is turned into its own text instead of leaving
        // toString.
        try {
            return "" + getId() + CalendarTodo.strings13[30] + new Date(startDate) + "" + new Date(endDate) + " " + getName() + CalendarTodo.strings13[31] + getRecurrenceType() + CalendarTodo.strings13[28] + getRecurrenceInterval() + CalendarTodo.strings13[29] + getReminderDelta();
        } catch (Exception exception) {
            return exception.toString();
        }
    }

    /**
     * Parses exceptionsText on first call and caches the result. Once set, the collection is
     * returned from then on and the text is not read again. With no text, the shared empty-list
     * constant is returned.
     */
    public Collection getExceptions()
        throws Exception {
        if (recurrenceExceptions == null) {
            if (exceptionsText == null) {
                recurrenceExceptions = CollectionUtils.EMPTY_LIST;
            } else {
                recurrenceExceptions = new ArrayList();
                Iterator iterator = TaggedListCodec.entries(exceptionsText);

                while (iterator.hasNext()) {
                    String s = (String) iterator.next();

                    recurrenceExceptions.add(s);
                }
            }
        }
        return recurrenceExceptions;
    }

    /**
     * Parses attendeesText into a map keyed by address on first call. If nothing is parsed, the
     * owner is added as an accepted organizer, so this never returns an empty map.
     */
    public Map getAttendees()
        throws Exception {
        if (attendees == null) {
            attendees = new HashMap();
            if (attendeesText != null) {
                Iterator iterator = TaggedListCodec.entriesFiltered(attendeesText, VAttendee.stringSerializableFactory);

                while (iterator.hasNext()) {
                    VAttendee vAttendee = (VAttendee) iterator.next();

                    attendees.put(vAttendee.getAddress(), vAttendee);
                }
            }
            if (attendees.size() == 0) {
                VAttendee vAttendee = new VAttendee(VAttendee.ROLE_ORGANIZER, VAttendee.STATUS_ACCEPTED, false, getOwner().getQualifiedName());

                attendees.put(vAttendee.getAddress(), vAttendee);
            }
        }
        return attendees;
    }

    /**
     * Returns the address of the first organizer met in the map's iteration order, or null if the
     * attendees include no organizer.
     */
    public String getOwnerAddress()
        throws Exception {
        for (VAttendee vAttendee : (Collection<VAttendee>) getAttendees().values()) {
            if (vAttendee.getRole() == VAttendee.ROLE_ORGANIZER) {
                return vAttendee.getAddress();
            }
        }
        return null;
    }

    public String getICalComment() {
        return iCalComment;
    }

    public void setICalComment(String s) {
        iCalComment = s;
    }
    /**
     * Transient and absent from writeValues and onRead, so it survives only on this object and is
     * lost across a save and load.
     */
    private transient String iCalComment;
    /**
     * -1 means not yet read. After the first read the value is cached for the whole process and
     * never refreshed.
     */
    private static long minimumDate = -1L;

    /**
     * An absent stored property gives 0, so every id passes the threshold. The value is compared
     * with item ids in applyTimeZone and toLocalTime, not with dates.
     */
    private static long getMinimumDate()
        throws Exception {
        if (minimumDate == -1L) {
            String string = StoredPropertyService.instance.getStoredProperty(CalendarTodo.storedPropertyKey);

            if (string == null) {
                minimumDate = 0L;
            } else {
                minimumDate = Long.parseLong(string);
            }
        }
        return minimumDate;
    }

    /**
     * For types 1 and 2 at or above the id threshold, this adds the user's zone offset at l. For
     * example, an offset of +7200000 turns 0 into 7200000. With b true, the result is then set to
     * 23:59:59 of that day in the zone named by a constant, and milliseconds are left as they
     * were. Other items are returned unchanged.
     */
    private long applyTimeZone(UserAccount userAccount, long l, boolean b)
        throws Exception {
        if (((getEventType() == 1) || (getEventType() == 2)) && (getId() >= getMinimumDate())) {
            TimeZone timeZone = CalendarService.getTimeZone(userAccount.getUserKey());

            l += timeZone.getOffset(l);
            if (b) {
                TimeZone timeZone2 = TimeZone.getTimeZone(CalendarTodo.strings13[0]);
                Calendar calendar = new GregorianCalendar(timeZone2);

                calendar.setTimeInMillis(l);
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                l = calendar.getTimeInMillis();
            }
        }
        return l;
    }

    public long getStartDate(UserAccount userAccount)
        throws Exception {
        return toLocalTime(userAccount, getStoredStartDate());
    }

    public long getEndDate(UserAccount userAccount)
        throws Exception {
        return toLocalTime(userAccount, getStoredEndDate());
    }

    /**
     * Subtracts the user's zone offset under the same conditions as applyTimeZone. It reverses the
     * shift only, not the end-of-day rounding.
     */
    private long toLocalTime(UserAccount userAccount, long l)
        throws Exception {
        if (((getEventType() == 1) || (getEventType() == 2)) && (getId() >= getMinimumDate())) {
            TimeZone timeZone = CalendarService.getTimeZone(userAccount.getUserKey());

            l -= timeZone.getOffset(l);
        }
        return l;
    }

    /**
     * Lets CalendarService pick the attendee entry for this user from the lazily parsed map.
     */
    public VAttendee getAttendeeForUser(UserAccount userAccount)
        throws Exception {
        return CalendarService.instance.getVAttendeeForUser(userAccount.getUserKey(), getAttendees());
    }
    private static QueryInfo factory = new QueryInfo();
    /**
     * Passed to syncAttachments when applyDatum syncs attachments.
     */
    public static String prodId;

    private static char[] toChars(String s) {
        char[] chArray = s.toCharArray();
        if (chArray.length < 2) {
            int i = 0;

            chArray[i] = (char) (chArray[i] ^ 0x2c);
        }
        return chArray;
    }

    // Decodes the string constants with a repeating five-value XOR key.
    private static String decode(char[] chArray) {
        int length = chArray.length;

        for (int index = 0; index < length; index++) {
            chArray[index] = (char) (chArray[index] ^
                    (new int[]{22, 122, 66, 127, 44})[index % 5]);
        }
        return (new String(chArray)).intern();
    }
    /**
     * Key of the stored property that getMinimumDate reads.
     */
    public static final String storedPropertyKey;
    public static final String tag;
    public static final String typeName;
    /**
     * Message, format and log texts, looked up by fixed index across this class. Changing an index
     * changes which text a call site uses.
     */
    private static String[] strings13 = new String[43];

    static {
        storedPropertyKey = decode(toChars(""));
        tag = decode(toChars(""));
        typeName = decode(toChars(""));
        strings13[0] = decode(toChars(""));
        strings13[1] = decode(toChars(""));
        strings13[2] = decode(toChars(""));
        strings13[3] = decode(toChars(""));
        strings13[4] = decode(toChars(""));
        strings13[5] = decode(toChars(""));
        strings13[6] = decode(toChars(""));
        strings13[7] = decode(toChars(""));
        strings13[8] = decode(toChars(""));
        strings13[9] = decode(toChars(""));
        strings13[10] = decode(toChars(""));
        strings13[11] = decode(toChars(""));
        strings13[12] = decode(toChars(""));
        strings13[13] = decode(toChars(""));
        strings13[14] = decode(toChars(""));
        strings13[15] = decode(toChars(""));
        strings13[16] = decode(toChars(""));
        strings13[17] = decode(toChars(""));
        strings13[18] = decode(toChars(""));
        strings13[19] = decode(toChars(""));
        strings13[20] = decode(toChars(""));
        strings13[21] = decode(toChars(""));
        strings13[22] = decode(toChars(""));
        strings13[23] = decode(toChars(""));
        strings13[24] = decode(toChars(""));
        strings13[25] = decode(toChars(""));
        strings13[26] = decode(toChars(""));
        strings13[27] = decode(toChars(""));
        strings13[28] = decode(toChars(""));
        strings13[29] = decode(toChars(""));
        strings13[30] = decode(toChars(""));
        strings13[31] = decode(toChars(""));
        strings13[32] = decode(toChars(""));
        strings13[33] = decode(toChars(""));
        strings13[34] = decode(toChars(""));
        strings13[35] = decode(toChars(""));
        strings13[36] = decode(toChars(""));
        strings13[37] = decode(toChars(""));
        strings13[38] = decode(toChars(""));
        strings13[39] = decode(toChars(""));
        strings13[40] = decode(toChars(""));
        strings13[41] = decode(toChars(""));
        strings13[42] = decode(toChars(""));
        prodId = decode(toChars(""));
    }
}
