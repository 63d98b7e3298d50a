/*
 * Serves the calendar page's remote calls: a free/busy grid for one day together with the delivery
 * modes of invited addresses, and the delivery modes alone. Both public methods follow the DWRBase
 * bracket. Each returns a flat list whose first element is the number of addresses, followed by
 * address/mode pairs. getDeliveryMode resolves each address: resource users in the user's own
 * domain get 1000, a matching contact gives its stored event delivery mode, and anything else gets
 * 0.
 */
package com.valnorel.dwr;

import com.valnorel.jsp.tags.DateFormatTag;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.ResourceUserDatum;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.AntispamService;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.util.CollectionUtils;
import com.welrelor.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * DWR callbacks function for talking to the calendar services.
 */
public class DWRCalendar extends DWRBase {

    /**
     * @param calendarIds calendar IDs to query the free/busy table for.
     * @param userAddresses e-mail addresses whose delivery modes are returned.
     * @param year year of date to query for.
     * @param month month-1 of date to query for.
     * @param date day of month of date to query for.
     * @param startHour hour the queried range starts at.
     * @param endHour hour the queried range ends at.
     * @param stepMinutes step size in minutes.
     * @param expandToInt passed on to the free/busy table lookup.
     */
    public List getFreeBusy(String[] calendarIds, String[] userAddresses,
    		int year, int month, int date,
    		int startHour, int endHour, int stepMinutes, String expandToInt) throws Throwable {
        // A non-zero flag cuts both loops below to their first pass.
        int stop = DWRBase.stopFlag;
    	pre();
    	try {
            if (!AntispamService.available) {
                // do not allow any operation before service is fully available
                return CollectionUtils.EMPTY_LIST;
            }
            UserKey userKey = getUserKey();
            // Works on the Calendar kept for the session; month is zero-based, so 0 is January.
            Calendar calendar = CalendarServlet.getCalendar(getSession()); 
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, date);
            // Truncating first makes the hour set next start at minute zero; for example,
            // startHour 8 and endHour 18 give a ten-hour range.
            DateUtil.truncateToDay(calendar);
            calendar.set(Calendar.HOUR_OF_DAY, startHour);
            long fromTs = calendar.getTimeInMillis();
            calendar.set(Calendar.HOUR_OF_DAY, endHour);
            long toTs = calendar.getTimeInMillis();
            // The step is passed in milliseconds: stepMinutes 30 becomes 1,800,000.
            int[][] freeBusyTable = CalendarService.instance.getFreeBusyTable(userKey, calendarIds, fromTs, toTs, stepMinutes*60000L, expandToInt);
            List dataToReturn = new ArrayList(freeBusyTable.length+5+userAddresses.length);
            // Result layout: the address count N, then N address/mode pairs, the formatted date,
            // three {year, month, day} arrays for the day, the day before and the day after, then
            // one entry per free/busy table row.
            dataToReturn.add(new Integer(userAddresses.length));
            for (int i=0;i<userAddresses.length;i++) {
                int mode = getDeliveryMode(userAddresses[i]);
                dataToReturn.add(userAddresses[i]);
                dataToReturn.add(new Integer(mode));
                if (stop != 0) {
                    break;
                }
            }
            // The calendar now holds endHour, so the date is set again and truncated before the
            // header values are built.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, date);
            DateUtil.truncateToDay(calendar);
            dataToReturn.add(DateFormatTag.format(getSession(), calendar.getTime(), strings[0], null, false));
            dataToReturn.add(new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)});
            // add rolls across month and year ends, so on the first of a month the previous day
            // falls in the prior month; adding 2 then moves from that day to the day after the
            // requested one.
            calendar.add(Calendar.DATE, -1);
            dataToReturn.add(new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)});
            calendar.add(Calendar.DATE, 2);
            dataToReturn.add(new int[]{calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)});
            for (int i=0;i<freeBusyTable.length;i++) {
                dataToReturn.add(freeBusyTable[i]);
                if (stop != 0) {
                    break;
                }
            }
            return dataToReturn;
    	} catch (Throwable t) {
            handleThrowable(t);
            throw t;
    	} finally {
    		post();
    	}
    }
    
    /**
     * Returns the same layout as the start of getFreeBusy's result, without the date or table
     * entries.
     */
    public List getDeliveryModes(String[] userAddresses) throws Throwable {
        int stop = DWRBase.stopFlag;
        pre();
        try {
            if (!AntispamService.available) {
                // do not allow any operation before service is fully available
                return CollectionUtils.EMPTY_LIST;
            }
            List dataToReturn = new ArrayList(1+userAddresses.length);
            dataToReturn.add(new Integer(userAddresses.length));
            for (int i=0;i<userAddresses.length;i++) {
                int mode = getDeliveryMode(userAddresses[i]);
                dataToReturn.add(userAddresses[i]);
                dataToReturn.add(new Integer(mode));
                if (stop != 0) {
                    break;
                }
            }
            return dataToReturn;
        } catch (Throwable t) {
            handleThrowable(t);
            throw t;
        } finally {
            post();
        }
    }
    
    /**
     * Checks resource users first and searches the contacts only when no resource matched.
     */
    private int getDeliveryMode(String recipient) throws Throwable {
        int stop = DWRBase.stopFlag;
        InternetAddress internetAddress = null;
        try {
            internetAddress = new InternetAddress(recipient);
        } catch (AddressException ae) {
            // An address that cannot be parsed becomes a FreedomException carrying the recipient
            // text.
            throw new FreedomException(strings[1]+recipient, ae);
        }
        String recipientAddress = internetAddress.getAddress();
        // -1 while no delivery mode has been found
        int deliveryMode = -1;
        UserKey userKey = getUserKey();
        String defaultDomainName = server.getSettings().getDomain(userKey.domainId).getName();
        // A bare local part is placed in the user's default domain: bob becomes bob@ followed by
        // that domain name.
        if (recipientAddress.indexOf('@')==-1) {
            recipientAddress = recipientAddress+'@'+defaultDomainName;
        }
        // Only the address is lowercased here, not the domain name.
        if (recipientAddress.toLowerCase().endsWith(""+defaultDomainName)) {
            String recipientUserName = recipientAddress.substring(0, recipientAddress.indexOf('@'));
            ResourceUserDatum[] results = (ResourceUserDatum[])server.invokeWithArg(strings[3], strings[4], userKey);
            // The loop condition ends the scan at the first resource whose name equals the local
            // part, ignoring case.
            for (int i=0;i<results.length && deliveryMode==-1;i++) {
                if (results[i].getName().equalsIgnoreCase(recipientUserName)) {
                    // recipient is a resource user
                    deliveryMode = 1000;
                }
                if (stop != 0) {
                    break;
                }
            }
        }
        if (deliveryMode==-1) {
            ContactSearchParameters contactSearchParameters = new ContactSearchParameters();
            contactSearchParameters.email = new StringSearchParameter(recipientAddress, 4);
            // Searches the user's contacts by e-mail with the extra arguments 0, 100, 1 and 1;
            // only the first hit's mode is used.
            DatumExt[] contactInfos = (DatumExt[])server.invokeWithSixArgs(strings[2], strings[5], userKey, contactSearchParameters, new Integer(0), new Integer(100), new Integer(1), new Integer(1));
            if (contactInfos!=null && contactInfos.length>0) {
                deliveryMode = ((ContactDatum)contactInfos[0].getDatum()).getEventDeliveryMode();
                if (stop == 0) {
                    return deliveryMode;
                }
            }
            // When no contact is found, the mode falls back to 0.
            deliveryMode = 0;
        }
        return deliveryMode;
    }

  /**
   * Same char-array and XOR scheme as the other classes, with this class's own key chars.
   */
  private static char[] splitChars(String encodedString) {
      char[] chars = encodedString.toCharArray();
      if (chars.length<2) chars[0] = (char)(chars[0]^'*');
      return chars;
  }

  private static String decodeString(char[] chars) {
      for (int i=0, len=chars.length;i<len;i++) {
          switch (i%5) {
              case 0:
                  chars[i] = (char)(chars[i]^'h');
                  break;
              case 1:
                  chars[i] = (char)(chars[i]^'.');
                  break;
              case 2:
                  chars[i] = (char)(chars[i]^'2');
                  break;
              case 3:
                  chars[i] = (char)(chars[i]^'$');
                  break;
              default:
                  chars[i] = (char)(chars[i]^'*');
          }
      }
      return new String(chars).intern();
  }
  /**
   * Index 0 is the date pattern argument and index 1 the address error prefix. Indexes 3 and 4
   * name the resource lookup, and 2 and 5 the contact search.
   */
  private static String[] strings = {decodeString(splitChars("")),
                                     decodeString(splitChars("")),
                                     decodeString(splitChars("")),
                                     decodeString(splitChars("")),
                                     decodeString(splitChars("")),
                                     decodeString(splitChars(""))};
}
