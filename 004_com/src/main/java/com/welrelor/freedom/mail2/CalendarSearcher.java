package com.welrelor.freedom.mail2;

import com.welrelor.freedom.attachments.ShareableDatum;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.cache.TreePopulator;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.CalendarFolderDatum;
import com.welrelor.freedom.common.CalendarSearchParameters;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreeBusySlot;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.contactimport.FreeBusyCodec;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.folder.FreedomDataStore;
import com.welrelor.freedom.query.CalendarAttachmentHandler;
import com.welrelor.freedom.query.CalendarFolder;
import com.welrelor.freedom.query.MailMessage;
import com.welrelor.freedom.query.Settings;
import com.welrelor.freedom.query.SharedCalendarDatum;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.versit.VAttendee;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.mail.internet.InternetAddress;

/**
 * The calendar service of the newer server, called through CalendarSearcher.instance: the user's
 * calendar tree (a CalendarFolder root under the account, SharedCalendarDatum calendars, Settings
 * events and tasks under them), event and task lists and searches, free/busy times, iCalendar
 * publishing and the iCalendar replies and invitations that come in by mail.
 */
public class CalendarSearcher implements ServiceLifecycle, TreePopulator {
    public static CalendarSearcher instance;
    /** the start of the uid of an event made here */
    public static final String UID_PREFIX = "cal-";

    /** record types: the calendar root, a calendar, an event or task */
    private static final int ROOT_TYPE = 8;
    private static final int CALENDAR_TYPE = 9;
    private static final int EVENT_TYPE = 10;
    /** the account entry that holds the id of the user's calendar root */
    private static final String ROOT_KEY = "calendars";
    /** the user's calendar preferences (group UserPreferenceDatum.GROUP_CALENDAR) */
    private static final String PREF_TIMEZONE = "timezone";
    private static final String PREF_DEFAULT_CALENDAR = "defaultCalendar";
    private static final String PREF_SHOW_OTHER_PRIVATE = "showOtherPrivate";
    private static final String PREF_FREEBUSY_DAYS = "freeBusyDays";
    private static final int ETYPE_TASK = 2;
    private static final int AVAILABILITY_FREE = 3;
    private static final long DAY = 86400000L;

    private ServerContext context;

    public String getServiceName() {
        return CalendarSearcher.class.getName();
    }

    public void init(ServerContext context) throws Exception {
        this.context = context;
        instance = this;
    }

    public void destroy() throws Exception {
        instance = null;
    }

    private ServerContext context() {
        return context != null ? context : RuntimeContext.getContext();
    }

    private UserAccount findUser(UserKey key) throws Exception {
        return context().getServerConfig().findByKey(key);
    }

