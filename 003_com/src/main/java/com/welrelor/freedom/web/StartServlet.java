/*
 * serves the start page: while FreedomServlet reports a non-zero schema mode it redirects to
 * strings[9], otherwise it sets response headers, works out whether the community is in
 * maintenance, issues a login token and forwards to a page path built from a request parameter.
 * The strings table it reads is filled by the static block at the end of the class
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.context2.FreedomServlet;
import com.welrelor.util.RandomUtil;

import java.io.IOException;
import java.net.SocketException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StartServlet extends HttpServlet
{
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// the redirect returns before any header is set or token issued
		boolean allowInstall = FreedomServlet.schemaStatus != null && FreedomServlet.schemaStatus.getMode() != 0;
		if ( allowInstall ) {
			resp.sendRedirect( strings[9] );
			return;
		}
		resp.setHeader( strings[2], "" );
		resp.setHeader( strings[5], strings[11] );
		resp.setHeader( strings[0], strings[4] );

		// a null handler or any Throwable while reading the maintenance state leaves the default
		// strings[3]
		String mode = strings[3];
		try {
			CommunityManager community = DatabaseManager.getHandler();
			if ( community != null ) {
				boolean inMaint = community.isMaintenanceMode();
				mode = inMaint ? strings[12] : strings[3];
			}
		} catch ( Throwable sqle ) {
		}
		req.setAttribute( strings[1], mode );
		// in maintenance mode the token is 12 random chars plus the time in hex, otherwise 24
		// random chars; either way it is registered with loginThrottle and exposed as attribute
		// strings[6]
		String loginToken = mode.equals( strings[12] ) ? RandomUtil.randomString(12) + Long.toHexString(System.currentTimeMillis()) : RandomUtil.randomString(24);
		FolderHandler.loginThrottle.put(loginToken, loginToken, 1L, 3600000L);
		req.setAttribute(strings[6], loginToken);
		String page = req.getParameter( strings[8] );
		// a page name must not leave the page folder
		if ( page == null || page.indexOf( ".." ) >= 0 )
			page = strings[10];
		// for a page value p the path is strings[13] + p + strings[7]; a missing page falls back
		// to strings[10]
		String includeName = strings[13] + page + strings[7];
		RequestDispatcher rd = getServletContext().getRequestDispatcher( includeName );
		try {
			rd.forward(req, resp);
		} catch (SocketException socketexception) {
			// the client has gone away
		}
	}
    /**
     * assigned only by the static block after all 14 entries are built, so service never sees a
     * partly filled table
     */
    private static String[] strings;

    private static char[] toXorChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x2B;
        }
        return chars;
    }

    /**
     * XORs each char in place with a key cycling through five values by position and returns the
     * interned string
     */
    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            switch (i % 5) {
                case 0 :
                    chars[i] = (char) (chars[i]^0x46);
                    break;
                case 1 :
                    chars[i] = (char) (chars[i]^0x37);
                    break;
                case 2 :
                    chars[i] = (char) (chars[i]^0x5E);
                    break;
                case 3 :
                    chars[i] = (char) (chars[i]^0xB);
                    break;
                default :
                    chars[i] = (char) (chars[i]^0x2B);
                    break;
            }
        }
        return new String(chars).intern();
    }

   static {
      String[] decoded = new String[14];
      decoded[0] = decodeString(toXorChars(""));
      decoded[1] = decodeString(toXorChars(""));
      decoded[2] = decodeString(toXorChars(""));
      decoded[3] = decodeString(toXorChars(""));
      decoded[4] = decodeString(toXorChars(""));
      decoded[5] = decodeString(toXorChars(""));
      decoded[6] = decodeString(toXorChars(""));
      decoded[7] = decodeString(toXorChars(""));
      decoded[8] = decodeString(toXorChars(""));
      decoded[9] = decodeString(toXorChars(""));
      decoded[10] = decodeString(toXorChars(""));
      decoded[11] = decodeString(toXorChars(""));
      decoded[12] = decodeString(toXorChars(""));
      decoded[13] = decodeString(toXorChars(""));
      strings = decoded;
   }
}
