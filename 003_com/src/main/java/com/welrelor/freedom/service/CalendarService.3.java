package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.CalendarEventsCollection;
import com.welrelor.freedom.common.CalendarFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.ICalMailDatum;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.VCalendarAttachment;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.share.PageQuery;
import com.welrelor.freedom.sync.CalendarItem;
import com.welrelor.freedom.sync.CalendarTodo;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.DateUtil;
import com.welrelor.versit.VAttendee;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Calendar service: sends attendee and iCal mails, computes recurrence occurrences and reminder
 * times, and deletes, saves and completes events and tasks.
 */
public class CalendarService implements Service, TreePopulator {

    ServerContext session;
    AbstractLogger logger;
    PageQuery dataStore;
    public static final int DEFAULT_FLAG = 1;
    public static final String REPLY_ACTION;
    private static final String LOG_KEY;
    private static String[] TEXTS;

    /**
     * Each recipient gets the subject formatted in that recipient's language and a body rendered
     * from the event as that recipient sees it.
     */
    private void sendAttendeeMail(UserAccount account, CalendarTodo event, String msgKey, 
        Object[] msgParams, boolean includePart) throws Exception {
        int b_dbg__ = MailService.flag;
        Iterator iter = getRecipients(account, event, includePart);
        UserAccount recipient;
        while (iter.hasNext()) {
            recipient = (UserAccount)iter.next();
            MailDatum mailobj = new MailDatum();
            mailobj.from = account.getQualifiedName();
            mailobj.to = recipient.getQualifiedName();
            String lang = MessageCatalog.getMessageForUser(recipient.getUserId());
            mailobj.object = MessageCatalog.formatMessage(lang, msgKey, msgParams);
            //reuse describeEvent
            CalendarEventDatumJSP eventobj = (CalendarEventDatumJSP)event.toJsp(recipient, session);
            mailobj.message = describeEvent(recipient, eventobj, lang);
            MailService.instance.sendNewMail(account.getUserKey(), 
                    mailobj, 0, TEXTS[18]);
            if (b_dbg__ != 0) break;
        }
    }

    /**
     * True only when the account is among the attendees and its attendee entry has role 4. A
     * non-attendee gives false.
     */
    private boolean hasNonParticipantRole(UserAccount account, CalendarTodo eventobj)
    throws Exception {
        Map attendees = eventobj.getAttendees();
        String userAttend = getAttendeeAddressForUser(account, attendees);
        if (userAttend != null) {
            VAttendee attend = (VAttendee)attendees.get(userAttend);
            if (attend.getRole() == 4)
               return true;
        }
        return false;
    }

    private boolean isUserAttendee(UserAccount account, CalendarTodo eventobj)
    throws Exception {
        Map attendees = eventobj.getAttendees();
        if (getAttendeeAddressForUser(account, attendees) != null)
            return true;
        return false;
    }

    /**
     * @param eventobj event to attach as vCalendar
     * @param msgKey subject of the mail
     * @param account account the mail is built for
     */
    private ICalMailDatum buildICalMail(CalendarTodo eventobj,
       String msgKey, UserAccount account, String method) throws Exception {
        ICalMailDatum mailobj = new ICalMailDatum(method);
        mailobj.object = msgKey;
        mailobj.message = "";
        //fill the vCalendar object we attach to the mail
        CalendarEventDatum eventDatum =
            (CalendarEventDatum)eventobj.createDatum(account, session);
        CalendarDatum calDatum;
        // An event or task without a folder gets a fresh calendar datum instead of a lookup.
        if (eventobj.getParentId() == 0)      //calendar or task without folder
            calDatum = new CalendarDatum(TEXTS[108]);
        else
            calDatum = getCalendarForEvent(account.getUserKey(), eventobj.getId());
        // A missing calendar means the account cannot reach the event's calendar, so no mail is
        // built.
        if (calDatum == null)
            throw new FreedomSecurityException(TEXTS[100],
                    TEXTS[91] + account.getQualifiedName() +
                    TEXTS[109]);
        // The folder → calendar → event parent chain is set before the attachment is built from
        // eventDatum.
        calDatum.setWouldBeParent(new CalendarFolderDatum("c"));
        eventDatum.setWouldBeParent(calDatum);
        VCalendarAttachment vcal = new VCalendarAttachment(eventDatum);
        vcal.method = method;
        mailobj.setAttachments(new Attachment[] { vcal });
        return mailobj;
    }

