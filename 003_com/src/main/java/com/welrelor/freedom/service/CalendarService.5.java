package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.CalendarSearchParameters;
import com.welrelor.freedom.common.DateSearchParameter;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.DirectLink;
import com.welrelor.freedom.common.FreeBusySlot;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.ICalMailDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.data.DataCache;
import com.welrelor.freedom.embed.EmbeddedLinkCodec;
import com.welrelor.freedom.embed.ReferenceHeaderCodec;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.sql.TextStatement;
import com.welrelor.freedom.sync.CalendarAttachmentDatum;
import com.welrelor.freedom.sync.CalendarItem;
import com.welrelor.freedom.sync.CalendarSearchDao;
import com.welrelor.freedom.sync.CalendarTodo;
import com.welrelor.freedom.sync.MailItem;
import com.welrelor.mail.MailUtil;
import com.welrelor.sql.ListQuery;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;
import com.welrelor.versit.VAttendee;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.internet.InternetAddress;

public class CalendarService implements Service, TreePopulator {

    ServerContext session;
    AbstractLogger logger;
    DataCache dataCache;
    private static final String REQUEST_PREFERENCE_KEY;
    private CalendarSearchDao eventSearcher;
    public static final int DEFAULT_MODE = 1;
    public static final String ACCEPTED;
    public static final String ACTION_DECLINE;
    public static final String ACTION_TENTATIVE;
    private TextStatement beanFactory = new TextStatement(CalendarService.js[169]);
    private static Pattern[] attendeePatterns;
    private static String[] js;

    public DatumExt[] searchRawEvents(UserKey key, CalendarSearchParameters search, long[] calendarIds, int ignore1, int ignore2, int offset, int max) throws Exception {
        UserAccount user = session.getSettings().getAccount(key);

        if (calendarIds.length == 0)
            return new DatumExt[0];
        long[] resolvedIds = getResolvedIds(calendarIds);

        List s = eventSearcher.search(offset, max, resolvedIds, ignore1, ignore2, search);
        DatumExt[] results = new DatumExt[s.size()];
        int count = 0;
        CalendarTodo ev;
        long originalId;
        for (Iterator i = s.iterator();i.hasNext();) {
            ev = (CalendarTodo) i.next();

            // must convert the resolved calendar ids back unresolved ones
            originalId = calendarIds[indexOf(resolvedIds, ev.getCalendarId())];

            results[count++] = new DatumExt(ev.toJsp(user, session), originalId);
        }

        return results;

    }

    public long[] getAllCalendarIds(UserKey key, boolean makeResolved) throws Exception {
        Datum folderData = buildFolderTree(session.getSettings().getAccount(key), false);
        long[] calendarIds = new long[folderData.numChildren()];
        int c = 0;
        for (Enumeration e = folderData.children();e.hasMoreElements();) {
            Datum child = (Datum) e.nextElement();
            calendarIds[c++] = child.getId();
        }

        if (makeResolved)
            return getResolvedIds(calendarIds);
        else
            return calendarIds;
    }

    /**
     * Return the events and tasks created or changed within the passed in dates.
     * A date of 0 is not used as a limit.
     * @param calIds the calendars to get the events from, or null for all of them.
     */

    public DatumExt[] getEventsInDateRange(UserKey key, long[] calIds, boolean calendar, boolean todo, long createdBf, long createdAf, long changedBf, long changedAf) throws Exception {
        if (logger.isLoggable(154))
            logger.logMessageAt(154, js[183] + calendar + js[184] + todo
                           + js[182] + new Date(createdAf)
                           + js[181] + new Date(createdBf)
                           + js[180] + new Date(changedAf)
                           + js[181] + new Date(changedBf));

        if (calIds == null) {
            Datum folderData = getTree(key);
            calIds = new long[folderData.numChildren()];
            int c = 0;
            Enumeration e = folderData.children();
            for (;e.hasMoreElements();) {
                Datum child = (Datum) e.nextElement();
                calIds[c++] = child.getId();
            }
        }
        CalendarSearchParameters pd = new CalendarSearchParameters();

        if (changedBf != 0) pd.setLastChangedBefore(new DateSearchParameter(changedBf, 0));
        if (changedAf != 0) pd.setLastChangedAfter(new DateSearchParameter(changedAf, 1));
        if (createdBf != 0) pd.setCreatedBefore(new DateSearchParameter(createdBf, 0));
        if (createdAf != 0) pd.setCreatedAfter(new DateSearchParameter(createdAf, 1));

        pd.setSearchEvents(calendar);
        pd.setSearchTasks(todo);

        DatumExt[] events = searchRawEvents(key, pd, calIds, 0, -1, 0, 1);

        return events;
    }

