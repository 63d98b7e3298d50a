/*
 * Applies schema changes chosen by SQL dialect, then runs a final statement with its first
 * parameter bound to integer zero. Each branch runs one statement, seven numbered statements built
 * from a prefix, an index from 0 to 6 and a suffix, and then two more statements. The shared stop
 * flag read at entry cuts each numbered loop to its first index and makes a branch run on into the
 * branches below it.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.sql.UpdateBinding;

/**
 *	Runs dialect-specific schema statements, then resets a binding.
 *
 */
public class Patch20040123 implements DbSchemaPatch {
    public void apply(ServerContext context) throws Exception {
        boolean s = PatchDbUtil.stopRequested;
		context.getErrorLogger().logMessageAt(1,strings[9]);
		// while the flag is set, a case runs on into the following ones
		switch (DatabaseType.getDialectCode()) {
			case 0 :
				new NamedStatement(strings[8])
					.prepare()
					.executeUpdate2();
				// Puts the index between two fixed parts, so index 3 gives prefix, "3", suffix;
				// with the stop flag set only index 0 runs.
				for(int i=0;i<7;i++) {
					new NamedStatement(strings[4]+i+strings[11])
						.prepare()
						.executeUpdate2();
					if(s)
						break;
				}
				new NamedStatement(strings[6])
					.prepare()
					.executeUpdate2();
				new NamedStatement(strings[1])
					.prepare()
					.executeUpdate2();
				if(!s)
					break;
			// Shares its first statement, loop prefix and last statement with codes 1 and 3, and
			// differs only in the loop suffix and the third statement.
			case 4 :
				new NamedStatement(strings[7])
					.prepare()
					.executeUpdate2();
				for(int i=0;i<7;i++) {
					new NamedStatement(strings[12]+i+strings[10])
						.prepare()
						.executeUpdate2();
					if(s)
						break;
				}
				new NamedStatement(strings[5])
					.prepare()
					.executeUpdate2();
				new NamedStatement(strings[2])
					.prepare()
					.executeUpdate2();
				if(!s)
					break;
			case 1 :
			case 3 :
				new NamedStatement(strings[7])
					.prepare()
					.executeUpdate2();
				for(int i=0;i<7;i++) {
					new NamedStatement(strings[12]+i+strings[0])
						.prepare()
						.executeUpdate2();
					if(s)
						break;
				}
				new NamedStatement(strings[3])
					.prepare()
					.executeUpdate2();
				new NamedStatement(strings[2])
					.prepare()
					.executeUpdate2();
				break;
		}
		// Runs for every dialect code, including codes the switch does not list.
		UpdateBinding bnd=new NamedStatement(strings[13])
			.prepare();
		bnd.setInt(1,0);
		bnd.executeUpdate2();
	}
	private static String[]strings={
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))
    };private static char[] toChars(String arg) {char[] inX= arg.toCharArray();if(inX.length<2) {inX[0]=(char)(((int)inX[0])^((70)));}return inX;}private static String decode(char[]in){int len=in.length;for(int i=0;len>i;i++){switch(i%5){case 1:in[i]=(char)(in[i]^((82)));break;case 2:in[i]=(char)(in[i]^((55)));break;case 3:in[i]=(char)(in[i]^((15)));break;case 4:in[i]=(char)(in[i]^((70)));break;default:in[i]=(char)(in[i]^((54)));break;}
}return new String(in).intern();}
}