    /**
     * Attendees are split into two address lists by joinAddresses. The first list gets the iCal
     * mail with the attachment, sent directly; the second gets a plain description mail. Nothing
     * is sent for an empty attendee list or an empty joined list.
     */
    private void sendICalMail(CalendarTodo eventobj,
            String msgKey, UserAccount account, String msgParam, String method)
            throws Exception {
        UserAccount ownerAccount = eventobj.getOwner();
        Collection attendees = getAttendeeList(eventobj, false);
        if (attendees.size() > 0) {
            String emailTo = joinAddresses(attendees, true, false);
            if (emailTo.length() > 0) {
                ICalMailDatum mailobj =
                    buildICalMail(eventobj, msgKey, account, method);
                mailobj.to = emailTo;
                String attendAccount = getAttendeeAddressForUser(account,
                    eventobj.getAttendees());
                MailService.instance.sendNewMailDirect(account.getUserKey(),
                    mailobj, attendAccount, -1, TEXTS[18]);
            }
            //reuse describeEvent
            CalendarEventDatumJSP eventobj2 = (CalendarEventDatumJSP)eventobj.toJsp(account, session);
            String emailTo2 = joinAddresses(attendees, false, true);
            if (emailTo2.length() > 0) {
                MailDatum mailobj = new MailDatum();
                mailobj.to = emailTo2;
                mailobj.object = msgKey;
                // msgParam is passed where describeEvent takes a language; processEventReply
                // passes the owner's language here.
                mailobj.message = describeEvent(ownerAccount, eventobj2, msgParam);
                MailService.instance.sendNewMail(account.getUserKey(), mailobj,
                    -1, TEXTS[18]);
            }
        }
    }

    /**
     * Calculates the end date of recurring event based on the given
     * occurrence and the nr of occurrencies.
     * @return long The calculated recurrency end date
     */
    public long calculateRecurrencyEndDateFromNumberOfOccurrencies(
        UserAccount account, 
        CalendarTodo eventobj, 
        Calendar occurrenceCal, 
        int firstSelectedDay) throws Exception {
        int bdbg__ = MailService.flag;
        // if the recurrence type is not repeating,
        // set the recurrency end date to zero
        if (eventobj.getRecurrenceType() == 0) {
            return 0;
        }
        // get the number of occurrences
        int numberOfOccurrencies = eventobj.getRecurrenceNumOccurrences();
        // A count of 0 means the recurrence is not limited by count, so no end date is derived and
        // 0 is returned, as for non-repeating events.
        if (numberOfOccurrencies == 0) return 0;
        //format used to match exception dates
        SimpleDateFormat sdf = new SimpleDateFormat(TEXTS[80]);
        //We will loop here, setting occurrenceCal to the last occurrence
        //providing the number of occurrencies
        for (int i = 1; i < numberOfOccurrencies; i += 1) {
            // occurrenceCal is the first occurrence, so count - 1 advances reach the last one. For
            // example, a count of 3 gives two advances and lands on the third occurrence. The
            // caller's Calendar is moved as well.
            occurrenceCal = getNextOccurrence(account, occurrenceCal, 
                eventobj, sdf, firstSelectedDay);
            // null means the recurrence end came before the counted occurrences, and the result is
            // then 0.
            if (occurrenceCal == null) return 0;
            if (logger.isLoggable(2)) logger.logMessageAt(2,
                TEXTS[79] + occurrenceCal.getTime());
            if (bdbg__ != 0) break;
        }
        //return the last occurrence
        return occurrenceCal.getTime().getTime();
    }

    // read config value as string and parse it, or return 0
    private int getConfiguredDelay(UserAccount account)
    throws Exception {
        // A missing or unparseable setting gives 0. Catching Throwable also turns errors into 0.
        String rdelay = (String) session.invokeWithThreeArgs(
            TEXTS[86], TEXTS[85],
            account.getUserKey(), TEXTS[106], TEXTS[107]);
        if (rdelay == null)
            return 0;
        try {
            return Integer.parseInt(rdelay);
        } catch (Throwable dummy) {
            return 0;
        }
    }