    public String getVCalData(UserKey key, long eventId) throws Exception {
        session.prepare(1);

        CalendarTodo dto = (CalendarTodo) DatabaseManager.getObject(eventId, 10);

        UserAccount user = session.getSettings().getAccount(key);

        return dto.describe(user, session);
    }

    public CalendarEventDatum saveEventDirectForSyncML(UserKey key, CalendarEventDatum obj, long calId) throws Exception {
        String defaultResourcesPref = UserPreferenceService.instance.getUserPreference(key, js[201], js[200]);
        boolean getWorkflows = defaultResourcesPref != null && defaultResourcesPref.equalsIgnoreCase(js[20]);

        // without a calendar id the event is saved into the calendar of the existing event
        try {
            if (calId == 0) {
                CalendarTodo origEvent = loadEvent(key, obj.getId(), 2);
                return saveEvent(key, origEvent.getCalendarId(), obj, getWorkflows);
            } else {
                return saveEvent(key, calId, obj, getWorkflows);
            }
        } catch (FreedomObjectNotFoundException onf) {
            return saveEvent(key, 0L, obj, getWorkflows);
        }
    }

    public DateFormat getDateFormat(UserKey key, boolean withTime) throws Exception {
        String dateFormat = (String) session.invokeWithFiveArgs(js[86], js[125], key, js[106], js[122], js[123], js[119]);
        if (withTime) {
            dateFormat += ' ' + (String) session.invokeWithFiveArgs(js[86], js[125], key, js[106], js[126], js[120], js[121]);
            dateFormat += js[124];
        }

        DateFormat df = new SimpleDateFormat(dateFormat, MessageCatalog.parseLocale(MessageCatalog.getUserLocaleName(key)));
        df.setTimeZone(getTimeZone(key));
        return df;
    }

