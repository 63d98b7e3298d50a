/*
 * Applies a dialect-specific schema update. Dialect 0 goes straight to the shared update
 * strings[1], dialects 1, 3 and 4 run strings[3] and return, and any other dialect code raises an
 * exception. When PatchDbUtil.stopEarly is set, the returns are skipped: the cases fall through
 * into each other and into the shared update, after which apply ends by throwing.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20031122a implements DbSchemaPatch
{
	public void apply
	( ServerContext serverContext ) throws Exception
	{
		boolean b = PatchDbUtil.stopEarly;

		serverContext
			.getRegistry()
				.logMessage( 1, strings[0] );
	
		switch( DatabaseDialect.getDialectCode() )
		{
		// Dialect 0 needs no dialect-specific statement and only runs the shared update below.
		case 0:
			break;
		case 1:
			// Example with stopEarly set and dialect 1: strings[3] runs three times, once per
			// case, then strings[1] runs, then the exception is thrown.
			new SimpleUpdate( strings[3] ).prepare().execute();
			if( !b )
				return;
			// fall through
		case 3:
			new SimpleUpdate( strings[3] ).prepare().execute();
			if( !b )
				return;
			// fall through
		case 4:
			new SimpleUpdate( strings[3] ).prepare().execute();
			if( !b )
				return;
			break;
		default:
			throw new Exception( strings[2] );
		}

		new SimpleUpdate( strings[1] ).prepare().execute();
		if( !b )
			return;

		throw new Exception( strings[2] );
	}
	
	private static String strings[] = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};

	// Reverses the XOR masking applied to the string constants.
	private static String decodeString(char strChars[]) {
		for (int index=0,len=strChars.length; index < len; index++) {
			int decodeIndex = index%5;
			strChars[index] ^= decodeIndex==0 ? 0x66 : decodeIndex==1 ? 0x5e : decodeIndex==2 ? 0x53 : decodeIndex==3 ? 0x78 : 0x11;
		}
		return new String(strChars).intern();
	}
	
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		// Strings shorter than two characters carry an extra mask on their first character.
		if (chars.length < 2) chars[0] ^= 0x11;
		return chars;
	}
}