    /**
     * Returns the reminder time of the first occurrence whose reminder (occurrence minus reminder
     * delta) is still in the future. For example, a 15-minute delta with an occurrence at 10:00
     * and the time now 9:50 gives 9:45, which is past, so the next occurrence is tried. It returns
     * 0 when there is no positive delta, when a non-repeating event's reminder has passed, or when
     * the recurrence is exhausted. occurrenceCal is moved in place.
     */
    private long getRecurrenceEndMillis(
            UserAccount account, CalendarTodo eventobj, 
            Calendar occurrenceCal, SimpleDateFormat sdf, int firstSelectedDay) throws Exception {
        int bdbg__ = MailService.flag;
        if (logger.isLoggable(2))
            logger.logMessageAt(2, TEXTS[172] + eventobj.toString());
        //Note that it does account for exceptions.
        long lDate = 0;
        long reminduration = eventobj.getReminderDelta();
        if (reminduration > 0) {
            long curMillis = System.currentTimeMillis();
            while (true) {
                lDate = occurrenceCal.getTimeInMillis();
                lDate -= reminduration;  //reminder time before the occurrence
                if (lDate > curMillis) {
                    break;
                }
                //cancel request if event was declared non-recurring
                if (eventobj.getRecurrenceType() == 0) {
                    lDate = 0;
                    break;
                }
                occurrenceCal = getNextOccurrence(account, occurrenceCal, 
                    eventobj, sdf, firstSelectedDay);
                if (occurrenceCal == null) {
                    lDate = 0;
                    break;
                }
                if (bdbg__ != 0) break;
            }
        }
        if (logger.isLoggable(2))
            logger.logMessageAt(2, TEXTS[170] +
                eventobj.toString() + TEXTS[171] + new Date(lDate));
        return lDate;
    }


    /**
     * Finds the first occurrence from the start date of the event.
     */
    private Calendar getFirstOccurrence(UserAccount account, CalendarTodo eventobj, int firstSelectedDay) throws Exception {
        int bdbg__ = MailService.flag;
        // get interval
        int interval = eventobj.getRecurrenceInterval();
        // get week selection
        int weekSelection = eventobj.getRecurrenceWeekSelect();

        //get first occurrence
        TimeZone tz = getTimeZone(eventobj.getOwner().getUserKey());
        // Weekday and month fields are computed in the owner's time zone, not the acting
        // account's.
        Calendar occ = new GregorianCalendar(tz);
        occ.setTimeInMillis(eventobj.writeKeys(eventobj.getOwner()));

        // Types 0, 1, 3 and 4 start on the event's own start date unchanged.
        switch (eventobj.getRecurrenceType()) {
        case 0:
            break;
        case 1:
            break;
        case 2:
        { boolean[] daysOfWeek = eventobj.getDaysOfWeek();
          boolean flForceAdvance = false;
          int nextDayOfWeek = -1;
          int currentDayOfWeek = 
            DateUtil.indexOfWeekDay(occ.get(Calendar.DAY_OF_WEEK));
          for (int i = 0; i < daysOfWeek.length; i++) {
            if (daysOfWeek[i]) {
              if (nextDayOfWeek == -1)
                nextDayOfWeek = i;
              if (i >= currentDayOfWeek) {
                occ.set(Calendar.DAY_OF_WEEK, DateUtil.weekDayAt(i));
                flForceAdvance = true;
                if (bdbg__ == 0) break;
              }
            }
          }
          if (!flForceAdvance) {
            occ.set(Calendar.DAY_OF_WEEK, DateUtil.weekDayAt(nextDayOfWeek));
          }
        }
            break;
        case 3:
            break;
        case 4:
            break;
        case 5:
        {
            // This uses the event's firstSelectedDayIndex(), not the firstSelectedDay argument. It
            // moves forward day by day until the date is that weekday in the week-of-month given
            // by weekSelection.
            int dayOfWeek = DateUtil.weekDayAt(eventobj.firstSelectedDayIndex());
            // set to specified day
            while (occ.get(Calendar.DAY_OF_WEEK) != dayOfWeek ||
                    !DateUtil.isNthWeekdayOfMonth(occ, weekSelection)) {
                occ.add(Calendar.DAY_OF_MONTH, 1);
                if (bdbg__ != 0) break;
            }
            break;
        }
        case 6:
        {
            // get day of week
            int dayOfWeek = DateUtil.weekDayAt(eventobj.firstSelectedDayIndex());
            // get week selection
            int weekSel = eventobj.getRecurrenceWeekSelect();
            // The date must also fall in the selected month, so the scan can run for up to a year
            // of days.
            do {
                int month = occ.get(Calendar.MONTH);
                if (occ.get(Calendar.DAY_OF_WEEK) == dayOfWeek &&
                        DateUtil.indexOfMonth(month) == eventobj.getRecurrenceMonthSelect()) {
                    if (DateUtil.isNthWeekdayOfMonth(occ, weekSel)) {
                        break;
                    }
                }
                occ.add(Calendar.DAY_OF_MONTH, 1);
                if (bdbg__ != 0) break;
            } while (true);
            break;
        }
        case 7:
        {
            // set to weekday
            DateUtil.addDays(occ, weekSelection);
            // if occ before start calendar add month to bring into future
            if (occ.getTimeInMillis() < eventobj.writeKeys(account)) {
                // add a month
                occ.add(Calendar.MONTH, 1);
                // set to correct weekday
                DateUtil.addDays(occ, weekSelection);
            }
            break;
        }
        case 8:
        {
            // set to weekday
            DateUtil.addWeekdays(occ, weekSelection);
            // if occ before start calendar add month to bring into future
            if (occ.getTimeInMillis() < eventobj.writeKeys(account)) {
                // add a month
                occ.add(Calendar.MONTH, 1);
                // set to correct weekday
                DateUtil.addWeekdays(occ, weekSelection);
            }
            break;
        }
        case 9:
        {
            // set to weekday
            DateUtil.addWeekendDays(occ, weekSelection);
            // if occ before start calendar add month to bring into future
            if (occ.getTimeInMillis() < eventobj.writeKeys(account)) {
                // add a month
                occ.add(Calendar.MONTH, 1);
                // set to correct weekday
                DateUtil.addWeekendDays(occ, weekSelection);
            }
            break;
        }
        default:
        }
        // return the cal
        return occ;
    }

