package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.CalendarEvent;
import com.welrelor.freedom.model.ExtendedEvent;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * An event or task of a calendar, type code 10, with its own row in CALENDAREVENTDATUM. Its title
 * is the datum's name; its reminders are CalendarReminderDatum children.
 * The event type is 0 for a timed event, 1 for a full-day event, 2 for a task. The recurrence
 * type is 0 (none), 1 (every n days), 2 (every n weeks on the marked weekdays), 3 (monthly) or
 * 4 (yearly); a recurrence end of 0 means no end.
 */
public class CalendarEventDatum extends Datum {
    private static TableInfo schema = new TableInfo();

    private long startDate;
    private long endDate;
    private String location;
    private String description;
    private int eventType;
    private boolean hasDueDate;
    private boolean completed;
    private int recurrenceType;
    private boolean[] recurrenceDays = new boolean[7];
    private long recurrenceEnd;
    private int recurrenceInterval;
    private long reminderDelta;

    public CalendarEventDatum() {
    }

    /**
     * A new event of the calendar owned by owner, filled from the view that account sent.
     */
    public CalendarEventDatum(UserAccount account, UserAccount owner, ServerContext context, CalendarEvent event) throws Exception {
        super(event, owner);
        applyRecord(account, owner, context, event);
    }

    /**
     * Takes the values of the view, in the form the calendar pages fill it: priority is the event
     * type, deleted marks a task without due date, recurring a completed task, the event id the
     * reminder delta, recurrence and reminder time the recurrence interval and end.
     */
    public void applyRecord(UserAccount account, UserAccount owner, ServerContext context, CalendarEvent event) throws Exception {
        setName(event.title != null ? event.title : event.getName());
        startDate = event.startTime;
        endDate = event.endTime;
        location = event.location;
        description = event.description;
        eventType = event.priority;
        hasDueDate = !event.deleted;
        completed = event.recurring;
        recurrenceType = event.getRecurrenceType();
        recurrenceDays = new boolean[7];
        boolean[] days = event.getWeekDays();
        for (int i = 0; days != null && i < days.length && i < 7; i++) {
            recurrenceDays[i] = days[i];
        }
        recurrenceInterval = event.getRecurrenceInterval();
        recurrenceEnd = event.getRecurrenceEnd();
        reminderDelta = event.getEventId();
        markModified();
    }

    /**
     * The view of the event; reminderMinutes carries the id of the calendar that holds it.
     */
    public TreeNode createView(UserAccount ua, ServerContext context) throws Exception {
        ExtendedEvent event = new ExtendedEvent(getName());
        event.setNodeId(getId());
        event.title = getName();
        event.startTime = getStartDate();
        event.endTime = getEndDate();
        event.location = getDescription();
        event.description = getLocation();
        event.priority = getEventType();
        event.deleted = !hasDueDate;
        event.recurring = completed;
        event.setRecurrenceType(getRecurrenceType());
        event.setWeekDays(getRecurrenceDays());
        event.setRecurrence(getRecurrenceInterval());
        event.setReminderTime(getRecurrenceEnd());
        event.setEventId(getId());
        event.setReminderDelta(getReminderDelta());
        event.reminderMinutes = getParentId();
        return event;
    }

    /**
     * The view that the services hand out for editing and listing (an ExtendedEvent).
     */
    public TreeNode createChangeRequest(UserAccount ua, ServerContext context) throws Exception {
        return createView(ua, context);
    }

    /**
     * Drops the pending reminders of the event, so none is sent for an event that is removed.
     */
    public void refresh(UserAccount account, ServerContext context) throws Exception {
        List reminders = new ArrayList();
        for (Iterator it = getChildren2(); it.hasNext();) {
            Object child = it.next();
            if (child instanceof CalendarReminderDatum) {
                reminders.add(child);
            }
        }
        for (Iterator it = reminders.iterator(); it.hasNext();) {
            removeChild((Datum) it.next());
        }
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
        markModified();
    }

    public long getStartDate() {
        checkSession();
        return startDate;
    }

    public long getEndDate() {
        checkSession();
        return endDate;
    }

    /**
     * The event's notes and its location under the names the reminder mail reads them by
     * (CalendarService.buildReminder shows getLocation as the notes, getDescription as the location).
     */
    public String getLocation() {
        checkSession();
        return description;
    }

    public String getDescription() {
        checkSession();
        return location;
    }

    public int getEventType() {
        checkSession();
        return eventType;
    }

    public boolean isCompleted() {
        checkSession();
        return completed;
    }

    public int getRecurrenceType() {
        checkSession();
        return recurrenceType;
    }

    public boolean[] getRecurrenceDays() {
        checkSession();
        return recurrenceDays.clone();
    }

    public long getRecurrenceEnd() {
        checkSession();
        return recurrenceEnd;
    }

    public int getRecurrenceInterval() {
        checkSession();
        return recurrenceInterval;
    }

    public long getReminderDelta() {
        checkSession();
        return reminderDelta;
    }

    public String toString() {
        try {
            return "[" + getId() + "] " + new Date(startDate) + "-" + new Date(endDate) + " " + getName();
        } catch (Exception ex) {
            return super.toString();
        }
    }

    protected int getType() {
        return 10;
    }

    public String getTableName2() {
        return "CALENDAREVENTDATUM";
    }

    protected TableInfo getMetadata() {
        return schema;
    }

    /**
     * Declaration, read and write order must stay aligned with the table's column order.
     */
    protected void declareIdField(FieldNameVisitor v) {
        super.declareIdField(v);
        v.addFieldName("start_date");
        v.addFieldName("end_date");
        v.addFieldName("location");
        v.addFieldName("description");
        v.addFieldName("etype");
        v.addFieldName("has_due_date");
        v.addFieldName("completed");
        v.addFieldName("rectype");
        for (int i = 0; i < 7; i++) {
            v.addFieldName("recdayofweek" + i);
        }
        v.addFieldName("recenddate");
        v.addFieldName("recinterval");
        v.addFieldName("reminderdelta");
    }

    protected void checkIdMatches(PersistentReader r) throws Exception {
        super.checkIdMatches(r);
        startDate = r.readTimeMillis();
        endDate = r.readTimeMillis();
        location = r.readString();
        description = r.readString();
        eventType = r.readInt();
        hasDueDate = r.readBoolean();
        completed = r.readBoolean();
        recurrenceType = r.readInt();
        recurrenceDays = new boolean[7];
        for (int i = 0; i < 7; i++) {
            recurrenceDays[i] = r.readBoolean();
        }
        recurrenceEnd = r.readTimeMillis();
        recurrenceInterval = r.readInt();
        reminderDelta = r.readLong();
    }

    protected void writeExtraFields(PersistentWriter w) throws Exception {
        super.writeExtraFields(w);
        w.writeTimestamp(startDate);
        w.writeTimestamp(endDate);
        w.writeString(location);
        w.writeString(description);
        w.writeInt(eventType);
        w.writeBoolean(hasDueDate);
        w.writeBoolean(completed);
        w.writeInt(recurrenceType);
        for (int i = 0; i < 7; i++) {
            w.writeBoolean(recurrenceDays[i]);
        }
        w.writeTimestamp(recurrenceEnd);
        w.writeInt(recurrenceInterval);
        w.writeLong(reminderDelta);
    }
}