    public void processIncomingICal(MailItem mime, File attachmentsFile) throws Exception {
        if (!VirusScanService.enabled) {
            return;
        }

        UserAccount user = mime.getUser();
        UserKey key = user.getUserKey();
        String locale = MessageCatalog.getLocaleNameById(user.getUserId());
        String subjectPrefix = "[" + MessageCatalog.getString(locale, js[29]) + js[58];

        for (Iterator i = mime.getAttachmentList().iterator(); i.hasNext();) {
            Object att = i.next();
            if (!(att instanceof CalendarAttachmentDatum))
                continue;

            session.getLogger().logMessageAt(141, js[62] + user.getQualifiedName());
            CalendarAttachmentDatum cadatum = (CalendarAttachmentDatum) att;
            CalendarTodo calendarDatum = null;

            try {
                calendarDatum = (CalendarTodo) cadatum.loadFromFile(user, session, attachmentsFile);
            } catch (Throwable buge) {
                session.getLogger().logErrorMessageAt(140, js[45], buge);
                continue;
            }

            String method = cadatum.getMethod();

            session.getLogger().logMessageAt(141, js[46] + method);

            String calendarUid = calendarDatum.getUid();
            if (calendarUid == null) {
                session.getLogger().logMessageAt(141, js[66] + mime.getFrom() + js[35] + method + ')');
                return;
            }

            session.getLogger().logMessageAt(141, js[24] + calendarUid);

            InternetAddress[] addr = MailUtil.parseAddressList(mime.getFrom());
            if (addr.length == 0) {
                session.getLogger().logMessageAt(141, js[47] + mime.getFrom());
                return;
            }

            String from = addr[0].getAddress().toLowerCase();

            /// get attendee back from this address to update the status

            Map jattendees = calendarDatum.getAttendees();
            VAttendee vatt = (VAttendee) jattendees.get(from);

            if (vatt == null) {
                // match the sender by common name found in the mail headers
                String headers = mime.getHeaders();

                for (int j = 0; j < attendeePatterns.length && vatt == null; j++) {
                    Pattern pattern = attendeePatterns[j];
                    Matcher m = pattern.matcher(headers);
                    if (m.find()) {
                        String cn = m.group(1);
                        for (Iterator it = jattendees.values().iterator(); it.hasNext() && vatt == null;) {
                            VAttendee jattendee = (VAttendee) it.next();
                            if (cn.equalsIgnoreCase(jattendee.getCn())) {
                                vatt = jattendee;
                                vatt.setAddress(from);
                                jattendees.remove(vatt);
                                jattendees.put(vatt.getAddress(), vatt);
                            }
                        }
                    }
                }
            }

            if (vatt == null) {
                // unknown sender, so add it as a new attendee of the event
                Log.logLevel(141, js[55] + from);
                vatt = new VAttendee(4, 2, true, from);
                jattendees.put(from, vatt);
            }

            CalendarTodo originalEvent = null;
            CalendarItem cal = null;
            ListQuery lsiQuery = beanFactory.createQuery();
            lsiQuery.setParameter(1, calendarUid);
            boolean isCalendarEvent = false;
            for (Iterator it = lsiQuery.openCursor(); it.hasNext() && !isCalendarEvent;) {
                CalendarTodo someDto = (CalendarTodo) it.next();

                CalendarDatum calDto = getCalendarForEvent(key, someDto.getObjectId());
                if (calDto != null) {
                    cal = (CalendarItem) DatabaseManager.getObject(calDto.getId(), 9);

                    // need to make sure its not a resource!
                    if (someDto.getOwner().equals(user)) {
                        originalEvent = someDto;
                        if (((CalendarItem) originalEvent.getParent()).getResourceId() == 0L || user.isResource()) {
                            isCalendarEvent = true;
                        }
                        continue;
                    }

                    if (originalEvent == null)
                        originalEvent = someDto;
                }
            }
            lsiQuery.close();

            if (method.equalsIgnoreCase(js[42]) && originalEvent != null && !originalEvent.getOwner().equals(user) && cal != null) {
                String requestPref = UserPreferenceService.instance.getUserPreference(key, REQUEST_PREFERENCE_KEY, js[53]);
                if (requestPref != null && requestPref.equalsIgnoreCase(js[20]) && getDefaultCalendarIdsForNewEvents(key) != cal.getObjectId()) {
                    originalEvent = null;
                }
            }

            if (originalEvent != null && originalEvent.getSequence() > calendarDatum.getSequence()) {
                session.getLogger().logMessageAt(141, js[33] + originalEvent.getSequence());
                return;
            }

            if (method.equalsIgnoreCase(js[38])) {
                if (originalEvent == null) {
                    session.getLogger().logMessageAt(141, js[57] + calendarUid);
                    return;
                }

                VAttendee old = (VAttendee) originalEvent.getAttendees().get(from);

                if (old == null) {
                    session.getLogger().logMessageAt(141, js[43] + from);
                    return;
                }

                boolean isTask = originalEvent.getEventType() == 2;
                originalEvent.getAttendees().put(from, vatt);

                int status = vatt.getStatus();

                int percentCompleted = -1;
                if (isTask && (status == 2 || status == 4)) {
                    int reportedPercent = calendarDatum.getPercentCompleted();

                    if (reportedPercent > 0) {
                        percentCompleted = reportedPercent;
                        originalEvent.setPercentCompleted(reportedPercent);
                        originalEvent.setCompletionDate(calendarDatum.getCompletionDate());
                    }
                }

                originalEvent.update();

                String replyMessage;
                switch (status) {
                    case 2: {
                        if (isTask) {
                            if (percentCompleted == 100)
                                replyMessage = MessageCatalog.formatMessage(locale, js[17], new Object[] { originalEvent.getSummary() });
                            else
                                replyMessage = MessageCatalog.formatMessage(locale, js[51], new Object[] { originalEvent.getSummary() });
                        } else
                            replyMessage = MessageCatalog.formatMessage(locale, js[48], new Object[] { originalEvent.getSummary() });
                    }
                    break;
                    case 3: {
                        if (isTask)
                            replyMessage = MessageCatalog.formatMessage(locale, js[39], new Object[] { originalEvent.getSummary() });
                        else
                            replyMessage = MessageCatalog.formatMessage(locale, js[50], new Object[] { originalEvent.getSummary() });
                    }
                    break;
                    case 4: {
                        if (isTask)
                            replyMessage = MessageCatalog.formatMessage(locale, js[56], new Object[] { originalEvent.getSummary() });
                        else
                            replyMessage = MessageCatalog.formatMessage(locale, js[63], new Object[] { originalEvent.getSummary() });
                    }
                    break;
                    case 5: {
                        if (isTask)
                            replyMessage = MessageCatalog.formatMessage(locale, js[44], new Object[] { vatt.getDelegatedTo(), originalEvent.getSummary() });
                        else
                            replyMessage = MessageCatalog.formatMessage(locale, js[28], new Object[] { vatt.getDelegatedTo(), originalEvent.getSummary() });
                    }
                    break;
                    default:
                        replyMessage = js[52] + from + js[59] + vatt.getStatus();
                        AbstractLogger.getInstance().logMessageAt(0, replyMessage);
                }

                if (percentCompleted != -1 && percentCompleted != 100) {
                    String progress = MessageCatalog.getString(locale, js[49]) + js[41] + Integer.toString(percentCompleted) + js[22];
                    replyMessage += js[54] + progress;
                }

                subjectPrefix += replyMessage;

                String comment = calendarDatum.getICalComment();
                if (comment != null)
                    subjectPrefix += js[54] + comment + ")";

                mime.setSubject(subjectPrefix);

                String ref = EmbeddedLinkCodec.toMarkup(new DirectLink(js[10], buildIdXml(originalEvent.getObjectId())));
                String headers = StringUtils.nullToEmpty(mime.getHeaders());
                headers += js[61] + ref;
                mime.setHeaders(headers);

                return;
            }

            if (method.equalsIgnoreCase(js[42])) {
                // check if this attendee has this user listed
                String userAddress = getAttendeeAddressForUser(user, calendarDatum.getAttendees());

                if (userAddress == null) {
                    session.getLogger().logMessageAt(141, js[67] + user.getQualifiedName());
                    return;
                }

                VAttendee me = (VAttendee) calendarDatum.getAttendees().get(userAddress);

                boolean isInsert = calendarDatum.getSequence() == 0;

                if (user.isResource()) {
                    String failureReason = null;

                    if (calendarDatum.getEventType() == 2) {
                        failureReason = MessageCatalog.getString(locale, js[25]);
                    }

                    UserAccount booker = ReferenceHeaderCodec.findReference(mime.getHeaders());

                    if (booker == null) {
                        failureReason = MessageCatalog.getString(locale, js[31]);
                    } else {

                        // an update of the same event does not conflict with itself

                        String ignoreUid = originalEvent == null ? null : originalEvent.getUid();

                        FreeBusySlot[] slots = getFreeBusySlots(booker.getUserKey(), user, calendarDatum.getStartDate(user), calendarDatum.getEndDate(user), ignoreUid);

                        if (slots == null) {
                            failureReason = MessageCatalog.getString(locale, js[40]);
                        } else if (slots.length > 0) {
                            failureReason = MessageCatalog.getString(locale, js[64]);
                        }
                    }

                    if (failureReason != null) {
                        // reply and quit
                        me.setStatus(3);

                        if (me.getRsvp()) {
                            String body = MessageCatalog.formatMessage(locale, js[21], new Object[] { failureReason });
                            calendarDatum.setICalComment(failureReason);
                            ICalMailDatum reply = buildICalMail(calendarDatum, body, user, js[38]);
                            reply.to = from;
                            MailService.instance.sendNewMailDirect(key, reply, userAddress, -1L, js[18]);
                        }

                        if (originalEvent != null && ((CalendarItem) originalEvent.getParent()).getResourceId() == user.getUserId()) {
                            // so the event gets deleted via the normal mechanism.
                            deleteEvent(originalEvent.getOwner(), originalEvent.getObjectId(), false);
                        }
                        return;
                    }
                }

                if (originalEvent == null) {
                    long calendarId;
                    try {
                        calendarId = getDefaultCalendarIdsForNewEvents(key);
                    } catch (FreedomObjectNotFoundException fonf) {
                        logger.logErrorMessageAt(140, js[60] + user.getQualifiedName(), fonf);
                        return;
                    }

                    originalEvent = calendarDatum;

                    // if the user is a resource create the event as the domain registration user...
                    UserAccount newOwner = user.isResource() ? session.getSettings().getDomainAccount(user.getDomainId()) : user;
                    CalendarItem calendar;
                    try {
                        calendar = getCalendarPSE(newOwner.getUserKey(), calendarId, 2);
                    } catch (FreedomObjectNotFoundException fonf) {
                        logger.logErrorMessageAt(140, js[37] + user.getQualifiedName(), fonf);
                        return;
                    }

                    calendar.addEvent(originalEvent);
                } else {
                    // wipe over the imported event
                    CalendarEventDatum newEventDto = (CalendarEventDatum) calendarDatum.toDatum(user, this.session);
                    originalEvent.loadFromDatum(originalEvent.getOwner(), user, session, newEventDto);
                }

                if (user.isResource()) {
                    // a resource accepts the booking itself
                    me.setStatus(2);

                    if (me.getRsvp()) {
                        // send the reply.
                        ICalMailDatum reply = buildICalMail(originalEvent, MessageCatalog.getString(locale, js[68]), user, js[38]);
                        reply.to = from;
                        MailService.instance.sendNewMailDirect(key, reply, userAddress, -1L, js[18]);
                    }
                } else {
                    boolean isTaskTemplate = originalEvent.getEventType() == 2;
                    if (isTaskTemplate) {
                        if (isInsert)
                            subjectPrefix += MessageCatalog.formatMessage(locale, js[34], new Object[] { originalEvent.getSummary() });
                        else
                            subjectPrefix += MessageCatalog.formatMessage(locale, js[27], new Object[] { originalEvent.getSummary() });
                    } else {
                        if (isInsert)
                            subjectPrefix += MessageCatalog.formatMessage(locale, js[26], new Object[] { originalEvent.getSummary() });
                        else
                            subjectPrefix += MessageCatalog.formatMessage(locale, js[65], new Object[] { originalEvent.getSummary() });
                    }

                    mime.setSubject(subjectPrefix);

                    String summary = buildEventSummary(user, (CalendarEventDatumJSP) originalEvent.toJsp(user, session), locale);

                    String link = EmbeddedLinkCodec.toMarkup(new DirectLink(MessageCatalog.getString(locale, js[10]), buildIdXml(originalEvent.getObjectId())));
                    String headers = StringUtils.nullToEmpty(mime.getHeaders());
                    headers += js[61] + link;

                    link = EmbeddedLinkCodec.toMarkup(new DirectLink(MessageCatalog.getString(locale, js[32]), buildIdAndStringXml(originalEvent.getObjectId(), ACCEPTED)));
                    headers += link;

                    link = EmbeddedLinkCodec.toMarkup(new DirectLink(MessageCatalog.getString(locale, js[23]), buildIdAndStringXml(originalEvent.getObjectId(), ACTION_DECLINE)));
                    headers += link;

                    link = EmbeddedLinkCodec.toMarkup(new DirectLink(MessageCatalog.getString(locale, js[36]), buildIdAndStringXml(originalEvent.getObjectId(), ACTION_TENTATIVE)));
                    headers += link;
                    mime.setContent(summary, null, headers);
                }
                return;
            }

            if (method.equalsIgnoreCase(js[3]) && originalEvent != null) {
                String cancelMessage;
                if (originalEvent.getEventType() == 2) {
                    cancelMessage = MessageCatalog.formatMessage(locale, js[30], new Object[] { originalEvent.getSummary() });
                } else {
                    cancelMessage = MessageCatalog.formatMessage(locale, js[19], new Object[] { originalEvent.getSummary() });
                }

                subjectPrefix += cancelMessage;
                mime.setSubject(subjectPrefix);
                deleteEvent(user.isResource() ? session.getSettings().getDomainAccount(user.getDomainId()) : user, originalEvent.getObjectId(), false);
                return;
            }

            // only the first calendar attachment is handled
            return;
        }
    }
}