    /**
     * Finds next occurrence based on last date.
     */
    private Calendar getNextOccurrence(UserAccount account, 
            Calendar occ, CalendarTodo eventobj, SimpleDateFormat sdf, int firstSelectedDay) throws Exception {
        int bdbg__ = MailService.flag;
        boolean match = false;
        // get interval
        int interval = eventobj.getRecurrenceInterval();
        // get week selection
        int weekSelection = eventobj.getRecurrenceWeekSelect();
        while (!match) {
        switch (eventobj.getRecurrenceType()) {
            case 1:
                occ.add(Calendar.DAY_OF_MONTH, interval);
                match = true;
                if (bdbg__ != 0) break;
                // fall through
            case 2:

                while (true) {
                    if (match) {
                        break;
                    }
                    // lookup the end of the week
                    int endWeek = firstSelectedDay + 7;
                    // get the current day in the occurrence week
                    int nextWeekDay = DateUtil.indexOfWeekDay(occ.get(Calendar.DAY_OF_WEEK));
                    // number of days to go to end week
                    int daysLeft = endWeek - nextWeekDay - 1;
                    while (!match && daysLeft > 0) {
                        // add day
                        occ.add(Calendar.DAY_OF_MONTH, 1);
                        nextWeekDay += 1;
                        nextWeekDay %= 7; // wrap around the week
                        logger.getInstance().logMessageAt(
                            2, occ.getTime().toString());
                        // getDaysOfWeek() must have 7 entries indexed like
                        // DateUtil.indexOfWeekDay, because nextWeekDay wraps modulo 7.
                        if (eventobj.getDaysOfWeek()[nextWeekDay]) match = true;
                        daysLeft -= 1;
                        if (bdbg__ != 0) break;
                    }
                    if (match) {
                        break;
                    }
                    // not found this week - add weeks to repeat interval
                    occ.add(Calendar.DAY_OF_MONTH,
                            ((interval - 1) * 7) + 1);
                    logger.getInstance().logMessageAt(
                        2, occ.getTime().toString());
                    // check the match
                    if (eventobj.getDaysOfWeek()[DateUtil.indexOfWeekDay(occ.get(Calendar.DAY_OF_WEEK))])
                        match = true;
                }               
                break;
            case 3:
                occ.add(Calendar.MONTH, interval);
                match = true;
                if (bdbg__ == 0) break;
                // fall through
            case 4:
                occ.add(Calendar.YEAR, interval);
                match = true;
                if (bdbg__ == 0) break;
                // fall through
            case 5:
            {
                // remember the original calendar
                final Calendar original = (Calendar) occ.clone();
                // find date in a later month
                do {
                    // Stepping whole weeks keeps the weekday fixed, so only the week-of-month and
                    // the month need checking.
                    occ.add(Calendar.DAY_OF_MONTH, 7); // add a full week of days
                    if (occ.get(Calendar.MONTH) != original.get(Calendar.MONTH)) {
                        if (DateUtil.isNthWeekdayOfMonth(occ, weekSelection)) {
                            int monthsBetween = DateUtil.monthsBetween(occ, original);
                            // The month distance from the starting occurrence must be a multiple
                            // of interval. An interval of 0 would throw ArithmeticException here.
                            if (monthsBetween % interval == 0) {
                                match = true;
                            }
                        }
                    }
                    int iyear = occ.get(Calendar.YEAR);
                    // This caps the search when no date ever qualifies. The date returned then
                    // lies past year 5000.
                    if (iyear > 5000) {
                        match = true;    //stop searching
                        if (bdbg__ != 0) break;
                    }
                } while (!match);
                break;
            }
            case 6:
            {
                // save the original date time in the calendar
                final Calendar original = (Calendar) occ.clone();
                do {
                    occ.add(Calendar.DAY_OF_MONTH, 7); // add a full week of days
                    if (DateUtil.isNthWeekdayOfMonth(occ, weekSelection)) {
                        if (DateUtil.indexOfMonth(occ.get(Calendar.MONTH)) ==
                                eventobj.getRecurrenceMonthSelect()) {
                            match = true;
                        }
                    }
                    int iyear = occ.get(Calendar.YEAR);
                    if (iyear > 5000) {
                        match = true;    //stop searching
                        if (bdbg__ != 0) break;
                    }
                } while (!match);
                break;
            }
            case 7:
            {
                // remember original
                final Calendar original = occ;
                occ.add(Calendar.MONTH, interval);
                DateUtil.addDays(occ, weekSelection);
                match = true;
                if (bdbg__ == 0) break;
            }
            case 8:
            {
                final Calendar original = occ;
                // add interval months and set to correct weekday
                occ.add(Calendar.MONTH, interval);
                DateUtil.addWeekdays(occ, weekSelection);
                match = true;
                if (bdbg__ == 0) break;
            }
            case 9:
            {
                final Calendar original = occ;
                occ.add(Calendar.MONTH, interval);
                DateUtil.addWeekendDays(occ, weekSelection);
                match = true;
                break;
            }
        }
        //check if it's date exception
        String strOcc = sdf.format(occ.getTime());
        if (eventobj.getExceptions().contains(strOcc))
            match = false;
        if (bdbg__ != 0) break;
        } //while
        //no occurrence past the recurrence end
        final long resultMs = eventobj.writeValues(account);
        // Only end values above 2678400000 count as a recurrence end; an occurrence later than
        // such an end yields null, which callers treat as "no further occurrence".
        if (resultMs > 2678400000L && occ.getTimeInMillis() > resultMs) {
            occ = null;
        }
        return occ;
    }

