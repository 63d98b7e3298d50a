/*
 * Runs one update per table and column pair, each text built by joining a common prefix, a column
 * entry and a table entry. The pairs come from two parallel arrays that must keep the same length
 * and order, since index i of one matches index i of the other.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.sql.NamedStatement;

/**
 *	Runs one statement for each pair of names below.
 *
 */
public class Patch20040113a implements Patch, ContactFields {
    public void apply(ServerContext context) throws Exception {
        boolean s = PatchDbUtil.stopRequested;
		context.getErrorLogger().logMessageAt(1,strings[13]);
		// These six entries line up with the six in cols; reordering one array without the other
		// pairs the wrong names.
		String[] tabs={strings[3],strings[8],strings[5],strings[9],strings[2],strings[11]};
		String[] cols={strings[1],strings[6],strings[4],strings[0],strings[12],strings[10]};
		for(int i=0;i<tabs.length;i++) {
			// The empty string adds nothing, so the column text sits directly before the table
			// text.
			new NamedStatement(strings[7]+cols[i]+""+tabs[i])
				.prepare()
				.executeUpdate2();
			// With the shared stop flag set at entry, only the first pair runs.
			if(s)break;
		}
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
		decode(toChars("")),
};private static char[] toChars(String arg) {char[] inX= arg.toCharArray();if(inX.length<2) {inX[0]=(char)(((int)inX[0])^((20)));}return inX;}private static String decode(char[]in){int len=in.length;for(int i=0;len>i;i++){switch(i%5){case 1:in[i]=(char)(in[i]^((46)));break;case 2:in[i]=(char)(in[i]^((17)));break;case 3:in[i]=(char)(in[i]^((71)));break;case 4:in[i]=(char)(in[i]^((20)));break;default:in[i]=(char)(in[i]^((82)));break;}
}return new String(in).intern();}
}
