/*
 * Runs a dialect-dependent schema update: apply logs a start message, picks a block of statements
 * by DatabaseType.getDialectCode() and runs each one through
 * NamedStatement.prepare().executeUpdate() in order. The statement and message texts come from the
 * static strings table, which is filled once at class load by passing each literal through
 * toXorChars and then fromXorChars. The shared PatchDbUtil.stopRequested flag, read once at the
 * start of apply, decides whether a block returns or falls into the next case. Any dialect code
 * without a case, and any run that reaches the end of the switch, ends in an exception.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

/**
 * Provide logic to update the database schema.
 */
public class Patch20040129 implements DbSchemaPatch {

	/**
	 * Entries are used out of order, so the index comment above each entry is its array position;
	 * for example, dialect 1 uses entries 6 and 12, and dialect 0 uses 3, 1, 0 and 11.
	 */
	private static String[] strings = {

//	 0 : 
	fromXorChars(toXorChars("")),
//	 1 : 
	fromXorChars(toXorChars("")),
//	 2 : 
	fromXorChars(toXorChars("")),
//	 3 : 
	fromXorChars(toXorChars("")),
//	 4 : 
	fromXorChars(toXorChars("")),
//	 5 : 
	fromXorChars(toXorChars("")),
//	 6 : 
	fromXorChars(toXorChars("")),
//	 7 : 
	fromXorChars(toXorChars("")),
//	 8 : 
	fromXorChars(toXorChars("")),
//	 9 : 
	fromXorChars(toXorChars("")),
//	 10 : 
	fromXorChars(toXorChars("")),
//	 11 : 
	fromXorChars(toXorChars("")),
//	 12 : 
	fromXorChars(toXorChars(""))

	};	

	public void apply(ServerContext serverContext) throws Exception {
		// The flag is read once into a local, so every case test in this call sees the same value
		// even if the shared flag changes while statements run.
		boolean stopRequested = PatchDbUtil.stopRequested;

		serverContext.getErrorLogger().logMessageAt( 1, strings[8] );

		// Each dialect runs its own statements and returns; with the flag set it goes on into the next block.
		switch (DatabaseType.getDialectCode()) {
			case 1 : {

				NamedStatement namedStatement1 = new NamedStatement(strings[6]);
				// Nothing here catches exceptions, so a failing statement leaves apply at once and
				// the later statements of the block do not run.
				namedStatement1.prepare().executeUpdate();

				NamedStatement namedStatement2 = new NamedStatement(strings[12]);
				namedStatement2.prepare().executeUpdate();

				if (!stopRequested) {
					return;
				}
			}

			case 0 : {

				NamedStatement namedStatement3 = new NamedStatement(strings[3]);
				namedStatement3.prepare().executeUpdate();

				NamedStatement namedStatement4 = new NamedStatement(strings[1]);
				namedStatement4.prepare().executeUpdate();

				NamedStatement namedStatement5 = new NamedStatement(strings[0]);
				namedStatement5.prepare().executeUpdate();

				NamedStatement namedStatement6 = new NamedStatement(strings[11]);
				namedStatement6.prepare().executeUpdate();

				if (!stopRequested) {
					return;
				}
			}

			case 4 : {

				NamedStatement namedStatement7 = new NamedStatement(strings[5]);
				namedStatement7.prepare().executeUpdate();

				NamedStatement namedStatement8 = new NamedStatement(strings[10]);
				namedStatement8.prepare().executeUpdate();

				NamedStatement namedStatement9 = new NamedStatement(strings[7]);
				namedStatement9.prepare().executeUpdate();

				NamedStatement namedStatement10 = new NamedStatement(strings[9]);
				namedStatement10.prepare().executeUpdate();

				if (!stopRequested) {
					return;
				}
			}

			case 3 : {

				NamedStatement namedStatement11 = new NamedStatement(strings[4]);
				namedStatement11.prepare().executeUpdate();

				if (!stopRequested) {
					return;
				}
			}

			// Reached by any dialect code other than 1, 0, 4 or 3, and by fall-through from case 3
			// when the flag is set; the break leads to the throw below.
			default : {
				break;
			}
		}

		// Only reached when no case returned, which means either an unhandled dialect or a run
		// that fell through every block with the flag set.
		throw new Exception( strings[2] );
	}

	public void release() {
		// nothing to do
	}

	/**
	 * Copies the text into a char array; when the array is shorter than two chars it XORs element
	 * 0 with 82, and otherwise the chars come back unchanged.
	 */
	private static char[] toXorChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (82 ^ chars[0]);
		}
		return chars;
	}

	/**
	 * XORs each char in place with a key chosen by its position modulo 5 (92, 126, 16, 74, then
	 * 82, repeating), so position 7 uses 16 and a char 0x41 there becomes 0x51; the array passed
	 * in is changed.
	 */
	private static String fromXorChars(char[] text) {
		int xorLen = text.length;
		for (int i=0; i<xorLen; i++) {
			int xorChar;
			switch(i % 5) {
				case 0: xorChar = 92; break;
				case 1: xorChar = 126; break;
				case 2: xorChar = 16; break;
				case 3: xorChar = 74; break;
				default: xorChar = 82; break;
			}
			text[i] = (char) (text[i] ^ xorChar);
		}
		// Interning makes equal results share one String instance.
		return (new String(text)).intern();
	}

}