    public void deleteEvent(UserKey userKey, long calId, long evId)
    throws Exception {
        UserAccount account = session.getSettings().getAccount(userKey);
        session.setState(2);
        deleteEventInternal(account, evId);
    }

    /**
     * Deletes an event. If requested, notifies the attendees by
     * iCal mail or sendIcalReply(), then logs the deletion.
     */
    private void processEventReply(UserAccount account, long evId,
        boolean sendMail)
    throws Exception {
        int blflag = MailService.flag;
        CalendarTodo eventInstance = null;
        try {
            // An event that no longer exists is not an error, and nothing is done.
            eventInstance = loadEvent(account.getUserKey(), evId, 4);
        } catch (FreedomObjectNotFoundException e) {
            //No error, we just have nothing to do here
            return;
        }
        UserAccount ownerAccount; //With whose name the calendar is stored
        CalendarItem ownerItem = (CalendarItem)eventInstance.loadParent();
        long ownerId = ownerItem.getResourceId();
        // A resource id of 0 means the calendar belongs to the acting account itself.
        if (ownerId == 0) {
            ownerAccount = account;
            if (blflag != 0) {
                ownerAccount = session.getSettings().getAccountById(ownerId);
            }
        } else {
            ownerAccount =  session.getSettings().getAccountById(ownerId);
        }
        UserAccount eventOwner = eventInstance.getOwner();

        try {
            // Mail is only attempted when sendMail is set and VirusScanService.enabled is true.
            if (VirusScanService.enabled && sendMail) {
                boolean flagSelf = ownerAccount.equals(eventOwner);
                String lang = MessageCatalog.getMessageForUser(eventOwner.getUserId());
                Object[] msgParams = {eventInstance.getName4()};
                String msgKey;
                if (eventInstance.getEventType() == 2) {
                    msgKey = TEXTS[6];
                    if (blflag != 0) {
                        msgKey = TEXTS[4];
                    }
                } else {
                    msgKey = TEXTS[4];
                }
                String mailObject = MessageCatalog.formatMessage(
                    lang, msgKey, msgParams);
                // Notifications go out only for recurring events or events whose end is still in
                // the future.
                if (eventInstance.getRecurrenceType() != 0
                    ||  eventInstance.getEndDate(eventOwner) > System.currentTimeMillis()) {
                    // An owner without role 4 sends an iCal reply; otherwise the iCal mail goes to
                    // the attendees.
                    if (hasNonParticipantRole(eventOwner, eventInstance) == false) {
                        sendIcalReply(account.getUserKey(), evId,
                            REPLY_ACTION, null, false);
                    } else {
                        //use ical technology
                        sendICalMail(eventInstance, mailObject, eventOwner,
                            lang, TEXTS[3]);
                        if (blflag != 0) {
                            sendIcalReply(account.getUserKey(), evId,
                                REPLY_ACTION, null, false);
                        }
                    }
                }
                if (eventInstance.isNotifyLinkers()) {
                    sendAttendeeMail(account, eventInstance, msgKey, msgParams, false);
                }
            }
        } catch (Throwable log) {
            session.logError(log);
            //Something went wrong during mail creation
        }

        // Attachments are saved and the change is logged while the event is still attached, and
        // only then is it removed from its parent.
        CalendarItem parentItem = (CalendarItem)eventInstance.loadParent();
        eventInstance.saveAttachments(eventInstance.getOwner(), session);
        logEventChange(eventInstance);
        parentItem.removeChild(eventInstance);
        if (eventInstance.getEventType() == 2) {
            Log.logLevel(33, TEXTS[2] +  eventInstance.getName4()
                     + TEXTS[5] + describeFolder(parentItem));
        } else {
            Log.logLevel(33, TEXTS[0] +  eventInstance.getName4()
            + TEXTS[5] + describeFolder(parentItem));
        }
        // The parent's cached entry is dropped so the deleted event is not served from cache.
        session.removeCachedValue(TEXTS[1] + 
            parentItem.getId());
        session.putCachedValue(LOG_KEY, Long.toString(account.getUserId()));
    }

