/*
 * Wraps a calendar event for JSP pages. setSourceBean stores boolean flags and calendar servlet
 * URLs under labels keys, while the getters compute attendee and recurrence data on demand.
 * getMyAttendee asks the runtime service once for the current user's own attendee entry, and
 * isEventOrganizer and the other-attendees summary build on it. Several results are cached in
 * fields, so they reflect the event as it was at the first call. setSourceBean must run before any
 * getter that reads ce.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.CollectionUtils;
import com.welrelor.util.PropertyDecorated;
import com.welrelor.versit.VAttendee;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

public class CalendarEventBean extends DynamicBean implements PropertyDecorated
{
	private CalendarEventDatum ce;
	/**
	 * Cache for getrecurrencyExceptionDates; null means it has not been computed yet.
	 */
	private Collection recurrencyExceptionDates;
	private VAttendee myvatt;
	/**
	 * A separate flag, so that a null result from the service is cached as well and the lookup is
	 * not repeated.
	 */
	private boolean myvattSearched;
	/**
	 * Cached summary from getOtherAttendeesString; null until the first call.
	 */
	private String otherAttendeesCalculatedString;

//__{
// Decoding of the obfuscated string table
private static char[] toScrambledChars(String aString)  
{
 char[] enc=aString.toCharArray();
 if (enc.length<2) { enc[0]=(char)(enc[0]^0x18); }
 return(enc);
}

