/*
 * Runs one schema statement chosen by SQL dialect and nothing after it. Codes 1, 3 and 4 use the
 * same statement text, while code 0 uses its own. The shared stop flag read at entry makes a case
 * run on into the ones below, so with the flag set code 0 runs three statements and code 4 runs
 * the same statement twice.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

/**
 *	Runs a dialect-specific schema statement.
 *
 */
public class Patch20040124 implements DbSchemaPatch {
    public void apply(ServerContext context) throws Exception {
        boolean s = PatchDbUtil.stopRequested;
		context.getErrorLogger().logMessageAt(1,strings[1]);
		// while the flag is set, a case runs on into the following ones
		switch(DatabaseType.getDialectCode()) {
			case 0 :
				new NamedStatement(strings[0])
					.prepare()
					.executeUpdate2();
				// return instead of break, since nothing follows the switch; an unlisted code runs
				// no statement at all.
				if(!s)
					return;
			case 4 :
				new NamedStatement(strings[2])
					.prepare()
					.executeUpdate2();
				if(!s)
					return;
			case 1 :
			case 3 :
				new NamedStatement(strings[2])
					.prepare()
					.executeUpdate2();
				return;
		}
	}
	private static String[]strings={
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
};private static char[] toChars(String arg) {char[] inX= arg.toCharArray();if(inX.length<2) {inX[0]=(char)(((int)inX[0])^((122)));}return inX;}private static String decode(char[]in){int len=in.length;for(int i=0;len>i;i++){switch(i%5){case 1:in[i]=(char)(in[i]^((124)));break;case 2:in[i]=(char)(in[i]^((117)));break;case 3:in[i]=(char)(in[i]^((78)));break;case 4:in[i]=(char)(in[i]^((122)));break;default:in[i]=(char)(in[i]^((9)));break;}
}return new String(in).intern();}
}
