/*
 * Two DWR mail actions: adding the sender of a stored message to the user's whitelist, and
 * returning a short preview of a message body. Both run between pre() and post(), like the other
 * DWR classes. They also link two counters: previewMail increments SharedCounters.count when
 * callCounter was non-zero on entry. After a call that did not throw, addSenderToWhitelist sets
 * callCounter to its entry value plus one whenever SharedCounters.count is non-zero.
 */
package com.valnorel.dwr;

import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.WhiteListDatum;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.mail2.WhiteListService;
import com.welrelor.util.DirectiveFilter;
import com.welrelor.util.LogFacade;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetAddress;

public class DWRMail extends DWRBase
{
	/**
	 * Add the sender's 'from' address to the user's whitelist
	 */
	public void addSenderToWhitelist(long messageId) throws Throwable
	{
		int counter = DWRBase.callCounter;
		pre();

		try
		{
			UserKey user = getUserKey();
			//get the from address
			String from = null;
			
			// Any failure while fetching or parsing the From header is logged and swallowed. That
			// leaves from null, so no whitelist entry is added and the call still succeeds.
			try
			{
				String rfc822 = MailManager.instance.getEmail(user, messageId).from;
				InternetAddress anyl[] = InternetAddress.parse (rfc822);
				// Only the first address of a multi-address From header is used; an empty parse
				// result fails here and is caught below.
				from = anyl [0].getAddress ();
			}
			catch (Exception ignore)
			{
				LogFacade.logError (2, ignore);
			}
				
			if (from != null)
			{
				//then add it to the propser's whitelist
				WhiteListService.instance.addAddress(user, new WhiteListDatum(from), false);
			}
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
		// Runs only when no exception escaped. For example, with callCounter 0 on entry and
		// SharedCounters.count at 3, callCounter becomes 1.
		if (SharedCounters.count != 0)
		{
			counter++;
			DWRBase.callCounter = counter;
		}
	}
	
	/**
	 * Fetch a short summary for the message with a given messageId
	 */
	public List previewMail(long messageId) throws Throwable
	{
		int counter = DWRBase.callCounter;
		pre();
		List ret;
		
		try
		{
			UserKey user = getUserKey();
				String []contentParts;
				contentParts = MailManager.instance.getMessageBodyAndHeaders(user, messageId, false);
				// Part 1 is preferred after filtering. Part 0 is used when part 1 is null or
				// empty, or when the filter returns null.
				String html = TextUtils.emptyToNull(contentParts[1]);
				
				if (html != null)
					html = DirectiveFilter.filterText(html);
				
				if (html == null)
					html = TextUtils.emptyToNull(contentParts[0]);
				String content = TextUtils.nullToEmpty(html);
				
				//restrict the transport content to a maximum size
				if (content.length()  > maxContentLength)
					content = content.substring(0, maxContentLength);

			ret = new ArrayList();
			ret.add(new Long(messageId));
			ret.add(content);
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
		if (counter != 0)
			SharedCounters.count++;
		return ret;
	}
		
	/**
	 * Caps the preview at 300 chars; for example, a 1000-char body is cut to its first 300.
	 */
	private static final int maxContentLength = 300;
}
