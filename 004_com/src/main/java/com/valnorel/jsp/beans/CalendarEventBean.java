/*
 * Wraps one calendar event for JSP pages. setSourceBean stores the event and fills the bean's
 * property map with flags and action URLs; the getters derive further values on demand. Recurrence
 * exception dates, the current user's attendee entry and the other-attendees summary are each
 * computed on first use and cached in fields. setSourceBean must therefore run before any getter,
 * since every getter reads ce. The summary text builds on getSortedAttendees and getMyAttendee,
 * and every property key and URL parameter comes from the strings table.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.ArrayUtils;
import com.welrelor.util.PropertyDecorator;
import com.welrelor.versit.VAttendee;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

public class CalendarEventBean extends DynamicBean
    implements PropertyDecorator{

    /**
     * Eventually recurring calendar event
     */
    private CalendarEventDatum ce;

    /**
     * Parsed dates of the event's recurrence exceptions; null until getrecurrencyExceptionDates
     * first fills it.
     */
    private Collection recurrencyExceptionDates;

    //the attendee matching the current user
    private VAttendee myvatt;
    /**
     * Separates "not searched yet" from "searched, not found": myvatt stays null for a
     * non-attendee, and without this flag the lookup would repeat on every call.
     */
    private boolean myvattSearched;

    /** Calculated string of other attendees */
    private String otherAttendeesCalculatedString;

    public CalendarEventBean() {}

    public Object getPropertyDecoratedObject(){
        return ce;
    }

    /**
     * Entry point that getters depend on. The first flag is true only when the event is private
     * and its parent, cast to CalendarDatum, is linked. The other flags cover etype 2, ownership
     * and whether a reminder is set, alongside four action URLs.
     */
    public void setSourceBean(CalendarEventDatumJSP ce) throws Exception{
        this.ce = ce;
        put(strings[5], (this.ce.isPrivate() && ((CalendarDatum) this.ce.getAParent()).isLinked()) );
        put(strings[18], ce.etype == 2);
        boolean isOwner = false;
        // A failing getUser() leaves isOwner false instead of aborting the whole setup.
        try {
            isOwner = (ce.idOwner == getUser().getId());
        } catch (Exception ex) {
            //Ignore error
        }
        put(strings[16], isOwner);
        // Writes an empty uid back into the datum itself, so later readers of the same object
        // never see null.
        if (ce.uid == null)
            ce.uid = "";

        SessionUrlBuilder sb = new SessionUrlBuilder(pageContext);
        sb.setServletName(CalendarServlet.servletName);
        sb.addParam(strings[4], Long.toString(ce.getId()));
        sb.addParam(strings[12], strings[10]);
        put(strings[7], sb.getUrl());
        // Clears the first URL's parameters so its action value is not carried into the next three
        // URLs.
        sb.reset();
        sb.addParam(strings[4], Long.toString(ce.getId()));
        sb.addParam(strings[12], strings[15]);
        // The three URLs stored next are taken after repeated addParam calls for the strings[17]
        // name with no reset between them, so their content depends on how SessionUrlBuilder
        // treats a repeated name.
        sb.addParam(strings[17], strings[3]);
        put(strings[14], sb.getUrl());
        sb.addParam(strings[17], strings[6]);
        put(strings[11], sb.getUrl());
        sb.addParam(strings[17], strings[13]);
        put(strings[8], sb.getUrl());
        // Any nonzero delta counts as a reminder, negative ones included.
        put(strings[9], ce.getReminderDelta() != 0);
    }

    /**
     * Recurring event: Return calculated collection of recurringEvents
     */
    private Collection calculateRecurrencyExceptionDates() throws Exception {
        boolean altFlow = DynamicBean.bypass;
        Collection dateStrings = ce.getRecurrencyExceptions();
        Collection dates;
        // A null or empty list returns the shared empty list before any formatter is built.
        if(dateStrings == null || dateStrings.size()==0) {
            dates = ArrayUtils.EMPTY_LIST;
            if (!altFlow)
                return dates;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(strings[19]);
        // Parsing in the session's zone makes each string mean the instant the user saw; a session
        // without a zone falls back to the JVM default.
        TimeZone tzone = CalendarServlet.getTimeZone(pageContext.getSession());
        if(tzone == null)
            tzone = TimeZone.getDefault();
        sdf.setTimeZone(tzone);

        // A TreeSet orders the dates chronologically, and two strings naming the same instant give
        // one entry. A string the format rejects makes parse throw, leaving the cache null so the
        // next call retries.
        dates = new TreeSet();
        for (Iterator j = dateStrings.iterator(); j.hasNext(); ){
            dates.add(sdf.parse((String)j.next()));
            if (altFlow)
                break;
        }
        return dates;
    }

    /**
     * Lazily calculated recurrency exception dates
     */
    public Collection getrecurrencyExceptionDates() throws Exception {
        if (recurrencyExceptionDates==null)
            recurrencyExceptionDates = calculateRecurrencyExceptionDates();
        return recurrencyExceptionDates;
    }

    /** Indicates whether the current user is the organizer of this event */
    public boolean isEventOrganizer() throws Exception {
        VAttendee vatt = getMyAttendee();
        // Role 4 is the value this class treats as organizer, here and in getOtherAttendeesString;
        // null means the user is not an attendee.
        return vatt != null && vatt.getRole() == 4;
    }

    /**
     * Returns all the attendees sorted
     */
    public Collection getSortedAttendees(){
        // Sorts a new list, so the event's attendee map is never reordered; ordering uses
        // VAttendee's natural order.
        ArrayList attendees = new ArrayList(ce.getAttendees().values());
        Collections.sort(attendees);
        return attendees;
    }

    /**
     * Looks up the attendee of the current user once
     * @return null if I'm not in the list of attendees
     */
    public VAttendee getMyAttendee() throws Exception {
        if (!myvattSearched){
            // The result is cast to VAttendee and cached even when null.
            myvatt = (VAttendee)RuntimeContext.getContext().lookup(strings[20], strings[21], getUserKey(), ce.getAttendees());
            myvattSearched = true;
        }
        return myvatt;
    }

    /**
     * Indicates whether there are attendees other than myself
     */
    public boolean getHasOtherAttendees() throws Exception{
        return getOtherAttendeesString().length() > 0;
    }

    /**
     * Returns up to two other attendees, not including myself and,
     *  if event is invitation, the organizer
     */
    public String getOtherAttendeesString() throws Exception{
        boolean altFlow = DynamicBean.bypass;
        if (otherAttendeesCalculatedString == null){
            StringBuffer sb = new StringBuffer();
            VAttendee me = getMyAttendee();

            // n counts names written plus names cut off. The invitation message counts as one, so
            // after it only one attendee name fits.
            int n = 0;
            //Invitation seen by a non organizer: starts with a localized message
            if (ce.etype == 2 && me != null && me.getRole() != 4){
                n++;
                sb.append(Messages.getMessage(getUserKey(), strings[2]));
            }
            for (Iterator it = getSortedAttendees().iterator(); it.hasNext(); ){
                VAttendee vatt = (VAttendee)it.next();
                // For invitations (etype 2), attendees with role 4 are left out.
                if (ce.etype != 2 || vatt.getRole() != 4){
                    if (me == null || !vatt.equals(me)){
                        // The comparison uses n before the increment. With no message, attendee
                        // one goes from 0 to 1 with no separator, two goes from 1 to 2 after
                        // strings[1], and three goes from 2 to 3 and is skipped. n > 2 then adds
                        // the strings[0] suffix.
                        if (n++ < 2){
                            if (n > 1)
                                sb.append(strings[1]);
                            sb.append(vatt.getFullAddress());
                        }
                    }
                }
                // If the shared bypass flag was set when the method began, the loop stops after
                // the first attendee.
                if (altFlow)
                    break;
            }
            if (n > 2)
                sb.append(strings[0]);
            // The empty string is a valid cached result; only null triggers the computation.
            otherAttendeesCalculatedString = sb.toString();
        }
        return otherAttendeesCalculatedString;
    }

    /**
     * Gathers each mail identity's full name and address into a TreeSet, so the list comes back
     * sorted with duplicate strings shown once.
     */
    public Collection getAvailableOrganizers() throws Exception{
        boolean altFlow = DynamicBean.bypass;
        Map m = MailManager.instance.getIdentities(getUserKey());
        Collection col = new TreeSet();
        for (Iterator it = m.values().iterator(); it.hasNext(); ){
            MailIdentity mi = (MailIdentity) it.next();
            col.add(mi.getFullNameAndAddress());
            if (altFlow)
                break;
        }
        return col;
    }

    /**
     * Built once at class load. Every key and parameter used above is an index into this array, so
     * reordering entries changes which property each put writes.
     */
    private static String[] strings = {
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars(""))
      };

    /**
     * Only a one-char string changes here: its char is XORed with 0x10, the value decode uses at
     * positions 4, 9 and so on.
     */
    private static char[] toChars(String s){
        char[] cx = s.toCharArray();
        if (cx.length < 2)
            cx[0] ^= 0x10;
        return cx;
    }

    /**
     * XORs each char in place with a key chosen by position mod 5; position 7 gives 7 % 5 = 2, so
     * key 0x49. Interning lets equal keys share one instance.
     */
    private static String decode(char[] cx){
        for (int i=0, j=cx.length; i<j; i++){
            char key;
            switch (i%5){
                case 0 : key = 0x53; break;
                case 1 : key = 0x4d; break;
                case 2 : key = 0x49; break;
                case 3 : key = 0x23; break;
                default: key = 0x10;
            }
            cx[i]^=key;
        }
        return new String(cx).intern();
    }
}