    private void deleteEventInternal(UserAccount account, long evId) 
    throws Exception {
        processEventReply(account, evId, true);
    }
    
    private void logEventChange(CalendarTodo event) throws Exception {
        // Event type 2 is logged as operation 2, and all others as operation 1.
        int oper = event.getEventType() == 2
            ? 2
            : 1;
        RuntimeState.getService().invokeWithFourArgs(TEXTS[98], 
            TEXTS[99], event.getOwner().getUserKey(), 
            new Integer(oper), new Long(event.getParentId()),
            new Long(event.getId()));
    }

    /**
     * Binds the acting account with the given rights to the event's parent. An event without a
     * parent is returned with no binding.
     */
    private CalendarTodo loadEvent(UserKey userKey, long eventId, int rights) 
    throws Exception {
        UserAccount account = session.getSettings().getAccount(userKey);
        CalendarTodo eventInstance = (CalendarTodo) DatabaseManager.getObject(
            eventId, 10);
        CalendarItem parent = (CalendarItem)eventInstance.loadParent();
        if (parent != null) parent.bindAccount(account, rights);
        return eventInstance;
    }

    /**
     * calId is passed on as the event id. Security exceptions are logged and swallowed, while
     * other failures propagate.
     */
    public void deleteEventDirectForSyncML(UserKey userKey, long calId)
    throws Exception {
        UserAccount account = session.getSettings().getAccount(userKey);
        try {
            deleteEventInternal(account, calId);
        } catch (FreedomSecurityException fse) {
            session.logError(fse);
        }
    }

    /**
     * Saves and Updates Multiple Calendar Collection array
     *
     * @param currentUser means who is doing the saving.
     */
     public CalendarEventsCollection[] saveAnyEvent(
             UserKey currentUser, Datum obj, CalendarEventsCollection[] vEvent)
     throws Exception {
        // The Datum argument is not used.
        return saveAnyEvent(currentUser, vEvent);
     }

