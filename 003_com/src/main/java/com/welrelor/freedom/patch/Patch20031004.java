/*
 * Applies a fixed sequence of schema statements, some of them depending on the dialect code, and
 * records in a static flag whether the query at strings[8] returned a row. Patch20031004b reads
 * that flag, so this patch must run first in the same JVM for that patch to register its user
 * classes.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.util.AbstractLogger;

import java.sql.ResultSet;

public class Patch20031004 implements DbSchemaPatch {
  static final long USER_CLASS_ID = 88;
  static final long ADMIN_CLASS_ID = 87;
  /**
   * Set to true only when the strings[8] query yields a row, and never reset here. It stays false
   * if apply returns early on dialect 4.
   */
  static boolean userClassAdded = false;

	public void apply(ServerContext ctx) throws Exception {
		boolean s = PatchDbUtil.stopRequested;
		final AbstractLogger l = ctx.getErrorLogger();
		l.logMessageAt(1, strings[10]);
		// Dialect 0 runs its own statement in place of the generic one.
		dialectStatement: {
			if (DatabaseType.getDialectCode() == 0) {
				new NamedStatement(strings[2]).prepare().execute();
				// Without the stop flag, dialect 0 leaves the block and skips the generic
				// statement; with the flag set, both statements run.
				if (!s) {
					break dialectStatement;
				}
			}
			new NamedStatement(strings[9]).prepare().execute();
		}
		if (DatabaseType.getDialectCode() == 4) {
			new NamedStatement(strings[5]).prepare().execute();
			final ResultSet r = new SqlStatement(strings[4]).prepareQuery().executeQuery();
			// Only the first row is read, and its second column is searched for a table substring
			// to decide whether statement 0 runs.
			r.next();
			String fields = r.getString(2);
			if (fields.indexOf(strings[3]) != -1) {
				// Statement 0 also runs at the end of apply, so when the flag is set it executes
				// twice on this path.
				new NamedStatement(strings[0]).prepare().execute();
			}
			// Returning here skips the strings[8] query, so userClassAdded stays false and the two
			// closing statements do not run.
			if (!s) {
				return;
			}
		}

    ResultSet set = new SqlStatement(strings[8]).prepareQuery().executeQuery();
    if (set.next()) {
      userClassAdded = true;
      final NamedStatement n = new NamedStatement(strings[7]);
      n.prepare().execute();
      new NamedStatement(strings[6]).prepare().execute();
    }
    set.close();
		new NamedStatement(strings[1]).prepare().execute();
		new NamedStatement(strings[0]).prepare().execute();
	}
	
	private static String[] strings = {
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars(""))
  };
	
	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length < 2) {
			chars[0] ^= 0x0a;
		}
		return chars;
	}
	
	// Undoes the repeating five-key XOR applied to the string table.
	private static String decrypt(char[] cs) {
		final char[] keys = new char[]{(char) 41,(char) 80,(char) 101,(char) 16,(char) 10};
		final int length = cs.length;
		char[] chars = cs;
		int i = 0;
		while (length > i) {
			chars[i] = (char) (chars[i] ^ keys[i % 5]);
			i++;
		}
		return new String(chars).intern();
	}
}
