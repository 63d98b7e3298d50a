package com.welrelor.freedom.service;

import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreeBusySlot;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.ICalMailDatum;
import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.Task;
import com.welrelor.util.CollectionUtils;
import com.welrelor.util.StringUtils;
import com.welrelor.versit.VAttendee;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.share.PageQuery;
import com.welrelor.freedom.sql.TextStatement;
import com.welrelor.freedom.sync.CalendarItem;
import com.welrelor.freedom.sync.CalendarTodo;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.FreeBusyIcal;
import com.welrelor.freedom.calendar.ical.ICalendarEventCodec;
import com.welrelor.sql.ListQuery;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class CalendarService implements Service, TreePopulator
{
	ServerContext session;
	CommunityManager sessionManager;
	PageQuery dataStore;
	PageQuery doneTaskCollection;

	private static final String defaultCalendarKey;

	private EventComparator datumOrder = new EventComparator();

	public static final int STATUS_NONE = 0;

	public static final int DEFAULT_FLAG = 1;

	public static final String ACCEPTED;

	public static final String ACTION_DECLINE;

	public static final String ACTION_TENTATIVE;

	private TextStatement beanFactory = new TextStatement(stringTable[169]);

	private static FreeBusySlot[] emptyFreeBusy;

	private static final String freeBusyCacheName;

	private static final String LOG_KEY;

	private static String[] stringTable;

	public VAttendee getVAttendeeForUser(UserKey userKey, Map attendees) throws Exception{
		String userAddress = getAttendeeAddressForUser(session.getSettings().getUserClassByKey(userKey), attendees);
		if(userAddress == null){
			return null;
		}else{
			return (VAttendee)attendees.get(userAddress);
		}
	}

	public String getAttendeeAddressForUser(UserAccount user, Map attendees) throws Exception{

		String domainName = user.getQualifiedName();
		if(attendees.containsKey(domainName)){
			return domainName;
		}
		Map identities = (Map)session.invokeWithArg(stringTable[69], stringTable[71], user.getUserKey());
		for(Iterator identityIter = identities.values().iterator();identityIter.hasNext();){
			MailIdentity	identity = (MailIdentity)identityIter.next();
			String identityAddress = identity.getFromAddress();
			if(attendees.containsKey(identityAddress)){
				return identityAddress;
			}
		}

		for(Iterator attendeeIter = attendees.keySet().iterator();attendeeIter.hasNext();){
			String attendeeAddress = (String)attendeeIter.next();
			String[] names = StringUtils.splitAtFirstIndex(attendeeAddress, '@');
			if(names[0] != null && names[1] != null){
				String attendeeId = (String)session.invokeWithTwoArgs(
					stringTable[72], stringTable[70],
					names[0], names[1]);
				if(attendeeId != null && attendeeId.equals(domainName)){
					return attendeeAddress;
				}
			}
		}
		return null;
	}

	//事件是否接受
	public String sendIcalReply(UserKey key, long eventKey, final String response,
		String comment, boolean processReponseFlag) throws Exception{
		CalendarTodo	event = loadEvent(key, eventKey, 1);
		UserAccount owner = session.getSettings().getUserClassByKey(key);
		long	resourceId = ((CalendarItem)event.loadParent()).getResourceId();

		final UserAccount	user;
		if(resourceId == 0){
			user = owner;
		}else{
			user = session.getSettings().getUserClassById(resourceId);
		}

		String	userAddress = getAttendeeAddressForUser(user, event.getAttendees());
		if(userAddress == null)
		{
			StringBuffer stringbuffer = new StringBuffer();
			Iterator iterator2 = event.getAttendees().keySet().iterator();
			while(iterator2.hasNext())
			{
				if(stringbuffer.length() > 0)
				{
					stringbuffer.append(stringTable[114]);
				}
				stringbuffer.append(iterator2.next());
			}
			throw new FreedomException(stringTable[110],
					stringTable[112] + user.getQualifiedName() + stringTable[111] + stringbuffer.toString());
		}
		final VAttendee	attendee = (VAttendee)event.getAttendees().get(userAddress);
		String	locale = MessageCatalog.getMessageForUser(owner.getUserId());
		String	msg;
		boolean	isRequest = event.getEventType() == 2;
		if(response.equals(ACCEPTED))
		{
			attendee.setStatus(2);
			if(isRequest)
			{
				msg = MessageCatalog.formatMessage(locale, stringTable[51], new Object[] {
					event.getTitle()
				});
			}
			else
			{
				msg = MessageCatalog.formatMessage(locale, stringTable[48], new Object[] {
					event.getTitle()
				});
			}
		}
		else
		if(response.equals(ACTION_DECLINE))
		{
			attendee.setStatus(3);
			if(isRequest)
			{
				msg = MessageCatalog.formatMessage(locale, stringTable[39], new Object[] {
					event.getTitle()
				});
			}
			else
			{
				msg = MessageCatalog.formatMessage(locale, stringTable[50], new Object[] {
					event.getTitle()
				});
			}
		}
		else
		if(response.equals(ACTION_TENTATIVE))
		{
			attendee.setStatus(4);
			if(isRequest)
			{
				msg = MessageCatalog.formatMessage(locale, stringTable[56], new Object[] {
					event.getTitle()
				});
			}
			else
			{
				msg = MessageCatalog.formatMessage(locale, stringTable[63], new Object[] {
					event.getTitle()
				});
			}
		}
		else
		{
			throw new Exception(stringTable[113] + response);
		}
		if(comment != null)
		{
			event.setICalComment(comment);
		}
		event.save();
		String	replyingtoaphonehome = event.getOwnerAddress();
		if(attendee.getRsvp() && replyingtoaphonehome != null)
		{
			ICalMailDatum	mail = buildICalMail(event, msg, user, stringTable[38]);
			mail.to = replyingtoaphonehome;
			mail.from = userAddress;
			MailService.instance.sendNewMailDirect(key, mail, userAddress, -1L, stringTable[18]);
		}
		if(processReponseFlag)
		{
			final UserAccount	owner2 = user;
			final long	eventKey2 = event.getId();
			session.scheduleTask(2, new Task()
			{
				@Override
			    public void execute()
			        throws Exception
			    {
			    	processEventReply(owner2, eventKey2, false);
				}
			}, false);
		}
		return msg;
	}

	public ACLDatum getFreeBusyACL(UserKey key) throws Exception{
		String	userPropertyName = stringTable[203] + key.userID;
		String	acl = UserPreferenceService.instance.getUserPreference(key, defaultCalendarKey,
			userPropertyName);
		if(acl != null){
			return new ACLDatum(acl);
		}
		ACLDatum result = new ACLDatum();

		UserAccount account = sessionManager.getUserClassByKey(key);
		if(account.isResource())
		{
			result.setAllowedDomain(account.getDomainId());
		}else{
			result.setAllowAll(true);
		}

		return result;
	}

	public FreeBusySlot[] getFreeBusy(UserKey key, UserAccount owner, long rangeStart, long rangeEnd) throws Exception{
		return getFreeBusySlots(key, owner, rangeStart, rangeEnd, null);
	}

	private long[] getSelectedCalendarIds(UserKey key) throws Exception{
		long[] calendarIds = getAllCalendarIds(key, false);
		List selectedCalendars = new ArrayList();
		UserPreferenceGroupDatum calGroup = UserPreferenceService.instance.getGroup(key, stringTable[149]);
		for(int i = 0; i < calendarIds.length; i++)
		{
			UserPreferenceDatum datum = (UserPreferenceDatum)calGroup.getChildByName(Long.toString(calendarIds[i]));
			boolean selected = datum == null ? !((CalendarItem)DatabaseManager.getObject(calendarIds[i], 9)).isHidden() : datum.getValue().equalsIgnoreCase(stringTable[20]);
			if(selected){
				selectedCalendars.add(new Long(calendarIds[i]));
			}
		}

		return CollectionUtils.toLongArray(selectedCalendars);
	}

	private FreeBusySlot[] getFreeBusySlots(UserKey key, UserAccount owner,
		long rangeStart, long rangeEnd, String excludeUid) throws Exception{
		RuntimeState.checkedEighth(28);
		String cacheKey = Long.toString(owner.getUserId());
		Hashtable cache = (Hashtable)session.getCachedValue(LOG_KEY, cacheKey);
		if(cache == null){
			cache = new Hashtable();
			session.recordMetric(LOG_KEY, cacheKey, cache, 1L, 1L, 1L);
		}

		String	slotvalue = stringTable[206] + rangeStart + '/' + rangeEnd + '/' + excludeUid;
		FreeBusySlot[] slots = (FreeBusySlot[])cache.get(slotvalue);
		if(slots== null){
			UserKey	ownerKey = owner.getUserKey();
			ACLDatum acl = getFreeBusyACL(ownerKey);
			boolean	allowedByACL;
			if(key == null){
				allowedByACL = acl.getAllowAll();
			}else{
				allowedByACL = acl.isAllowed(session.getSettings().getUserClassByKey(key));
			}

			if(allowedByACL)
			{
				long[] calendarIds;
				if(owner.isResource())
				{
					CalendarDatum calendar = getOrCreateCalendar(owner);
					calendarIds = (new long[] {
						calendar.getId()
					});
				}
				else
				{
					calendarIds = getSelectedCalendarIds(ownerKey);
				}

				CalendarEventDatumJSP[]	calendarEvents = getEventsJSP(ownerKey, calendarIds, rangeStart, rangeEnd);
				List theSlots = new ArrayList();
				UserAccount userAccount = session.getSettings().getUserClassByKey(ownerKey);
				for(int i = 0; i < calendarEvents.length; i++){
					CalendarEventDatumJSP datum = calendarEvents[i];
					if(excludeUid != null && datum.uid != null && excludeUid.equals(datum.uid) ||
							datum.getAvailability() == 3)
					{
						continue;
					}
					Map attendees = datum.getAttendees();
					String userAddress = getAttendeeAddressForUser(userAccount, attendees);
					if(userAddress == null){
						continue;
					}
					VAttendee	attendee = (VAttendee)attendees.get(userAddress);
					int status = attendee.getStatus();
					if(attendee.getRole() != 3 &&
						status != 3 && status != 5 &&
						status != 1)
					{
						FreeBusySlot slot = new FreeBusySlot();
						if(datum.etype == 1)
						{
							if(key != null)
							{
								TimeZone local = getTimeZone(key);
								TimeZone remote = getTimeZone(ownerKey);
								datum.start_date += remote.getOffset(datum.start_date);
								datum.start_date -= local.getOffset(datum.start_date);
								datum.end_date += remote.getOffset(datum.end_date);
								datum.end_date -= local.getOffset(datum.end_date);
								Calendar calendar = new GregorianCalendar(local);

								calendar.setTimeInMillis(datum.end_date);
								calendar.set(Calendar.HOUR_OF_DAY, 23);
								calendar.set(Calendar.MINUTE, 59);
								calendar.set(Calendar.SECOND, 59);

								datum.end_date = calendar.getTimeInMillis();
							}else{
								Calendar calendar = new GregorianCalendar(getTimeZone(ownerKey));
								calendar.setTimeInMillis(datum.end_date);
								calendar.set(Calendar.HOUR_OF_DAY, 23);
								calendar.set(Calendar.MINUTE, 59);
								calendar.set(Calendar.SECOND, 59);

								datum.end_date = calendar.getTimeInMillis();
							}
						}
						slot.start = datum.start_date;
						slot.end = datum.end_date;
						slot.availability = datum.getAvailability();
						slot.mergeInto(theSlots);
					}
				}

				slots = (FreeBusySlot[])theSlots.toArray(new FreeBusySlot[theSlots.size()]);
			}else{
				//no acl to read free busys
				slots = null;
			}
			// Hashtable rejects null values
			if(slots != null){
				cache.put(slotvalue, slots);
			}
		}
		return slots;
	}

	public FreeBusySlot[] getFreeBusy(UserKey key, String emailAddress,
		long timeStart, long timeEnd, String excludeUid) throws Exception
	{
		if(!VirusScanService.enabled)
		{
			return emptyFreeBusy;
		}
		try
		{
			emailAddress = (new InternetAddress(emailAddress)).getAddress();
		}
		catch(AddressException e)
		{
			throw new FreedomException(stringTable[194], new Object[] {
				emailAddress
			});
		}
		UserAccount	localuseaccount = session.getSettings().getUserClassByKey(key);
		String[]	parts = StringUtils.splitAtFirstIndex(emailAddress, '@');
		if(parts[1] == null)
		{
			parts[1] = localuseaccount.getDomain().getName();
		}
		String	email = MailingListManager.instance.resolveAlias(parts[0], parts[1]);
		if(email != null)
		{
			UserAccount target;
			String[]	emailparts = StringUtils.splitAtFirstIndex(email, '@');
			if(emailparts[1] == null)
			{
				emailparts[1] = localuseaccount.getDomain().getName();
			}
			target = session.getSettings().getUserClassByAddress(emailparts[0] + '@' + emailparts[1]);
			return getFreeBusySlots(key, target, timeStart, timeEnd, excludeUid);
		}
		String url = parts[0] + '@' + parts[1];
		InputStream inputStream = null;
		String freeBusyURL = null;
		try
		{
			ContactSearchParameters sp = new ContactSearchParameters();
			sp.email = new StringSearchParameter(url, 4);
			DatumExt datumArray[] = (DatumExt[])session.invokeWithSixArgs(
				stringTable[192], stringTable[197],
				key, sp, new Integer(0), new Integer(100),
				new Integer(1), new Integer(1));
			for(int index = 0; index < datumArray.length && freeBusyURL == null; index++)
			{
				freeBusyURL = ((ContactDatum)datumArray[index].getDatum()).getField(stringTable[191]);
			}

			if(freeBusyURL == null)
			{
				return null;
			}
			FreeBusySlot freeBusy[] = (FreeBusySlot[])(FreeBusySlot[])session.getCachedValue(freeBusyCacheName, freeBusyURL);
			if(freeBusy != null)
			{
				return freeBusy;
			}
			URL	freeBusyServerURL = new URL(freeBusyURL);
			AbstractLogger.getInstance().logMessageAt(2, stringTable[198] + url + stringTable[196] + freeBusyURL);
			inputStream = freeBusyServerURL.openStream();
			InputStreamReader	reader = new InputStreamReader(inputStream);
			freeBusy = FreeBusyIcal.readFreeBusy(reader, getTimeZone(key));
			session.recordMetric(freeBusyCacheName, freeBusyURL, freeBusy, 1L, 600000L, 600000L);
			return freeBusy;
		}
		catch(Throwable e)
		{
			AbstractLogger.getInstance().logMessageAt(2, stringTable[195] + url);
		}
		finally
		{
			if(inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch(Throwable e)
				{
					AbstractLogger.getInstance().logErrorMessageAt(2, stringTable[193] + freeBusyURL, e);
				}
			}
		}

		return null;
	}

	public int[] getFreeBusyRow(UserKey key, String emailAddress,
		long timeStart, long timeEnd, long granularity, String excludeEventUid)
		throws Exception
	{
		int[]	freebusyslots = new int[(int)((timeEnd - timeStart) / granularity)];
		for(int index = 0; index < freebusyslots.length; index++)
		{
			freebusyslots[index] = 3;
		}

		int index = 0;
		FreeBusySlot[] freebusy = getFreeBusy(key, emailAddress, timeStart, timeEnd, excludeEventUid);
		for(int index2 = 0; index2 < freebusyslots.length; index2++)
		{
			if(freebusy == null)
			{
				freebusyslots[index2] = -1;
				continue;
			}
			if(index >= freebusy.length)
			{
				break;
			}
			long indexStartTime = timeStart + index2 * granularity;
			long indexEndTime = indexStartTime + granularity;
			boolean freebusyPerformed;
			do
			{
				freebusyPerformed = false;
				long fbStartTime = freebusy[index].start;
				long fbEndTime = freebusy[index].end;
				if(fbStartTime < indexEndTime && fbEndTime > indexStartTime)
				{
					freebusyslots[index2] = freebusy[index].availability;
				}
				if(indexStartTime >= fbEndTime)
				{
					index++;
					if(index < freebusy.length)
					{
						freebusyPerformed = true;
					}
				}
			} while(freebusyPerformed);
		}

		return freebusyslots;
	}

	public int[][] getFreeBusyTable(UserKey key, String[] emailAddressArray,
		long timeStart, long timeEnd, long granularity, String excludeEventUid)
		throws Exception{
		int[][] result = new int[emailAddressArray.length][];
		for(int index = 0; index < emailAddressArray.length; index++){
			result[index] = getFreeBusyRow(key, emailAddressArray[index],
				timeStart, timeEnd, granularity, excludeEventUid);
		}

		return result;
	}

	public void publishICalendarStream(UserKey key, long calendarIds[], Writer writer, int mode) throws Exception{
		writeCalendar(key, calendarIds, writer, mode, false);
	}

	private CalendarTodo getEventByUid(String uid)
		throws Exception{
		ListQuery query = beanFactory.createQuery();
		query.setParameter(uid);
		return (CalendarTodo)query.first();
	}

	public int importCalendar(UserKey key, long calendarKey, Reader reader) throws Exception{
		CalendarItem	calendar = getCalendarPSE(key, calendarKey, 2);
		long	calendarId = calendar.getId();
		TimeZone tz = getTimeZone(key);
		List events = ICalendarEventCodec.parseEvents(reader, tz);
		int	revision = 0;
		for(Iterator iterator = events.iterator(); iterator.hasNext();)
		{
			boolean importEvent = true;
			CalendarEventDatum datum = (CalendarEventDatum)iterator.next();
			String	uid = StringUtils.blankToNull(datum.uid);
			if(uid != null)
			{
				CalendarTodo	existingTodo = getEventByUid(uid);
				if(existingTodo != null && existingTodo.getCalendarId() == calendarId)
				{
					importEvent = false;
				}
			}
			if(!importEvent)
			{
				continue;
			}
			if(Log.isLevelEnabled(2))
			{
				Log.logLevel(2, stringTable[189] + datum.uid + stringTable[187] + datum.title);
			}
			try
			{
				saveEvent(key, calendarId, datum, false);
				revision++;
			}
			catch(Exception e)
			{
				throw new FreedomException(stringTable[186] +
					datum.title + stringTable[188] +
					getDateFormat(key, true).format(new Date(datum.start_date)) + stringTable[185] +
					getDateFormat(key, true).format(new Date(datum.end_date)) + stringTable[190] +
					e.getMessage(), e);
			}
		}

		return revision;
	}

	public int exportCalendar(UserKey key, long calendarKey, Writer out)
		throws Exception{
		CalendarItem	calendar = getCalendarPSE(key, calendarKey, 1);
		int mode;
		if(calendar.getOwner().getUserId() == key.userID)
		{
		    mode = 0;
		}else{
		    mode = 2;
		}

		return writeCalendar(key, new long[]{calendarKey},
			out, mode, true);
	}

}
