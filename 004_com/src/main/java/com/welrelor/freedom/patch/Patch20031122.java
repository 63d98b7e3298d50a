/*
 * Runs a dialect-dependent sequence of SQL updates from the strings table after logging a start
 * message. Dialect 0 and other dialects get different opening statements, and one shared statement
 * follows for all of them. Dialects 0 and 1 then finish with a single update, while the rest run a
 * query and issue one update per returned id. PatchDbUtil.stopEarly, when set, runs extra branches
 * but limits the per-row pass to one row.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;

import java.sql.ResultSet;

public class Patch20031122 implements DbSchemaPatch
{
	public void apply( ServerContext serverContext ) throws Exception
	{
		// Read once, so every branch below sees the same value for the whole run.
		boolean b = PatchDbUtil.stopEarly;

		serverContext.getRegistry().logMessage( 1, strings[4] );
		if( DatabaseDialect.getDialectCode() == 0 )
		{
			new SimpleUpdate( strings[6] ).prepare().execute();

			if( b )
				new SimpleUpdate( strings[1] ).prepare().execute();
		}
		else
			new SimpleUpdate( strings[1] ).prepare().execute();

		new SimpleUpdate( strings[5] ).prepare().execute();

		// On dialects 0 and 1 this update replaces the per-row pass below, unless stopEarly is
		// set, in which case both run.
		if( DatabaseDialect.getDialectCode() == 0 || DatabaseDialect.getDialectCode() == 1 )
		{
			new SimpleUpdate( strings[0] ).prepare().execute();
			if( !b )
				return;
		}

		// Otherwise run the update once for every id returned by the query.
		ResultSet rs = new SimpleQuery( strings[3] ).prepare().execute();
		// Built once outside the loop and prepared again for each row, so each row gets its own
		// parameter binding.
		SimpleUpdate update = new SimpleUpdate( strings[2] );
		while( rs.next() )
		{
			long l = rs.getLong( 1 );
			RowCounter rowCounter = update.prepare();
			rowCounter.setLong( 1, l );
			rowCounter.execute();
			System.out.print( '.' );
			// With stopEarly set, only the first row is updated.
			if( b )
				break;
		}

		System.out.println();
		rs.close();
	}
	
	private static String strings[] = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};

	// Reverses the XOR masking applied to the string constants.
	private static String decodeString(char strChars[]) {
		for (int index=0,len=strChars.length; index < len; index++) {
			// The mask cycles through five values, so position 7 uses the same mask as position 2.
			int decodeIndex = index%5;
			strChars[index] ^= decodeIndex==0 ? 0x41 : decodeIndex==1 ? 0x38 : decodeIndex==2 ? 0x5f : decodeIndex==3 ? 0x42 : 0x55;
		}
		return new String(strChars).intern();
	}
	
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		// Strings shorter than two characters carry an extra mask on their first character.
		if (chars.length < 2) chars[0] ^= 0x55;
		return chars;
	}
}
