/*
 * Runs a single schema update chosen by dialect after logging a start message: dialect 0 gets
 * strings[2], and every other dialect gets strings[0].
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20031223a implements DbSchemaPatch
{
	public void apply( ServerContext serverContext ) 
	throws Exception
	{
		boolean b = PatchDbUtil.stopEarly;

		serverContext.getRegistry().logMessage( 1, strings[1] );	
		if( DatabaseDialect.getDialectCode() == 0 )
		{
			new SimpleUpdate( strings[2] ).prepare().execute();
			// Returning here keeps dialect 0 from also running strings[0]; with
			// PatchDbUtil.stopEarly set it runs both, in that order.
			if( !b )
				return;
		}

		// Any dialect code other than 0 reaches only this update, with no check for unknown codes.
		new SimpleUpdate( strings[0] ).prepare().execute();
	}
		
	private static String strings[] = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};

	// Reverses the XOR masking applied to the string constants.
	private static String decodeString(char strChars[]) {
		for (int index=0,len=strChars.length; index < len; index++) {
			int decodeIndex = index%5;
			strChars[index] ^= decodeIndex==0 ? 0x8 : decodeIndex==1 ? 0x33 : decodeIndex==2 ? 0x45 : decodeIndex==3 ? 0x47 : 0x5b;
		}
		return new String(strChars).intern();
	}
	
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		// Strings shorter than two characters carry an extra mask on their first character.
		if (chars.length < 2) chars[0] ^= 0x5b;
		return chars;
	}
}
