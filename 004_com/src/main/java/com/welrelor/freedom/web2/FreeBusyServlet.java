/*
 * Serves a user account's free/busy data under the path segment in encodedStrings[0].
 * AbstractPublishServlet.doGet resolves the account, calls checkAccess and then publish. Access
 * depends only on one preference of the target account, whatever requestor or password is given. A
 * matching value grants access and anything else gives ACCESS_FORBIDDEN.
 */
package com.welrelor.freedom.web2;

import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.CalendarSearcher;
import com.welrelor.freedom.mail2.PreferenceService;

import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Publish free/busy details, given valid inbound parameters.
 */
public class FreeBusyServlet extends AbstractPublishServlet
{
	private static String[] encodedStrings = { decodeString(xorChars((""))), decodeString(xorChars((""))),
		decodeString(xorChars((""))), decodeString(xorChars(("")))
		, decodeString(xorChars(((""))))};

	protected String getPathSegment ()
	{
		return encodedStrings[0];
	}

	protected int checkAccess
		( UserAccount pTarget, String pAction,  UserAccount pRequestor, String pPasswd )
		throws Exception
	{
		String postValue =
			PreferenceService.instance.getUserPreference
				( pTarget.getUserKey(), encodedStrings[4], encodedStrings[3]);

		// A missing preference (null) denies access. The comparison ignores case, so any casing of
		// the expected value grants access.
		boolean access = null != postValue && postValue.equalsIgnoreCase(encodedStrings[2]);

		return access ? ACCESS_GRANTED : ACCESS_FORBIDDEN;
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
		UserKey key = pTarget.getUserKey();
		StringWriter sw = new StringWriter();
		// The whole stream is buffered before the content type is set or the writer is fetched, so
		// the response is untouched if publishFreeBusyStream throws.
		CalendarSearcher.instance.publishFreeBusyStream( key, sw);
		String s = sw.toString();
		pResponse.setContentType(encodedStrings[1]);
		pResponse.getWriter().print(s);
	}

	private static char[] xorChars(String s){char[] a=s.toCharArray();if (a.length<2)a[0]^=(char)62;return a;}
	/**
	 * Each character is XORed with a key picked by its index mod 5: 37, 101, 95, 56, 62. For
	 * example, index 6 uses 101. The result is interned.
	 */
	private static String decodeString(char[] chars) { int keyIndex = 0, numOfChars = chars.length;
		char[] in = chars, out = new char[chars.length];
		for (keyIndex = 0; keyIndex < numOfChars; keyIndex++)
			out[keyIndex] = (char) (in[keyIndex] ^ (0xff & (0 == keyIndex % 5 ? 37
				: 1 == keyIndex % 5 ? 101 : 2 == keyIndex % 5 ? 95
				: 3 == keyIndex % 5 ? 56 : 62)));
		String s = new String(out);
		return s.intern();
	}
}
