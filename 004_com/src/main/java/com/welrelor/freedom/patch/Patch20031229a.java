/*
 * Grants two permissions to each user class of each domain and passes every changed class to
 * serverContext.invoke6, using the account that getAccount returns for that domain. Domains are
 * walked from the server config. For each domain, its user classes are fetched by domain id,
 * modified in place, and passed on together with the account's user key and the domain id. With
 * PatchDbUtil.stopEarly set, only the first class of the first domain is handled.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;

import java.util.Collection;
import java.util.Iterator;

public class Patch20031229a implements Patch
{
	public void apply( ServerContext serverContext ) throws Exception
	{
		boolean b = PatchDbUtil.stopEarly;

		serverContext.getRegistry().logMessage( 1, strings[3] );
		
		Iterator ii = serverContext.getServerConfig().domainIterator();
		while( ii.hasNext() )
		{
			UserDomain userDomain = (UserDomain)ii.next();
			UserAccount root = null;
		
			try
			{
				root = serverContext.getServerConfig().getAccount( userDomain.getDomainId() );
			}
			catch( LogicException le )
			{
				// A domain whose account lookup throws LogicException is skipped, since invoke6
				// below needs that account's user key.
				if( !b )
				{
					continue;
				}
			}
			
			Collection c = serverContext.getServerConfig().getUserClasses( userDomain.getDomainId() );
			for( Iterator i = c.iterator(); i.hasNext(); )
			{
				UserClassDatum datum = (UserClassDatum)i.next();
				// Permissions are added to the datum before invoke6 is called, so the call
				// receives the updated class.
				datum.addPermission( strings[4] );
				datum.addPermission( strings[2] );
				serverContext.invoke6( strings[0], strings[1], root.getUserKey(), new Long(userDomain.getDomainId()), datum );
			
				if( b )
					break;
			}
			
			if( b )
				break;
		}
	}

	private static String strings[] = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};

	// Reverses the XOR masking applied to the string constants.
	private static String decodeString(char strChars[]) {
		for (int index=0,len=strChars.length; index < len; index++) {
			int decodeIndex = index%5;
			strChars[index] ^= decodeIndex==0 ? 0xd : decodeIndex==1 ? 0x59 : decodeIndex==2 ? 0x53 : decodeIndex==3 ? 0x4e : 0x37;
		}
		return new String(strChars).intern();
	}
	
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		// Strings shorter than two characters carry an extra mask on their first character.
		if (chars.length < 2) chars[0] ^= 0x37;
		return chars;
	}
}