    /** The user's time zone: the preference, else the server's. */
    public static TimeZone getTimeZone(UserKey key) throws Exception {
        String zoneId = key == null || PreferenceService.instance == null ? null
            : PreferenceService.instance.getUserPreference(key, UserPreferenceDatum.GROUP_CALENDAR, PREF_TIMEZONE);
        return zoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId);
    }

    /** The user's calendar root; made with a first calendar, which new events go to, the first time. */
    private CalendarFolder getRoot(UserAccount user) throws Exception {
        CalendarFolder root = new CalendarFolder(new CalendarFolderDatum(CalendarDatum.rootNameMyCalendar), user);
        long rootId = user.getLong(ROOT_KEY);
        if (rootId == 0) {
            user.shareWith(ROOT_KEY, root);
            SharedCalendarDatum first = new SharedCalendarDatum(new CalendarDatum(CalendarDatum.rootNameMyCalendar), user);
            root.addChild(first);
            PreferenceService.instance.setUserPreference(user.getUserKey(), UserPreferenceDatum.GROUP_CALENDAR,
                PREF_DEFAULT_CALENDAR, Long.toString(first.getId()));
        } else {
            root.setId(rootId);
        }
        root.clearParent();
        return root;
    }

    /** The calendar with this id (0: the one new events go to) in the user's tree. */
    private SharedCalendarDatum findCalendar(UserAccount user, long id) throws Exception {
        CalendarFolder root = getRoot(user);
        if (id == 0)
            id = getDefaultCalendarIdsForNewEvents(user.getUserKey());
        TreeItem calendar = root.loadObject(id, CALENDAR_TYPE);
        if (!(calendar instanceof SharedCalendarDatum) || calendar.getParentId() != root.getId())
            throw new FreedomObjectNotFoundException(id);
        return (SharedCalendarDatum) calendar;
    }

    /** The calendar that a calendar of the user's tree stands for: itself, or the shared one it links to. */
    private SharedCalendarDatum resolve(UserAccount user, long id, int access) throws Exception {
        ShareableDatum target = findCalendar(user, id).followLink(access);
        target.checkAccess(user, access);
        return (SharedCalendarDatum) target;
    }

    public Datum populateTree(UserAccount user) throws Exception {
        CalendarFolder root = getRoot(user);
        Datum tree = root.buildDatum(user, context());
        for (Iterator it = root.listChildrenOfType(CALENDAR_TYPE).iterator(); it.hasNext();)
            tree.insert(((TreeItem) it.next()).buildDatum(user, context()));
        return tree;
    }

    public Datum getTree(UserKey key) throws Exception {
        return populateTree(findUser(key));
    }

    public CalendarDatum getCalendar(UserKey key, long id, int access) throws Exception {
        UserAccount user = findUser(key);
        return (CalendarDatum) resolve(user, id, access).buildDatum(user, context());
    }

    public CalendarDatum getCalendarNoResolve(UserKey key, long id) throws Exception {
        UserAccount user = findUser(key);
        return (CalendarDatum) findCalendar(user, id).buildDatum(user, context());
    }

    public CalendarDatum getCalendarByName(UserKey key, String name) throws Exception {
        UserAccount user = findUser(key);
        TreeItem calendar = getRoot(user).findChildByName(name, CALENDAR_TYPE);
        if (calendar == null)
            throw new FreedomObjectNotFoundException(name);
        return (CalendarDatum) calendar.buildDatum(user, context());
    }

    /** Makes a calendar (a link when the datum carries link data); names are unique in the tree. */
    public CalendarDatum createCalendar(UserKey key, CalendarDatum datum) throws Exception {
        UserAccount user = findUser(key);
        CalendarFolder root = getRoot(user);
        if (root.findChildByName(datum.getName(), CALENDAR_TYPE) != null)
            throw new FreedomException(datum.getName());
        SharedCalendarDatum calendar = new SharedCalendarDatum(datum, user);
        if (calendar.isLinked())
            calendar.setColorCode(((SharedCalendarDatum) calendar.followLink(1)).getColorCode());
        root.addChild(calendar);
        FreedomDataStore.invalidateCache(user.getTreeId());
        return (CalendarDatum) calendar.buildDatum(user, context());
    }

    public void updateCalendar(UserKey key, long id, String name, String colorCode) throws Exception {
        UserAccount user = findUser(key);
        TreeItem named = getRoot(user).findChildByName(name, CALENDAR_TYPE);
        if (named != null && named.getId() != id)
            throw new FreedomException(name);
        SharedCalendarDatum calendar = findCalendar(user, id);
        calendar.setName(name);
        calendar.setColorCode(colorCode);
        FreedomDataStore.invalidateCache(user.getTreeId());
    }

    /** Deletes the calendars with their events; a link goes without the calendar it links to. */
    public void deleteCalendars(UserKey key, long[] ids) throws Exception {
        UserAccount user = findUser(key);
        for (int i = 0; i < ids.length; i++)
            deleteCalendar(findCalendar(user, ids[i]));
        FreedomDataStore.invalidateCache(user.getTreeId());
    }

    private void deleteCalendar(SharedCalendarDatum calendar) throws Exception {
        if (!calendar.isLinked()) {
            List events = calendar.listChildrenOfType(EVENT_TYPE);
            for (int i = 0; i < events.size(); i++)
                calendar.removeChild((TreeItem) events.get(i));
        }
        TreeItem parent = calendar.loadParent();
        if (parent != null)
            parent.removeChild(calendar);
    }

    /** A resource account's own calendar (isPasswordExpired marks a resource, see UserAccount.toUserDatum); others name theirs in a preference (0 when none or not a number). */
    public long getDefaultCalendarIdsForNewEvents(UserKey key) throws Exception {
        UserAccount user = findUser(key);
        if (user.isPasswordExpired())
            return getResourceCalendar(user).getId();
        String value = PreferenceService.instance.getUserPreference(key, UserPreferenceDatum.GROUP_CALENDAR, PREF_DEFAULT_CALENDAR);
        if (value == null)
            return 0;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            context().getLogger().logException(2, e);
            return 0;
        }
    }

    private SharedCalendarDatum getResourceCalendar(UserAccount resource) throws Exception {
        CalendarFolder root = getRoot(resource);
        List calendars = root.listChildrenOfType(CALENDAR_TYPE);
        if (!calendars.isEmpty())
            return (SharedCalendarDatum) calendars.get(0);
        CalendarDatum datum = new CalendarDatum(resource.getLoginName());
        datum.idresource = resource.getUserId();
        SharedCalendarDatum calendar = new SharedCalendarDatum(datum, resource);
        root.addChild(calendar);
        return calendar;
    }

    /** Whether the user sees the private events of others in shared calendars (a preference). */
    public boolean showOtherPrivate(UserKey key) throws Exception {
        String value = PreferenceService.instance.getUserPreference(key, UserPreferenceDatum.GROUP_CALENDAR, PREF_SHOW_OTHER_PRIVATE);
        return value != null && value.equalsIgnoreCase("true");
    }

    /**
     * The events and tasks of the calendars as the user sees them, each with the id of the calendar
     * as the caller named it; private entries of others are left out unless showOtherPrivate.
     */
    private List loadEvents(UserAccount user, long[] calendarIds) throws Exception {
        boolean showPrivate = showOtherPrivate(user.getUserKey());
        List result = new ArrayList();
        for (int i = 0; i < calendarIds.length; i++) {
            SharedCalendarDatum calendar = resolve(user, calendarIds[i], 1);
            for (Iterator it = calendar.listChildrenOfType(EVENT_TYPE).iterator(); it.hasNext();) {
                Settings event = (Settings) it.next();
                boolean own = event.fetch().equals(user);
                if (event.isPrivate() && !own && !showPrivate)
                    continue;
                CalendarEventDatumJSP datum = (CalendarEventDatumJSP) event.toJspDatum(user, context());
                datum.calendarId = calendarIds[i];
                datum.lastModified = event.getModifiedTime();
                result.add(datum);
            }
        }
        return result;
    }

    /** Orders by a field (0 title, 1 start, 2 end, 3 percent done, 4 priority), descending when direction is 0. */
    private static void sort(List events, final int field, int direction) {
        Comparator order = new Comparator() {
            public int compare(Object o1, Object o2) {
                CalendarEventDatumJSP a = (CalendarEventDatumJSP) o1, b = (CalendarEventDatumJSP) o2;
                switch (field) {
                    case 0: return String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title));
                    case 2: return Long.compare(a.end_date, b.end_date);
                    case 3: return a.percentCompleted - b.percentCompleted;
                    case 4: return a.priority - b.priority;
                    default: return Long.compare(a.start_date, b.start_date);
                }
            }
        };
        Collections.sort(events, direction == 0 ? Collections.reverseOrder(order) : order);
    }

    /** The tasks of the calendars; state 0 leaves out the completed ones. */
    public CalendarEventDatumJSP[] getAllTasks(UserKey key, long[] calendarIds, int sortField, int direction, int state)
            throws Exception {
        List tasks = new ArrayList();
        for (Iterator it = loadEvents(findUser(key), calendarIds).iterator(); it.hasNext();) {
            CalendarEventDatumJSP datum = (CalendarEventDatumJSP) it.next();
            if (datum.etype == ETYPE_TASK && (state != 0 || datum.percentCompleted < 100))
                tasks.add(datum);
        }
        sort(tasks, sortField, direction);
        return (CalendarEventDatumJSP[]) tasks.toArray(new CalendarEventDatumJSP[tasks.size()]);
    }

    /** The events (not tasks) of the calendars, sorted as getAllTasks sorts. */
    public CalendarEventDatumJSP[] getAllEvents(UserKey key, long[] calendarIds, int sortField, int direction)
            throws Exception {
        List events = new ArrayList();
        for (Iterator it = loadEvents(findUser(key), calendarIds).iterator(); it.hasNext();) {
            CalendarEventDatumJSP datum = (CalendarEventDatumJSP) it.next();
            if (datum.etype != ETYPE_TASK)
                events.add(datum);
        }
        sort(events, sortField, direction);
        return (CalendarEventDatumJSP[]) events.toArray(new CalendarEventDatumJSP[events.size()]);
    }

    /** The events (not tasks) of the calendars that overlap the time range. */
    private List getEventsInRange(UserAccount user, long[] calendarIds, long from, long to) throws Exception {
        List events = new ArrayList();
        for (Iterator it = loadEvents(user, calendarIds).iterator(); it.hasNext();) {
            CalendarEventDatumJSP datum = (CalendarEventDatumJSP) it.next();
            if (datum.etype != ETYPE_TASK && datum.start_date < to && datum.end_date > from)
                events.add(datum);
        }
        return events;
    }

    private static boolean matches(CalendarEventDatumJSP e, CalendarSearchParameters p, long created) {
        if (e.etype == ETYPE_TASK ? !p.getSearchTasks() : !p.getSearchEvents())
            return false;
        if (p.getOnlyNonCompleted() && e.etype == ETYPE_TASK && e.percentCompleted >= 100)
            return false;
        if (p.getAny() != null)
            return p.getAny().isMatch(e.title) || p.getAny().isMatch(e.description) || p.getAny().isMatch(e.location);
        if (p.getTitle() != null && !p.getTitle().isMatch(e.title)
                || p.getLocation() != null && !p.getLocation().isMatch(e.location)
                || p.getDescription() != null && !p.getDescription().isMatch(e.description))
            return false;
        if (p.getBefore() != null && e.start_date >= p.getBefore().getTime()
                || p.getAfter() != null && e.end_date <= p.getAfter().getTime())
            return false;
        if (p.getCreatedBefore() != null && created >= p.getCreatedBefore().getTime()
                || p.getCreatedAfter() != null && created <= p.getCreatedAfter().getTime())
            return false;
        return !(p.getLastChangedBefore() != null && e.lastModified >= p.getLastChangedBefore().getTime()
                || p.getLastChangedAfter() != null && e.lastModified <= p.getLastChangedAfter().getTime());
    }

    /** The events and tasks of the calendars that match, sorted, from start on, at most count. */
    public DatumExt[] searchRawEvents(UserKey key, CalendarSearchParameters search, long[] calendarIds,
            int start, int count, int sortField, int direction) throws Exception {
        UserAccount user = findUser(key);
        List found = new ArrayList();
        for (int i = 0; i < calendarIds.length; i++) {
            SharedCalendarDatum calendar = resolve(user, calendarIds[i], 1);
            for (Iterator it = calendar.listChildrenOfType(EVENT_TYPE).iterator(); it.hasNext();) {
                Settings event = (Settings) it.next();
                CalendarEventDatumJSP datum = (CalendarEventDatumJSP) event.toJspDatum(user, context());
                datum.calendarId = calendarIds[i];
                datum.lastModified = event.getModifiedTime();
                if (matches(datum, search, event.getCreatedTime()))
                    found.add(datum);
            }
        }
        sort(found, sortField, direction);
        List page = new ArrayList();
        for (int i = Math.max(start, 0); i < found.size() && page.size() < count; i++) {
            CalendarEventDatumJSP datum = (CalendarEventDatumJSP) found.get(i);
            page.add(new DatumExt(datum, datum.calendarId));
        }
        return (DatumExt[]) page.toArray(new DatumExt[page.size()]);
    }

    public DatumExt[] searchEvents(UserKey key, CalendarSearchParameters search, long[] calendarIds,
            int start, int count, int sortField, int direction) throws Exception {
        return searchRawEvents(key, search, calendarIds, start, count, sortField, direction);
    }

    /** The address under which the user stands among the attendees: login, identity or alias; null if none. */
    public String getAttendeeAddressForUser(UserAccount user, Map attendees) throws Exception {
        String own = user.getQualifiedName();
        if (attendees.containsKey(own))
            return own;
        for (Iterator it = MailManager.instance.getIdentities(user.getUserKey()).values().iterator(); it.hasNext();) {
            String address = ((MailIdentity) it.next()).getFromAddress();
            if (address != null && attendees.containsKey(address))
                return address;
        }
        for (Iterator it = attendees.keySet().iterator(); it.hasNext();) {
            String address = (String) it.next();
            UserAccount named = context().getServerConfig().findByName(address);
            if (named != null && named.equals(user))
                return address;
        }
        return null;
    }

    /**
     * The busy times of the owner's calendars in the range, merged; events marked free and those the
     * owner declined or is not in are left out.
     */
    private FreeBusySlot[] getFreeBusySlots(UserAccount owner, long from, long to, String excludeUid) throws Exception {
        long[] calendarIds;
        if (owner.isPasswordExpired()) {
            calendarIds = new long[] {getResourceCalendar(owner).getId()};
        } else {
            List calendars = getRoot(owner).listChildrenOfType(CALENDAR_TYPE);
            calendarIds = new long[calendars.size()];
            for (int i = 0; i < calendarIds.length; i++)
                calendarIds[i] = ((TreeItem) calendars.get(i)).getId();
        }
        List slots = new ArrayList();
        for (Iterator it = getEventsInRange(owner, calendarIds, from, to).iterator(); it.hasNext();) {
            CalendarEventDatumJSP datum = (CalendarEventDatumJSP) it.next();
            if (excludeUid != null && excludeUid.equals(datum.uid) || datum.getAvailability() == AVAILABILITY_FREE)
                continue;
            Map attendees = datum.getAttendees();
            if (!attendees.isEmpty()) {
                String address = getAttendeeAddressForUser(owner, attendees);
                if (address == null)
                    continue;
                int status = ((VAttendee) attendees.get(address)).getStatus();
                if (status == 1 || status == 3 || status == 5)
                    continue;
            }
            FreeBusySlot slot = new FreeBusySlot();
            slot.start = datum.start_date;
            slot.end = datum.end_date;
            slot.availability = datum.getAvailability();
            slot.mergeInto(slots);
        }
        return (FreeBusySlot[]) slots.toArray(new FreeBusySlot[slots.size()]);
    }

    /**
     * One row per address: the availability of each slot of the given length from start to end
     * (3: free); a row of -1 when the address is no user here.
     */
    public int[][] getFreeBusyTable(UserKey key, String[] addresses, long start, long end, long slotLength,
            String excludeUid) throws Exception {
        int[][] table = new int[addresses.length][];
        for (int a = 0; a < addresses.length; a++) {
            int[] row = new int[(int) ((end - start) / slotLength)];
            UserAccount owner = findByAddress(addresses[a]);
            FreeBusySlot[] busy = owner == null ? null : getFreeBusySlots(owner, start, end, excludeUid);
            for (int i = 0; i < row.length; i++) {
                row[i] = busy == null ? -1 : AVAILABILITY_FREE;
                long slotStart = start + i * slotLength;
                for (int j = 0; busy != null && j < busy.length; j++)
                    if (busy[j].start < slotStart + slotLength && busy[j].end > slotStart)
                        row[i] = busy[j].availability;
            }
            table[a] = row;
        }
        return table;
    }

    private UserAccount findByAddress(String address) throws Exception {
        String plain = new InternetAddress(address).getAddress();
        UserAccount user = context().getServerConfig().findByName(plain);
        if (user == null && plain.indexOf('@') > 0)
            user = context().getServerConfig().findByName(plain.substring(0, plain.indexOf('@')));
        return user;
    }

    /**
     * Writes the events and tasks of the calendars as iCalendar. Mode 0 writes all; other modes
     * leave out the private entries that are not the user's own.
     */
    public void publishICalendarStream(UserKey key, long[] calendarIds, Writer writer, int mode) throws Exception {
        writeCalendars(findUser(key), calendarIds, writer, mode);
    }

    private int writeCalendars(UserAccount user, long[] calendarIds, Writer writer, int mode) throws Exception {
        int written = 0;
        for (int i = 0; i < calendarIds.length; i++) {
            SharedCalendarDatum calendar = resolve(user, calendarIds[i], 1);
            for (Iterator it = calendar.listChildrenOfType(EVENT_TYPE).iterator(); it.hasNext();) {
                Settings event = (Settings) it.next();
                if (mode != 0 && event.isPrivate() && !event.fetch().equals(user))
                    continue;
                writer.write(event.toICal(user, context()));
                written++;
            }
        }
        writer.flush();
        return written;
    }

    /** Writes one calendar as iCalendar: all of it for its owner, without others' private entries else. */
    public int exportCalendar(UserKey key, long calendarId, Writer writer) throws Exception {
        UserAccount user = findUser(key);
        int mode = findCalendar(user, calendarId).followLink(1).fetch().equals(user) ? 0 : 2;
        return writeCalendars(user, new long[] {calendarId}, writer, mode);
    }

    /** Writes the user's busy times from yesterday on, for the days of a preference (60 if none). */
    public void publishFreeBusyStream(UserKey key, Writer writer) throws Exception {
        UserAccount user = findUser(key);
        String value = PreferenceService.instance.getUserPreference(key, UserPreferenceDatum.GROUP_CALENDAR, PREF_FREEBUSY_DAYS);
        int days = 60;
        try {
            if (value != null)
                days = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            context().getLogger().logException(2, e);
        }
        long start = System.currentTimeMillis() - DAY;
        long end = start + (days + 1) * DAY;
        FreeBusyCodec.writeFreeBusy(user.getQualifiedName(), getFreeBusySlots(user, start, end, null), start, end,
            getTimeZone(key), writer, null);
    }

    /** The event of the user's calendars with this uid; null if none. */
    private Settings findEventByUid(UserAccount user, String uid) throws Exception {
        for (Iterator c = getRoot(user).listChildrenOfType(CALENDAR_TYPE).iterator(); c.hasNext();) {
            SharedCalendarDatum calendar = (SharedCalendarDatum) c.next();
            if (calendar.isLinked())
                continue;
            for (Iterator it = calendar.listChildrenOfType(EVENT_TYPE).iterator(); it.hasNext();) {
                Settings event = (Settings) it.next();
                if (uid.equals(event.getUid()))
                    return event;
            }
        }
        return null;
    }

    /**
     * Takes the iCalendar parts of a message that came in for the user: a reply sets the sender's
     * answer on the user's event of that uid, a cancel deletes it, and an invitation or update is
     * stored in (or updates) the user's calendar unless the stored copy is newer.
     */
    public void processIncomingICal(MailMessage message, File messageFile) throws Exception {
        UserAccount user = message.fetch();
        for (Iterator parts = message.open().iterator2(); parts.hasNext();) {
            Object part = parts.next();
            if (!(part instanceof CalendarAttachmentHandler))
                continue;
            CalendarAttachmentHandler handler = (CalendarAttachmentHandler) part;
            CalendarEventDatum incoming;
            try {
                incoming = (CalendarEventDatum) handler.loadDatumFrom(user, context(), messageFile).buildDatum(user, context());
            } catch (Exception e) {
                context().getLogger().logException(2, e);
                continue;
            }
            if (incoming.uid == null)
                continue;
            String method = handler.getMethod();
            Settings existing = findEventByUid(user, incoming.uid);
            if (existing != null && existing.getSequence() > incoming.sequence)
                continue;
            if ("REPLY".equalsIgnoreCase(method)) {
                InternetAddress[] from = InternetAddress.parseHeader(message.getFrom(), false);
                if (existing == null || from.length == 0)
                    continue;
                String sender = from[0].getAddress().toLowerCase();
                VAttendee answer = (VAttendee) incoming.getAttendees().get(sender);
                if (answer == null)
                    continue;
                CalendarEventDatum stored = (CalendarEventDatum) existing.buildDatum(user, context());
                stored.getAttendees().put(sender, answer);
                existing.update(user, user, context(), stored);
            } else if ("CANCEL".equalsIgnoreCase(method)) {
                if (existing != null)
                    existing.loadParent().removeChild(existing);
            } else if (existing != null) {
                existing.update(user, user, context(), incoming);
            } else {
                findCalendar(user, 0).addChild(new Settings(user, user, context(), incoming));
            }
            FreedomDataStore.invalidateCache(user.getTreeId());
        }
    }

    /** A resource made anew under another id keeps its calendars: they move to the new account. */
    public void resourceRenamed(long oldId, long newId, String newName) throws Exception {
        UserAccount oldResource = context().getServerConfig().fetchById(oldId);
        UserAccount newResource = context().getServerConfig().fetchById(newId);
        CalendarFolder newRoot = getRoot(newResource);
        List calendars = getRoot(oldResource).listChildrenOfType(CALENDAR_TYPE);
        for (int i = 0; i < calendars.size(); i++) {
            SharedCalendarDatum calendar = (SharedCalendarDatum) calendars.get(i);
            if (calendar.getResourceId() == oldId) {
                calendar.setResourceId(newId);
                calendar.setName(newName);
            }
            newRoot.addChild(calendar);
        }
        FreedomDataStore.invalidateCache(newResource.getTreeId());
    }

    /** A deleted resource's calendars go with it. */
    public void resourceDeleted(UserKey key, long resourceId) throws Exception {
        UserAccount resource = context().getServerConfig().fetchById(resourceId);
        List calendars = getRoot(resource).listChildrenOfType(CALENDAR_TYPE);
        for (int i = 0; i < calendars.size(); i++)
            deleteCalendar((SharedCalendarDatum) calendars.get(i));
        FreedomDataStore.invalidateCache(resource.getTreeId());
    }
    /** An event or task by its id, checked for the access level on its calendar. */
    private Settings loadEvent(UserAccount user, long eventId, int access) throws Exception {
        Settings event = (Settings) ConnectionManager.requireObjectById(eventId, EVENT_TYPE);
        ((SharedCalendarDatum) event.loadParent()).checkAccess(user, access);
        return event;
    }

    /** An event or task as iCalendar (for a device that synchronizes). */
    public String getVCalData(UserKey key, long eventId) throws Exception {
        UserAccount user = findUser(key);
        return loadEvent(user, eventId, 1).toICal(user, context());
    }

    /**
     * Stores an event that a device sent: over the stored one of its id (in the calendar given, or
     * the stored one's when 0), or new in the calendar (the default one when it is gone).
     */
    public CalendarEventDatum saveEventDirectForSyncML(UserKey key, CalendarEventDatum datum, long calendarId)
            throws Exception {
        UserAccount user = findUser(key);
        Settings existing = null;
        if (datum.getId() != 0) {
            try {
                existing = loadEvent(user, datum.getId(), 2);
            } catch (FreedomObjectNotFoundException e) {
                existing = null;
            }
        }
        if (existing != null && (calendarId == 0 || existing.getParentId() == calendarId)) {
            existing.update(user, existing.fetch(), context(), datum);
            FreedomDataStore.invalidateCache(user.getTreeId());
            return (CalendarEventDatum) existing.buildDatum(user, context());
        }
        SharedCalendarDatum calendar;
        try {
            calendar = resolve(user, calendarId, 2);
        } catch (FreedomObjectNotFoundException e) {
            calendar = resolve(user, 0, 2);
        }
        Settings event = new Settings(user, calendar.fetch(), context(), datum);
        calendar.addChild(event);
        if (existing != null)
            existing.loadParent().removeChild(existing);
        FreedomDataStore.invalidateCache(user.getTreeId());
        return (CalendarEventDatum) event.buildDatum(user, context());
    }
}
