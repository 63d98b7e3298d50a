package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.ShareEntry;
import com.welrelor.freedom.datum.ShareableDatum;
import com.welrelor.freedom.model.CalendarEvent;
import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.persistency.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * A calendar, type code 9: a shareable folder whose children are CalendarEventDatum. It declares
 * no table of its own. Its view is a SharedCalendar; a linked calendar is writable only when the
 * owner's share grants write access, and cannot be shared again.
 */
public class CalendarDatum extends ShareableDatum {

    /** Ascending start date. */
    private static final Comparator BY_START = new Comparator() {
        public int compare(Object a, Object b) {
            long x = ((CalendarEvent) a).startTime;
            long y = ((CalendarEvent) b).startTime;
            return x < y ? -1 : (x > y ? 1 : 0);
        }
    };

    public CalendarDatum() {
    }

    public CalendarDatum(SharedCalendar calendar, UserAccount account) throws Exception {
        super(calendar, account);
    }

    protected String getDatumType() {
        return SharedCalendar.CALENDAR_TYPE;
    }

    public String getShareGroup() {
        // Sharing group name under which calendars are shared and linked.
        return SharedCalendar.CALENDARS_FOLDER_NAME;
    }

    public TreeNode createView(UserAccount account, ServerContext context) throws Exception {
        SharedCalendar view = new SharedCalendar(getName());
        if (isPersisted())
            view.getSharing().shares = getShares();
        if (isLinked()) {
            view.getSharing().link = getShareRules();
            ShareEntry share = getLinkedShare();
            view.writable = share != null && share.hasPermission(SharedCalendar.PERMISSION_WRITE);
            view.shareable = false;
        }
        view.setNodeId(getRecordId());
        return view;
    }

    /**
     * The views of the first maxItems events that start at or after start, by start date.
     */
    public TreeNode[] findRecent(UserAccount account, ServerContext context, long start, int maxItems) throws Exception {
        List events = collectEvents(account, context, start, Long.MAX_VALUE, false);
        if (events.size() > maxItems)
            events = events.subList(0, maxItems);
        return (TreeNode[]) events.toArray(new TreeNode[events.size()]);
    }

    /**
     * The views of the events that start in [start, end) or that started before start and end
     * after it, by start date.
     */
    public TreeNode[] findByRange(UserAccount account, ServerContext context, long start, long end) throws Exception {
        List events = collectEvents(account, context, start, end, true);
        return (TreeNode[]) events.toArray(new TreeNode[events.size()]);
    }

    private List collectEvents(UserAccount account, ServerContext context, long start, long end, boolean overlapping) throws Exception {
        List events = new ArrayList();
        for (Iterator it = getChildren2(); it.hasNext();) {
            Object child = it.next();
            if (child instanceof CalendarEventDatum) {
                CalendarEventDatum event = (CalendarEventDatum) child;
                long s = event.getStartDate();
                if ((s >= start && s < end) || (overlapping && s < start && event.getEndDate() > start))
                    events.add(event.createView(account, context));
            }
        }
        Collections.sort(events, BY_START);
        return events;
    }

    protected int getType() {
        return 9;
    }

    public String getTableName2() {
        return null;
    }

    protected TableInfo getMetadata() {
        return null;
    }
}