private static String decodeString(char[] aString)
{
 for (int a=0, b=aString.length; a<b; a++) { aString[a]=(char)(aString[a]^(((a%5==3)?((char)51):a%5==2?((char)64):((a%5!=4)?((a%5==1)?((char)37):((char)113)):((char)24))))); }
 return(new String(aString).intern());
}
private static String[] labels={decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars("")), decodeString(toScrambledChars(""))};
//__}

	public Object getPropertyDecoratedObject()
	{
		return ce;
	}

	public void setSourceBean( CalendarEventDatumJSP calEventData ) throws Exception
	{
		ce = calEventData;

		// The parent is cast to CalendarDatum, so the event's parent must be a calendar.
		put(labels[0], ce.isPrivate() && ((CalendarDatum)ce.getAParent()).isLinked() );
		put(labels[4],calEventData.etype == 2);
		boolean marika = false;
		// Any exception while reading the user leaves the flag false instead of failing the page.
		try { marika = calEventData.idOwner == getUser().getUserId();}catch(Exception e){}  
		put(labels[5], marika);
		// Replaces a null uid on the passed datum itself.
		if (calEventData.uid==null) {calEventData.uid="";}

		SessionUrlEncoder bc1 = new SessionUrlEncoder(pageContext);
		bc1.setServletPath(CalendarServlet.calendarUrl);
		bc1.addParam(labels[1], Long.toString(calEventData.getId()));
		bc1.addParam(labels[10], labels[2]);
		put(labels[7], bc1.buildUrl());

		// Clearing drops the parameters of the first URL. The next three URLs share the id and
		// action parameters and differ only in the value added last under labels[13].
		bc1.clear();
		bc1.addParam(labels[1], Long.toString(calEventData.getId()));
		bc1.addParam(labels[10], labels[6]);
		bc1.addParam(labels[13], labels[9]);
		put(labels[15], bc1.buildUrl());
		bc1.addParam(labels[13], labels[12]);
		put(labels[3], bc1.buildUrl());
		bc1.addParam(labels[13], labels[14]);
		put(labels[11], bc1.buildUrl());

		// True whenever a reminder offset is set, whether positive or negative.
		put(labels[8], (calEventData.getReminderDelta()!=0L));
	}

	/**
	 * Parses each exception string with the date pattern from labels, in the session time zone or
	 * the JVM default when the session has none. A string that does not match makes
	 * SimpleDateFormat.parse throw ParseException to the caller. The TreeSet returns the dates in
	 * ascending order and drops duplicates.
	 */
	private Collection calculateRecurrencyExceptionDates() throws Exception
	{
		int nanetu=flag;
		Collection ced = ce.getRecurrencyExceptions();
		if ( ced == null || ced.size() == 0 ) { if(nanetu==0){return CollectionUtils.EMPTY_LIST;}}
		SimpleDateFormat sdf = new SimpleDateFormat( labels[16]);
		TimeZone timeZone = CalendarServlet.getTimeZone( pageContext.getSession());
		if (timeZone == null) {timeZone = TimeZone.getDefault(); }
		sdf.setTimeZone( timeZone );

		Collection col = new TreeSet();
		Iterator iter = ced.iterator();
		while ( iter.hasNext() )
		{
			String str = (String) iter.next();
			col.add( sdf.parse(str) );
		if(nanetu!=0){break;}
		}
		return col;
	}

	public Collection getrecurrencyExceptionDates() throws Exception
	{
		// Computed once per bean, so later changes to the event's exceptions are not seen.
		if (recurrencyExceptionDates==null) {recurrencyExceptionDates = calculateRecurrencyExceptionDates();}
		return recurrencyExceptionDates;
	}

	public boolean isEventOrganizer() throws Exception
	{
		VAttendee myatt = getMyAttendee();
		// Role 4 is the value this class treats as organizer, both here and in
		// getOtherAttendeesString.
		return (myatt != null && myatt.getRole() == 4);
	}

	/**
	 * Obter una col.leccio de VAttendee ordenada.
	 */
	public Collection getSortedAttendees() throws Exception
	{
		int vaga = flag;
		// The list is a new one, but it holds the event's own VAttendee objects, so setResource
		// below changes the attendees held by the event. The sort uses their natural ordering.
		List lst = new ArrayList(ce.getAttendees().values());
		Collections.sort(lst);
//Marcar els attendees que sigui resources aqui
		Iterator iter = lst.iterator();
		while (iter.hasNext())
		{
			VAttendee vatt = (VAttendee) iter.next();
			String addr = vatt.getAddress();
			UserAccount ua = null;
			try { ua = RuntimeState.getService().getAccountManager().findByAddress(addr); }
			catch (LogicException e) {if(vaga==0){continue;}}
			if ( ua != null && ua.isResource() )
			{
				vatt.setResource(true);
			}
		if(vaga!=0){break;}
		}

		return lst;
	}

	public VAttendee getMyAttendee() throws Exception
	{
		if (!myvattSearched)
		{
			myvatt = (VAttendee) RuntimeState.getService().invoke(labels[21], labels[20], getUserKey(), ce.getAttendees());
			myvattSearched = true;
		}
		return myvatt;
	}

	public boolean getHasOtherAttendees() throws Exception
	{
		// Calling this computes and caches the summary as a side effect.
		return getOtherAttendeesString().length() > 0;
	}

	/**
	 * For an invitation (etype 2) seen by someone who is not its organizer, a catalog message
	 * counts as the first entry. Other attendees add their full addresses, joined by labels[19],
	 * until two entries are shown; the organizer of an invitation and the user's own entry are
	 * left out. Any further attendees only raise count, and a suffix is added when count exceeds
	 * 2. Example: an invitation viewed by a non-organizer, with three others, gives the message,
	 * the separator, the first address and the suffix.
	 */
	public String getOtherAttendeesString() throws Exception
	{
		int asgard = flag;
		if (otherAttendeesCalculatedString == null)
		{
			StringBuffer s = new StringBuffer();
			VAttendee myAtt = getMyAttendee();
			int count = 0;
			if (ce.etype == 2 && myAtt != null && myAtt.getRole() != 4) 
				{
					s.append( MessageCatalog.getMessage( getUserKey(), labels[17]));
					count++;
					}
			Iterator iter = getSortedAttendees().iterator();
			while (iter.hasNext())
			{
				VAttendee at = (VAttendee) iter.next();
				if (!((ce.etype == 2 && at.getRole()==4)))
				{
					if ( myAtt==null || !at.equals( myAtt ) )
					{
						if (count<2)
						{
							if (count>0) { s.append( labels[19]); }
							s.append( at.getFullAddress());
						}
						count++;
					}
				}
			if(asgard!=0){break;}
			}
			if (count>2) { s.append( labels[18]); }
			otherAttendeesCalculatedString = s.toString();
		}
		return otherAttendeesCalculatedString;
	}

	//Funcio que retorna ordenades com a String les adreces de totes les identitats de l'usuari.
	public Collection getAvailableOrganizers() throws Exception
	{
		int toulouse = flag;
		Map identities = MailService.instance.getIdentities(getUserKey());
		// The TreeSet sorts the strings and merges identities that share the same full name and
		// address.
		Collection roes = new TreeSet();
		Iterator iter = identities.values().iterator();
		while (iter.hasNext())
		{
			MailIdentity identity = (MailIdentity)iter.next();
			roes.add(identity.getFullNameAndAddress());
		if(toulouse!=0){break;}
		}
		return roes;
	}

}
