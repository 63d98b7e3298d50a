/*
 * Applies a database schema change for the active SQL dialect, then runs one more statement with
 * its single parameter set to zero. apply logs a start message, picks a statement by dialect code,
 * and uses the shared stop flag to decide whether cases run on into the ones below. Each statement
 * is built as a NamedStatement, prepared and executed at once.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.sql.UpdateBinding;

/**
 *	Runs a dialect-specific schema statement, then resets a binding.
 *
 */
public class Patch20040113 implements DbSchemaPatch {
    public void apply(ServerContext context) throws Exception {
        // The flag is read once, so a change during apply has no effect here; when true, code 0
        // runs its own statement plus the code 4 and code 1/3 statements, three in all.
        boolean s = PatchDbUtil.stopRequested;
		context.getErrorLogger().logMessageAt(1,strings[0]);
		// while the flag is set, a case runs on into the following ones
		switch (DatabaseType.getDialectCode()) {
			case 0 :
				new NamedStatement(strings[4])
					.prepare()
					.executeUpdate2();
				if(!s)
					break;
			case 4 :
				new NamedStatement(strings[2])
					.prepare()
					.executeUpdate2();
				if(!s)
					break;
			// Codes 1 and 3 share one statement; a code not listed runs nothing in the switch but
			// still reaches the final statement.
			case 1 :
			case 3 :
				new NamedStatement(strings[1])
					.prepare()
					.executeUpdate2();
				break;
		}
		// Runs for every dialect after the switch, with the first parameter bound to the long
		// value zero.
		UpdateBinding bnd=new NamedStatement(strings[3]).prepare();
		bnd.setLong(1,0L);
		bnd.executeUpdate2();
	}
	/**
	 * Statement texts and the log message used above, built once by decode when the class loads.
	 */
	private static String[]strings={
		decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars(""))
    };private static char[] toChars(String arg) {char[] inX= arg.toCharArray();if(inX.length<2) {inX[0]=(char)(((int)inX[0])^((71)));}return inX;}private static String decode(char[]in){int len=in.length;for(int i=0;len>i;i++){switch(i%5){case 1:in[i]=(char)(in[i]^((119)));break;case 2:in[i]=(char)(in[i]^((29)));break;case 3:in[i]=(char)(in[i]^((49)));break;case 4:in[i]=(char)(in[i]^((71)));break;default:in[i]=(char)(in[i]^((10)));break;}
}return new String(in).intern();}}