    /**
     * A failure on one event is logged and does not abort the batch. The returned collections
     * reflect what was actually stored.
     */
    public CalendarEventsCollection[] saveAnyEvent(
            UserKey currentUser, CalendarEventsCollection[] vEvent
    ) throws Exception {
        int blflag = MailService.flag;
        UserAccount account = session.getSettings().getAccount(currentUser);
        session.setState(2);
        for (int i = 0;i < vEvent.length; i++) {
            for (Enumeration event = vEvent[i].children(); 
                 event.hasMoreElements();) {
                //save the calendar event being changed
                CalendarEventDatum eventDatum =
                    (CalendarEventDatum)event.nextElement();

                if (eventDatum.isDeleted) {
                    try {
                        deleteEventInternal(account, eventDatum.getId());
                        vEvent[i].remove(eventDatum);    //skip it
                    } catch (Exception ex) {
                        session.logError(ex);
                    }
                    continue;
                }

                // If the event/task is not on the server, create it,
                // otherwise just save it.
                if (!eventDatum.isOnServer()) {
                    try {
                        // An id of 0 makes saveEventInternal create a new record, and the assigned
                        // id is written back into the datum.
                        eventDatum.setId(0);
                        CalendarTodo savedObj =
                            saveEventInternal(account, vEvent[i].calendarId, 0,
                                              eventDatum, true);
                        eventDatum.setId(savedObj.getId());
                    } catch (Exception ex) {
                        // A failed create is removed so the caller does not keep an event that
                        // exists only on its side.
                        vEvent[i].remove(eventDatum);//remove zombie events
                        session.logError(ex);
                    }
                } else {
                    try {
                        saveEventInternal(account, vEvent[i].calendarId, 0, 
                                          eventDatum, true);
                    } catch (Exception ex) {
                        // replace the sent event with the stored one
                        try {
                            CalendarItem topItem = (CalendarItem)findCalendar(
                                loadFolder(account), vEvent[i].calendarId)
                                .getItemOfType(1);
                            CalendarEventDatum savedDatum = (CalendarEventDatum)
                                fetchEvent(topItem, eventDatum.getId())
                                .createDatum(account, session);
                            vEvent[i].remove(eventDatum);
                            vEvent[i].insert(savedDatum);
                        } catch (Exception ex2) {
                        }
                        session.logError(ex);
                    }
                }
                if (blflag != 0) break;
            }
            if (blflag != 0) break;
        }
        return vEvent;
    }

    /**
     *
     * @param currentUser user key of the account who is doing the DELETE operation
     * @param eventIds ids of the events to delete
     */
    public void deleteEvents(UserKey currentUser, long[] eventIds)
    throws Exception {
        int blflag = MailService.flag;
        UserAccount account = session.getSettings().getAccount(currentUser);
        session.setState(2);
        // The first failure aborts the remaining ids, and earlier deletions stay.
        for (int i = 0; i < eventIds.length; i++) {
            deleteEventInternal(account, eventIds[i]);
            if (blflag != 0) break;
        }
    }
    
    /**
     * An internal method for setting an event to completed or not.
     */
    private void setEventsCompleted(UserKey userKey, long[] calId, long[] eventId, 
                boolean completed) throws Exception {
        int blflag = MailService.flag;
        session.setState(2);
        UserAccount account = session.getSettings().getAccount(userKey);
        // calId and eventId are parallel arrays, so calId needs at least as many entries as
        // eventId.
        for (int i = 0; i < eventId.length; i++) {
            CalendarItem topItem = (CalendarItem)findCalendar(
                loadFolder(account), calId[i]).getItemOfType(2);
            CalendarTodo event = lookupEvent(topItem, eventId[i]);
            CalendarEventDatum datum =
                (CalendarEventDatum)event.createDatum(event.getOwner(), session);
            if (completed) {
                datum.percentCompleted = 100;
                datum.setCompletedDate(System.currentTimeMillis());
                if (blflag != 0) {
                    datum.percentCompleted = 0;
                    datum.setCompletedDate(0);
                }
            } else {
                datum.percentCompleted = 0;
                datum.setCompletedDate(0);
            }
            // The change is written with the event's owner as owner and the acting account as
            // editor. A reply then follows if the event was accepted.
            event.loadFromDatum(event.getOwner(), account, session, datum);
            sendReplyIfAccepted(account, event);
            if (blflag != 0) break;
        }
    }
}
