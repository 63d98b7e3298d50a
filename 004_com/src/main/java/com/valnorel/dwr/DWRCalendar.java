package com.valnorel.dwr;

import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.ResourceUserDatum;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.contactimport.UserDateFormat;
import com.welrelor.freedom.mail2.AntispamService;
import com.welrelor.freedom.mail2.CalendarSearcher;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.util.ArrayUtils;
import com.welrelor.util.CalendarUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class DWRCalendar extends DWRBase
{
	public DWRCalendar()
	{
		super();
	}
	
	/**
	 * Return the delivery modes of the given addresses, the formatted date, the given day, the day before
	 * and the day after, followed by the rows of the free/busy table
	 * @param interval slot length in minutes
	 */
	public List getFreeBusy(String[] ids, String[] emails, int year, int month, int date, int startHour, int endHour, int interval, String dateFormat) throws Throwable
	{
		int counter = DWRBase.callCounter;
		pre();

		try
		{
			if (!AntispamService.licensed)
				return ArrayUtils.EMPTY_LIST;

			UserKey user = getUserKey();
	
			Calendar cal = CalendarServlet.buildCalendar(getSession());
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, date);
			CalendarUtil.truncateToDay(cal);
			cal.set(Calendar.HOUR_OF_DAY, startHour);
			long startTime = cal.getTimeInMillis();
			cal.set(Calendar.HOUR_OF_DAY, endHour);
			long endTime = cal.getTimeInMillis();
			long slotDuration = interval * 60l * 1000; //interval is given in minutes
			int[][] matrix = CalendarSearcher.instance.getFreeBusyTable(user, ids, startTime, endTime, slotDuration, dateFormat);

			List ret = new ArrayList (5 + emails.length + matrix.length);

			//send delivery modes
			ret.add(new Integer(emails.length));
			for (int i = 0; i < emails.length; i++) {
				int mode = getDeliveryMode(emails[i]);
				ret.add(emails[i]);
				ret.add(new Integer(mode));
				if (counter != 0)
					break;
			}
			
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, date);
			CalendarUtil.truncateToDay(cal);
			ret.add(UserDateFormat.formatDate(user, cal.getTime(), s_dateFormat, null, false, null));
			
			//the requested date
			ret.add(new int[] {cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)});
			
			//the day before
			cal.add(Calendar.DATE, -1);
			ret.add(new int[] {cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)});

			//the day after
			cal.add(Calendar.DATE, 2);
			ret.add(new int[] {cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)});

			//append the rows of the free/busy table
			for (int i = 0; i < matrix.length; i++) {
               ret.add(matrix[i]);
               if (counter != 0)
                  break;
			}
	
			return ret;
		}
		catch(Throwable t)
		{
			handleThrowable(t);
			throw t;
		}
		finally
		{
			post();
		}
	}
	
	public List getDeliveryModes(String[] emails) throws Throwable
	{
		int counter = DWRBase.callCounter;
		pre();

		try
		{
			if (!AntispamService.licensed)
				return ArrayUtils.EMPTY_LIST;
	
			List ret = new ArrayList (1 + emails.length);
			ret.add(new Integer(emails.length));
			for (int i = 0; i < emails.length; i++)
			{
				int mode = getDeliveryMode(emails[i]);
				ret.add(emails[i]);
				ret.add(new Integer(mode));
				if (counter != 0)
					break;
			}
			
			return ret;
		}
		catch(Throwable t)
		{
			handleThrowable(t);
			throw t;
		}
		finally
		{
			post();
		}
	}

	/**
	 * Return 1000 if emailAddress names a resource of the user's domain, else the event delivery mode
	 * of the first matching contact, else 0
	 * @param emailAddress
	 * @throws Throwable 
	 */
	private int getDeliveryMode(String emailAddress) throws Throwable
	{
		int counter = DWRBase.callCounter;
		InternetAddress addr = null;
		try
		{
			//convert pers_add@domain to a canonical rfc822 address
			addr = new InternetAddress(emailAddress);
		}
		catch (AddressException ex)
		{
			//the email address is not a valid InternetAddress
			throw new FreedomException(s_err_address + emailAddress, ex);
		}
		String persAddr = addr.getAddress();
		
		int fbInfo = -1;
		
		UserKey user = getUserKey();
		String domain = server.getServerConfig().getDomain(user.domainId).getName();
		if (persAddr.indexOf('@') == -1) {
		   persAddr += '@'+domain;
		}
		if (persAddr.toLowerCase().endsWith(""+domain))
		{
			//perhaps the emailAddress is actually a resource
			String name = persAddr.substring(0, persAddr.indexOf('@'));
			ResourceUserDatum[] resources = (ResourceUserDatum[]) server.invoke8(s_dwrCalendarInvokeClass, s_r1c6, user);
			for (int i = 0; i < resources.length; i++)
			{
				if (fbInfo != -1)
				   break; //we already found the match
				if (resources[i].getName().equalsIgnoreCase(name))
				   fbInfo = 1000;
				if (counter != 0)
				   break;
			}
		}
		
		if (fbInfo == -1)
		{
			//the emailAddress seems to be a mailbox
			ContactSearchParameters params = new ContactSearchParameters();
			params.email = new StringSearchParameter(persAddr, 4);
			DatumExt[] records = (DatumExt[]) server.invoke3(s_dwrCalendarInvokeClass2, s_r2c4, user, params, new Integer(0), new Integer(100), new Integer(1), new Integer(1));
			if (records != null && records.length > 0)
			{
				ContactDatum cd = (ContactDatum) records[0].getDatum();
				fbInfo = cd.getEventDeliveryMode();
				if (counter == 0)
					return fbInfo;
			}
			//if we couldn't find the address, then set default to zero (as opposed to undefined)
			fbInfo = 0; 
		}
		
		return fbInfo;
	}
	
	private static char[] xorChars (String str){
 		char[] arr = str.toCharArray();
		if (arr.length < 2) {
			arr[0] ^= 0x7c;
		}
		return arr;
	}

	private static String xorDecode (char[] arr){
		for (int i = 0,len=arr.length; i < len; i++) {
			int key;
			switch (i % 5) {
				case 0: key = 'j'; break;
				case 1: key = '6'; break;
				case 2: key = ','; break;
				case 3: key = 'V'; break;
				default:key = '|'; break;
			}
			arr[i] ^= key;
		}
		return new String(arr).intern ();
	}

	private static final String s_dateFormat = xorDecode (xorChars(""));

	private static final String s_dwrCalendarInvokeClass2 = xorDecode (xorChars(""));

	private static final String s_dwrCalendarInvokeClass = xorDecode (xorChars(""));

	private static final String s_err_address = xorDecode (xorChars(""));

	private static final String s_r2c4 = xorDecode (xorChars(""));

	private static final String s_r1c6 = xorDecode (xorChars(""));
}
