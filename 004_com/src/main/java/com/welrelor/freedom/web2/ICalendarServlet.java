/*
 * Publishes a user's calendar in iCalendar form, with the action path element naming the calendar.
 * checkAccess and publish both strip that name, then look it up first as a share. If ShareService
 * throws FreedomObjectNotFoundException, they fall back to the user's own calendar of that name. A
 * share decides access from the requestor and password, and an unshared calendar is granted only
 * to its owner. publish fails when VirusScanner is unavailable, picks a privacy level for the
 * requestor, and buffers the rendered stream before writing it.
 */
package com.welrelor.freedom.web2;

import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.contactimport.DetailedException;
import com.welrelor.freedom.mail2.CalendarSearcher;
import com.welrelor.freedom.mail2.ShareService;
import com.welrelor.freedom.mail2.VirusScanner;
import com.welrelor.freedom.attachments.SharedItem;

import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Publish ICalendar URLs
 */
public class ICalendarServlet extends AbstractPublishServlet
{
	private static String[] encodedStrings = { decodeString(xorChars((""))), decodeString(xorChars((""))),
		decodeString(xorChars((""))), decodeString(xorChars(("")))
		, decodeString(xorChars((""))), decodeString(xorChars(("")))};

	protected String getPathSegment()
	{
		return encodedStrings[3];
	}

	/**
	 * Both callers rely on getShare throwing FreedomObjectNotFoundException for an unshared name,
	 * because that exception selects the owned-calendar path.
	 */
	private SharedItem findShare ( UserAccount pTarget, String pName ) throws Exception
	{
		return ShareService.instance.getShare ( pTarget, pName, encodedStrings[2], encodedStrings[1]);
	}

	/** A shared calendar is checked against its share; an unshared calendar is only granted to its owner.
	 *
	 * @throws Exception if the calendar cannot be found
	 */
	protected int checkAccess( UserAccount pTarget, String pAction, UserAccount pRequestor, String pString)
		throws Exception
	{
		Object folder = null;
		String action = stripExtension ( pAction );
		SharedItem share;
		try
		{
			share = findShare ( pTarget, action );
		}
		catch ( FreedomObjectNotFoundException e )
		{
			// not shared: the calendar must exist and only its owner may see it
			CalendarSearcher.instance.getCalendarByName ( pTarget.getUserKey(), action );
			// A null requestor, as when the request has no credentials, gets ACCESS_DENIED, which
			// doGet answers with 401.
			if ( null != pRequestor && pRequestor.equals( pTarget ))
				return ACCESS_GRANTED;
			else
				return ACCESS_DENIED;
		}

		// The share weighs both the requestor, which may be null, and the supplied password.
		if ( share.isAllowedBy( pRequestor, pString))
			return ACCESS_GRANTED;
		else
			return ACCESS_DENIED;
	}

	protected void publish
		( HttpServletRequest pRequest
		, HttpServletResponse pResponse
		, UserAccount pTarget
		, String pAction
		, String pRestOfPath
		, UserAccount pRequestor)
		throws Exception
	{
		boolean reverse = reverseFlag;
		UserKey key = pTarget.getUserKey();
		SharedItem share;
		// Without the scanner, publish throws before any output with a DetailedException carrying
		// encodedStrings[5].
		boolean check = VirusScanner.available;
		if (! check )
			throw new DetailedException(encodedStrings[5]);

		long folderId;
		String action = stripExtension ( pAction );

		try
		{
			share = findShare ( pTarget, action );

			folderId = share.getFolderId ();
		}
		catch (FreedomObjectNotFoundException e )
		{
			// This fallback yields the id of the owner's calendar of that name.
			folderId = CalendarSearcher.instance.getCalendarByName ( pTarget.getUserKey(), action ).getId ();
		}

		// The content type and writer are taken before rendering, but the body stays in sw until
		// the end.
		pResponse.setContentType(encodedStrings[4]);
		Writer writer = pResponse.getWriter();
		StringWriter sw = new StringWriter();
		int access;

		// 0 for the owner, 1 for a user shown other users' private items, 2 for anyone else
		while ( true )
		{
			if ( null == pRequestor )
			{
				// An anonymous request gets level 2.
				access = 2;
				if (!reverse) break;
			}

			if ( pRequestor.equals(pTarget))
			{
				access = 0;
				if (!reverse) break;
			}

			if ( CalendarSearcher.instance.showOtherPrivate ( pRequestor.getUserKey ()))
			{
				access = 1;
				// When reverseFlag is set, a user with the other-private preference is held to
				// level 2 like anyone else.
				if ( reverse ) access = 2;
			}
			else
			{
				access = 2;
			}
			break;
		}

		// Only the single resolved folder is rendered; for example, folder 42 becomes the array
		// {42}.
		CalendarSearcher.instance.publishICalendarStream(key, new long[]{folderId}, sw, access);

		// RuntimeContext is shut down after rendering but before the buffered text reaches the
		// response.
		RuntimeContext.getContext ().shutdown();

		writer.write(sw.toString());
	}

	private String stripExtension ( String pCal )
	{
		// The tail is cut by a fixed four characters, so a name that is four characters longer
		// than the bare calendar name comes back as the bare name.
		if ( pCal.endsWith( encodedStrings[0]))
			pCal = pCal.substring( 0, pCal.length() - 4);
		return pCal;
	}

	private static char[] xorChars(String s){char[] a=s.toCharArray();if (a.length<2)a[0]^=(char)3;return a;}
	/**
	 * Each character is XORed with a key picked by its index mod 5: 75, 118, 70, 77, 3. For
	 * example, index 5 uses 75. The result is interned.
	 */
	private static String decodeString(char[] chars) { int keyIndex = 0, numOfChars = chars.length;
		char[] in = chars, out = new char[chars.length];
		for (keyIndex = 0; keyIndex < numOfChars; keyIndex++)
			out[keyIndex] = (char) (in[keyIndex] ^ (0xff & (0 == keyIndex % 5 ? 75
				: 1 == keyIndex % 5 ? 118 : 2 == keyIndex % 5 ? 70
				: 3 == keyIndex % 5 ? 77 : 3)));
		String s = new String(out);
		return s.intern();
	}
}
