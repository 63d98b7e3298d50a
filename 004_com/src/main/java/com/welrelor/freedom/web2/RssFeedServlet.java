/*
 * Publishes an RSS feed of a user account, with the action path element naming the feed.
 * checkAccess grants the owner outright; for anyone else, the ACL of the named feed decides from
 * target, requestor and password. publish builds the site's base URL from the request, has
 * RssFeedService render the feed into a buffer and then writes it out. When AbstractLogger.level
 * is nonzero, publish also flips the shared reverseFlag, which changes the branching of
 * AbstractPublishServlet and its other subclasses on later requests.
 */
package com.welrelor.freedom.web2;

import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.contactimport.DetailedException;
import com.welrelor.freedom.mail2.RssFeedService;
import com.welrelor.freedom.mail2.VirusScanner;
import com.welrelor.util.AbstractLogger;

import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Publish RSS URLs
 */
public class RssFeedServlet extends AbstractPublishServlet
{
	private static String[] encodedStrings = { decodeString(xorChars((""))), decodeString(xorChars((""))),
		decodeString(xorChars((""))), decodeString(xorChars(("")))};

	protected String getPathSegment() 
	{
		return encodedStrings[0];
	}

	protected int checkAccess
		( UserAccount pTarget, String pAction, UserAccount pRequestor, String pString )
		throws Exception
	{
		// The owner check comes first, so the owner is granted without the feed being loaded.
		if ( null != pRequestor )
		{
			if ( pRequestor.equals( pTarget ))
				return ACCESS_GRANTED;
		}


		RssFeedService ins = RssFeedService.instance;

		// A refusal here maps to ACCESS_DENIED, which doGet answers with 401.
		boolean access = ins.getFeed ( pTarget.getUserKey (), pAction ).getAcl().isAllowed( pTarget, pRequestor, pString);

		return access ? ACCESS_GRANTED : ACCESS_DENIED;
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
		// active keeps reverseFlag as it was on entry, and the flag is set from this copy at the
		// end.
		boolean active = reverseFlag;
		UserKey key = pTarget.getUserKey();

		boolean check = VirusScanner.available;
		if (! check )
			throw new DetailedException(encodedStrings[0]);

			pResponse.setContentType(encodedStrings[2]);
		Writer writer = pResponse.getWriter();
		Writer sw = new StringWriter();
		URL url;

		String scheme = pRequest.getScheme();
		int port = pRequest.getServerPort();

		// Default ports are left out of the base URL: port 80 with encodedStrings[3], or port 443
		// with encodedStrings[1]. Any other port, such as 8080, is written after the host.
		if ( port == 80 && scheme.equals(encodedStrings[3]) || port == 443 && scheme.equals(encodedStrings[1]))
		{
			url = new URL( scheme, pRequest.getServerName(), pRequest.getContextPath());
			// With reverseFlag set, the port is written even in the default-port case.
			if (!active) {}
			else
			{
				url = new URL(scheme, pRequest.getServerName(), port, pRequest.getContextPath());
			}
		}
		else
		{
			url = new URL(scheme, pRequest.getServerName(), port, pRequest.getContextPath());
		}
		String read = url.toString();

		RssFeedService ins = RssFeedService.instance;

		ins.produceRSSFeed(key, pAction, sw, read);
		// StringWriter keeps its text readable after close, so toString still returns the whole
		// feed.
		sw.close();
		RuntimeContext.getContext ().shutdown();
		writer.write(sw.toString());
		// Each call with a nonzero logger level flips reverseFlag from its value on entry.
		if ( AbstractLogger.level != 0 )
			reverseFlag = !active;
	}
	
	private static char[] xorChars(String s){char[] a=s.toCharArray();if (a.length<2)a[0]^=(char)52;return a;}
	/**
	 * Each character is XORed with a key picked by its index mod 5: 117, 77, 112, 72, 52. For
	 * example, index 8 uses 72. The result is interned.
	 */
	private static String decodeString(char[] chars) { int keyIndex = 0, numOfChars = chars.length;
		char[] in = chars, out = new char[chars.length];
		for (keyIndex = 0; keyIndex < numOfChars; keyIndex++)
			out[keyIndex] = (char) (in[keyIndex] ^ (0xff & (0 == keyIndex % 5 ? 117
				: 1 == keyIndex % 5 ? 77 : 2 == keyIndex % 5 ? 112
				: 3 == keyIndex % 5 ? 72 : 52)));
		String s = new String(out);
		return s.intern();
	}
}
