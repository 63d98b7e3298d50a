/*
 * Runs dialect-dependent schema statements. Dialect codes 0, 4 and 1 each run three statements and
 * then return. When PatchDbUtil.stopRequested is set, execution falls through in the order 0, 4,
 * 1, 3, and case 3 breaks out to a shared tail of eleven statements after the switch. Dialect 3
 * runs only that tail, and any other code returns without running anything. Texts come from the
 * strings table, which is filled at class load by toXorChars followed by fromXorChars.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

/**
 * Applies schema changes that depend on the database dialect.
 */
public class Patch20040209 implements DbSchemaPatch {

	private static String[] strings = {

//	0 : 
	fromXorChars(toXorChars("")),
//	1 : 
	fromXorChars(toXorChars("")),
//	2 : 
	fromXorChars(toXorChars("")),
//	3 : 
	fromXorChars(toXorChars("")),
//	4 : 
	fromXorChars(toXorChars("")),
//	5 : 
	fromXorChars(toXorChars("")),
//	6 : 
	fromXorChars(toXorChars("")),
//	7 : 
	fromXorChars(toXorChars("")),
//	8 : 
	fromXorChars(toXorChars("")),
//	9 : 
	fromXorChars(toXorChars("")),
//	10 : 
	fromXorChars(toXorChars("")),
//	11 : 
	fromXorChars(toXorChars("")),
//	12 : 
	fromXorChars(toXorChars("")),
//	13 : 
	fromXorChars(toXorChars("")),
//	14 : 
	fromXorChars(toXorChars("")),
//	15 : 
	fromXorChars(toXorChars("")),
//	16 : 
	fromXorChars(toXorChars("")),
//	17 : 
	fromXorChars(toXorChars("")),
//	18 : 
	fromXorChars(toXorChars(""))

	};
	
	public void apply(ServerContext ctx) throws Exception {
		// The flag is copied once, so every case test in this call sees the same value.
		boolean stopRequested = PatchDbUtil.stopRequested;

		ctx.getErrorLogger().logMessageAt(1, strings[ 3 ]);

		// Each dialect runs its own statements and returns; with the flag set it goes on into the next block.
		switch (DatabaseType.getDialectCode()) {
			case 0 :
				{

					NamedStatement namedStatement1 = new NamedStatement( strings[5] );
					namedStatement1.prepare().executeUpdate();

					NamedStatement namedStatement2 = new NamedStatement( strings[11] );
					namedStatement2.prepare().executeUpdate();

					NamedStatement namedStatement3 = new NamedStatement( strings[15] );
					namedStatement3.prepare().executeUpdate();

					if (!stopRequested) {
						return;
					}
				}

			case 4 :
				{

					// strings[9] is also run by case 1 and by the tail, so a flagged run that
					// starts at dialect 0 or 4 executes it three times, and one starting at
					// dialect 1 executes it twice.
					NamedStatement namedStatement4 = new NamedStatement( strings[9] );
					namedStatement4.prepare().executeUpdate();

					NamedStatement namedStatement5 = new NamedStatement( strings[10] );
					namedStatement5.prepare().executeUpdate();

					NamedStatement namedStatement6 = new NamedStatement( strings[12] );
					namedStatement6.prepare().executeUpdate();

					if (!stopRequested) {
						return;
					}
				}

			case 1 :
				{

					NamedStatement namedStatement7 = new NamedStatement( strings[9] );
					namedStatement7.prepare().executeUpdate();

					NamedStatement namedStatement8 = new NamedStatement( strings[8] );
					namedStatement8.prepare().executeUpdate();

					NamedStatement namedStatement9 = new NamedStatement( strings[2] );
					namedStatement9.prepare().executeUpdate();

					if (!stopRequested) {
						return;
					}
				}

			// Dialect 3 runs only the tail below; the other blocks reach this point only through
			// fall-through with the flag set.
			case 3 :
				break;

			// Unknown dialect codes return without running any statement, where Patch20040129
			// throws instead.
			default :
				return;
		}

		// The tail statements run strictly in this order, and any one that throws stops the rest,
		// since nothing here catches exceptions.
		NamedStatement namedStatement10 = new NamedStatement( strings[7] );
		namedStatement10.prepare().executeUpdate();

		NamedStatement namedStatement11 = new NamedStatement( strings[18] );
		namedStatement11.prepare().executeUpdate();

		NamedStatement namedStatement12 = new NamedStatement( strings[14] );
		namedStatement12.prepare().executeUpdate();

		NamedStatement namedStatement13 = new NamedStatement( strings[4] );
		namedStatement13.prepare().executeUpdate();

		NamedStatement namedStatement14 = new NamedStatement( strings[9] );
		namedStatement14.prepare().executeUpdate();

		NamedStatement namedStatement15 = new NamedStatement( strings[1] );
		namedStatement15.prepare().executeUpdate();

		NamedStatement namedStatement16 = new NamedStatement( strings[16] );
		namedStatement16.prepare().executeUpdate();

		NamedStatement namedStatement17 = new NamedStatement( strings[6] );
		namedStatement17.prepare().executeUpdate();

		NamedStatement namedStatement18 = new NamedStatement( strings[17] );
		namedStatement18.prepare().executeUpdate();

		NamedStatement namedStatement19 = new NamedStatement( strings[13] );
		namedStatement19.prepare().executeUpdate();

		NamedStatement namedStatement20 = new NamedStatement( strings[0] );
		namedStatement20.prepare().executeUpdate();

	}

	/**
	 * When the array is shorter than two chars, element 0 is XORed with 118; longer texts are
	 * returned unchanged.
	 */
	private static char[] toXorChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (118 ^ chars[0]);
		}
		return chars;
	}

	/**
	 * Each char is XORed in place with a key chosen by position modulo 5 (21, 126, 9, 83, then
	 * 118), so position 8 uses 83; the interned result lets equal texts share one instance.
	 */
	private static String fromXorChars(char[] text) {
		int xorLen = text.length;
		for (int i=0; i<xorLen; i++) {
			int xorChar;
			switch(i % 5) {
				case 0: xorChar = 21; break;
				case 1: xorChar = 126; break;
				case 2: xorChar = 9; break;
				case 3: xorChar = 83; break;
				default: xorChar = 118; break;
			}
			text[i] = (char) (text[i] ^ xorChar);
		}
		return (new String(text)).intern();
	}

}
