/*
 * Registers a patch under registry key 1, then runs a migration whose steps depend on the dialect.
 * Dialect 1 runs two statements. Dialect 0 runs three statements and calls context.startup() after
 * each one. Any other code throws. Both successful paths end with one shared final statement. When
 * PatchDbUtil.stopEarly is set, dialect 1 falls through into the dialect-0 steps, and dialect 0
 * then throws before the final statement.
 */
package com.welrelor.freedom.patch;

import com.welrelor.core.db.UpdateStatement;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20020516 implements Patch {

	/**
	 * Trace with stopEarly true on dialect 1: statements 4 and 1 run, control falls into case 0,
	 * statements 3, 2 and 6 run, and the exception with text 5 is thrown, so statement 0 never
	 * runs.
	 */
	private void runMigration() throws Exception {
		boolean earlyExit = PatchDbUtil.stopEarly;

		switch (DatabaseDialect.getDialectCode()) {
			case 1: {
				UpdateStatement vac = new SimpleUpdate(patchStrings[4]).prepare();
				vac.executeUpdate();
				vac = new SimpleUpdate(patchStrings[1]).prepare();
				vac.executeUpdate();
				if (!earlyExit) break;
				// when stopping early, falls through into the dialect 0 steps
			} case 0: {
				UpdateStatement dbUpdate = new SimpleUpdate(patchStrings[3]).prepare();
				dbUpdate.executeUpdate();
				// startup is called after each statement, so the next statement runs only once
				// startup has returned.
				context.startup();
				dbUpdate = new SimpleUpdate(patchStrings[2]).prepare();
				dbUpdate.executeUpdate();
				context.startup();
				dbUpdate = new SimpleUpdate(patchStrings[6]).prepare();
				dbUpdate.executeUpdate();
				context.startup();
				if (earlyExit) throw new Exception(patchStrings[5]);
				break;
			}
			default: {
				// Unknown dialect codes abort before any statement has run.
				throw new Exception(patchStrings[5]);
			}
		}
		UpdateStatement update = new SimpleUpdate(patchStrings[0]).prepare();
		update.executeUpdate();

	}

	/**
	 * This field is set by apply and read by runMigration, so runMigration must be called only
	 * after apply has stored the context.
	 */
	private ServerContext context;

	/**
 	 * apply patch to database
	 */
	public void apply(ServerContext context) throws Exception {
		this.context = context;

		// Registration happens before the migration and is not undone here if runMigration throws.
		context.getRegistry().register(1, patchStrings[7]);

		runMigration();

	}

	public void cleanup() { }

	private static String[] patchStrings;
	static {
		patchStrings = new String[]{
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars(""))
		};
	}
	private static char[] prepareChars(String buf) {
		char[] chars = buf.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x36;
		}
		return chars;
	}
	private static String decodeString(char[] chars) {
		int charlen = chars.length;
		for (int x = 0; x < charlen; x++) {
			int splitter = 0;
			switch (x % 5) {
				case 0: splitter = 0x0a; break;
				case 1: splitter = 0x63; break;
				case 2: splitter = 0x3f; break;
				case 3: splitter = 0x3b; break;
				default: splitter = 0x36; break;
			}
			chars[x] ^= splitter;
		}
		return new String(chars).intern();
	}
}
