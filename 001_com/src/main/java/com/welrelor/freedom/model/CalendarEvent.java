/*
 * Calendar entry as a tree node that holds its start and end instants, descriptive text, priority,
 * recurrence and reminder settings and attached items. `toString` hands the times to
 * `java.util.Date`, so they are epoch milliseconds. The title is kept both as the node name and in
 * its own field, and `setTitle` updates both. The stored record id lives in the node id, which
 * `hasEventId` and `setCreationDate` read and write through the base class.
 */
package com.welrelor.freedom.model;

import java.util.Date;

public class CalendarEvent extends TreeNode implements AttachmentHolder
{
    public long startTime;

    public long endTime;

    private long eventId;

    public String title;

    public String description;

    public String location;

    public boolean recurring;

    public boolean deleted;

    public boolean allDay;

    public int priority;

    /**
     * Transient, so it is left out when the object is serialized and reads back as false.
     */
    public transient boolean pending = false;

    private boolean weekDays[];

    private int recurrence;

    private Attachment2 attendees[];

    private long reminderTime;

    private int alarmType;

    /**
     * Priority values run from 0 (low) to 2 (high) and are stored in `priority`.
     */
    public static final int PRIORITY_HIGH = 2;

    public static final int PRIORITY_NORMAL = 1;

    public static final int PRIORITY_LOW = 0;

    /**
     * Status codes run from 0 (needs action) to 4 (cancelled); nothing in this class stores them.
     */
    public static final int STATUS_CANCELLED = 4;

    public static final int STATUS_DECLINED = 3;

    public static final int STATUS_ACCEPTED = 2;

    public static final int STATUS_TENTATIVE = 1;

    public static final int STATUS_NEEDS_ACTION = 0;

    public void setEventId(long absoluteId)
    {
        this.eventId = absoluteId;
    }

    public long getEventId()
    {
        return eventId;
    }

    public String toString()
    {
        // Produces "[content] start-end title", with both times formatted as `Date` values.
        return String.valueOf((new StringBuffer("[")).append(getContent()).append("] ").append(new Date(startTime)).append("-").append(new Date(endTime)).append(" ").append(title));
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through `getWeekDays`.
     */
    public void setWeekDays(boolean weekDays[])
    {
        this.weekDays = weekDays;
    }

    public boolean[] getWeekDays()
    {
        return weekDays;
    }

    public void setRecurrence(int recurrence)
    {
        this.recurrence = recurrence;
    }

    public int getRecurrence()
    {
        return recurrence;
    }

    public void setReminderTime(long reminderTime)
    {
        this.reminderTime = reminderTime;
    }

    public long getReminderTime()
    {
        return reminderTime;
    }

    public void setAlarmType(int alarmType)
    {
        this.alarmType = alarmType;
    }

    public int getAlarmType()
    {
        return alarmType;
    }

    public Attachment2[] getAttachments()
    {
        return attendees;
    }

    public void setAttachments(Attachment2 attendees[])
    {
        this.attendees = attendees;
    }

    public boolean isExpandable()
    {
        return false;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * The recurrence type (0 none, 1 daily, 2 weekly, 3 monthly, 4 yearly).
     */
    private int recurrenceType;

    public void setRecurrenceType(int recurrenceType)
    {
        this.recurrenceType = recurrenceType;
    }

    public int getRecurrenceType()
    {
        return recurrenceType;
    }

    /** The recurrence interval is kept as recurrence, its end as reminderTime. */
    public int getRecurrenceInterval()
    {
        return recurrence;
    }

    public long getRecurrenceEnd()
    {
        return reminderTime;
    }

    /**
     * The reminder delta of a stored event's view, whose eventId is the record id; a saved event
     * brings its delta as eventId (the controller sets it with setEventId).
     */
    private long reminderDelta;

    public long getReminderDelta()
    {
        return reminderDelta;
    }

    public void setReminderDelta(long reminderDelta)
    {
        this.reminderDelta = reminderDelta;
    }

    /** The stored event's record id is the node id. */
    public boolean hasEventId()
    {
        return hasNodeId();
    }

    /**
     * Despite its parameter, this only sets the node id, which `hasEventId` then reports through
     * `hasNodeId`.
     */
    public void setCreationDate(long recordId)
    {
        setNodeId(recordId);
    }

    /**
     * Renames the tree node as well, so the displayed name and `getTitle` stay the same.
     */
    public void setTitle(String title)
    {
        setName(title);
        this.title = title;
    }

    public CalendarEvent(String title)
    {
        super(title);
        // A new event starts with `recurrence` 1, which `getRecurrenceInterval` returns until it
        // is changed.
        recurrence = 1;
        this.title = title;
    }
}
