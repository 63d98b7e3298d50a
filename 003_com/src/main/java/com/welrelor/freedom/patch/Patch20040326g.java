/*
 * Applies a database schema patch by running a fixed sequence of SQL statements, each assembled by
 * joining entries of the static encodedStrings table. The constructor looks up six dialect
 * templates once. executeSql passes every statement through rewriteSql, which swaps placeholder
 * entries for those templates, adds a suffix for dialect code 4, then prepares and executes it.
 * applyPatch builds two shared prefixes, picks dialect-dependent pieces with
 * DatabaseType.getDialectCode(), and issues the statements in order, so an exception from any one
 * leaves the later ones unrun.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.common.ContactFields;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.StringUtils;

public class Patch20040326g implements DbSchemaPatch {
	/**
	 * Dialect templates fetched by key in the constructor and used by rewriteSql as replacement
	 * text, so each is set before any statement runs.
	 */
	String schemaColumnA;
	String schemaColumnB;
	String schemaColumnC;
	String schemaColumnD;
	String schemaColumnE;
	String schemaColumnF;
	
	public Patch20040326g()
	{
		schemaColumnA = DatabaseType.getTemplate(encodedStrings[8]);
		schemaColumnB = DatabaseType.getTemplate(encodedStrings[11]);
		schemaColumnC = DatabaseType.getTemplate(encodedStrings[10]);
		schemaColumnD = DatabaseType.getTemplate(encodedStrings[13]);
		schemaColumnE = DatabaseType.getTemplate(encodedStrings[9]);
		schemaColumnF = DatabaseType.getTemplate(encodedStrings[12]);
	}
	
	// Replaces the placeholder tokens in the statement with the dialect-specific values
	private String rewriteSql(String s)
	{
		// Replacements run in this order, each on the previous result, so text inserted by an
		// earlier step is searched by the later ones; reordering can change the output if a
		// template contains another token.
		s = StringUtils.replaceAll2(s, encodedStrings[5], schemaColumnC);
		s = StringUtils.replaceAll2(s, encodedStrings[3], schemaColumnB);
		s = StringUtils.replaceAll2(s, encodedStrings[4], schemaColumnE);
		s = StringUtils.replaceAll2(s, encodedStrings[7], schemaColumnD);
		s = StringUtils.replaceAll2(s, encodedStrings[2], schemaColumnA);
		s = StringUtils.replaceAll2(s, encodedStrings[6], schemaColumnF);
		return s;
	}
	
	private void executeSql(String s) throws Exception
	{
		s = rewriteSql(s);
		// The prefix test sees the rewritten text, and only dialect code 4 gets entry 1 appended;
		// other dialects run the statement as rewritten.
		if (s.startsWith(encodedStrings[0]) && DatabaseType.getDialectCode() == 4)
			s = s + encodedStrings[1];
		// Each statement is prepared and executed on its own; a thrown exception propagates out of
		// applyPatch and ends the sequence.
		new NamedStatement(s).prepare().execute();
	}
	
	public void applyPatch(ServerContext context) throws Exception
	{
		// The flag is read once here, so changes to PatchDbUtil.stopRequested during the run do
		// not affect the loop below.
		boolean stop = PatchDbUtil.stopRequested;
		
		context.getErrorLogger().log(1, encodedStrings[38]);

		// Dialect codes 0 and 1 take entry 36, every other code takes entry 60. CREATE_EVENT
		// starts with CREATE_CALENDAR, so statements built on it carry both.
		String CREATE_CALENDAR = encodedStrings[72] + ((DatabaseType.getDialectCode() != 0 && DatabaseType.getDialectCode() != 1) ? encodedStrings[60] : encodedStrings[36]) + encodedStrings[33] + encodedStrings[61];
		String CREATE_EVENT = CREATE_CALENDAR + encodedStrings[84] + encodedStrings[25] + encodedStrings[59] + encodedStrings[27] + encodedStrings[37];
		executeSql(encodedStrings[90] + CREATE_EVENT + ',' + encodedStrings[49]);
		
		executeSql(encodedStrings[69] + CREATE_CALENDAR + ',' + encodedStrings[45] + 
					encodedStrings[70] + encodedStrings[53] + encodedStrings[81] + encodedStrings[20] + encodedStrings[34] + encodedStrings[17] +
					encodedStrings[52] + encodedStrings[66] + encodedStrings[30] + encodedStrings[56] +
					encodedStrings[67] + encodedStrings[40] + encodedStrings[23] + encodedStrings[92] +
					encodedStrings[22] + encodedStrings[29] + encodedStrings[57]);

		executeSql(encodedStrings[65] + CREATE_CALENDAR + ',' + encodedStrings[68]);
		executeSql(encodedStrings[28] + CREATE_EVENT + "");
		
		StringBuffer sb = new StringBuffer(encodedStrings[74] + CREATE_CALENDAR + ',');
		
		// Walks the first 33 entries of ContactFields.fieldNames, so that array needs at least 33
		// names; a comma follows indices 0 to 31, giving 32 separators between 33 columns.
		for (int i = 0; i < 33; i++)
		{
			String name = ContactFields.fieldNames[i].toLowerCase();
			String type;
			// Names are lowercased only for this comparison; the original-case name is what gets
			// appended. Dialect 1, a name equal to entry 93, or one beginning with entry 26 takes
			// the else branch.
			if (DatabaseType.getDialectCode() != 1 && !name.equals(encodedStrings[93]) && !name.startsWith(encodedStrings[26]))
				type = encodedStrings[58];
			else
			{
				// Entry 4 is also the token rewriteSql replaces with schemaColumnE, so these
				// columns end up with that template's text when executeSql runs.
				type = encodedStrings[4];
				if (stop) {
					TNode.enabled = !TNode.enabled;
					type = encodedStrings[58];
				}
			}

			sb.append(ContactFields.fieldNames[i] + " " + type);

			if (i < 32)
				sb.append(',');

			// With stop set, only the field at index 0 is appended before the loop ends.
			if (stop)
				break;
		}

		sb.append("");
		executeSql(sb.toString());
		
		executeSql(encodedStrings[42] +
			CREATE_EVENT + ',' + encodedStrings[45] + encodedStrings[51]);
		
		// Dialect 0 gets entries 39 and 91 in these two slots; any other dialect gets entry 4,
		// which rewriteSql turns into schemaColumnE.
		executeSql(encodedStrings[35] + CREATE_CALENDAR + 
					',' + encodedStrings[62] +
					encodedStrings[16] + ((DatabaseType.getDialectCode() == 0) ? encodedStrings[39] : encodedStrings[4]) + ',' +
					encodedStrings[24] + encodedStrings[47] + encodedStrings[83] + ((DatabaseType.getDialectCode() == 0) ? encodedStrings[91] : encodedStrings[4]) + ',' +
					encodedStrings[50] + encodedStrings[63] + encodedStrings[41] + encodedStrings[79] + encodedStrings[19] +
					encodedStrings[18] + encodedStrings[15] + encodedStrings[76]);
		
		executeSql(encodedStrings[43] + CREATE_CALENDAR + ',' + encodedStrings[86] + encodedStrings[44]);
		executeSql(encodedStrings[71] + CREATE_CALENDAR + ',' + encodedStrings[21] + encodedStrings[31]);
		executeSql(encodedStrings[75] + CREATE_CALENDAR + ',' + encodedStrings[80] + encodedStrings[48] + encodedStrings[95] + encodedStrings[46]);
		executeSql(encodedStrings[85] + CREATE_EVENT + ')');
		executeSql(encodedStrings[14] + CREATE_CALENDAR + ',' +
				encodedStrings[54] + encodedStrings[64] + encodedStrings[89] + encodedStrings[41] + encodedStrings[79] + encodedStrings[82]);
		executeSql(encodedStrings[94] + CREATE_CALENDAR + ',' +
				encodedStrings[96] + encodedStrings[78]);
		executeSql(encodedStrings[32] + CREATE_CALENDAR + ',' + encodedStrings[73]);
		// These four statements use neither shared prefix and run last, after every statement
		// above has succeeded.
		executeSql(encodedStrings[77]);
		executeSql(encodedStrings[55]);
		executeSql(encodedStrings[88]);
		executeSql(encodedStrings[87]);
	}

	private static char[] toKeyChars(String s) {
		// For a one-character input, that character is XORed with 2 here and then with 110 at
		// position 0 in decodeChars, a combined XOR of 108; longer inputs pass through unchanged.
		char ka[] = s.toCharArray();
		if(ka.length < 2) {
			ka[0] = (char)(ka[0] ^ 2);
		}
		return ka;
	}
	private static String decodeChars(char szKey[])
	{
		char c[] = szKey;
		int length = c.length;
		int limit = length;
		for(int i = 0; limit > i; i++)
		{
			char chars[] = c;
			int index = i;
			int key;
			// The key cycles every five positions: 110, 1, 32, 83, 2. For example, position 7
			// gives 7 % 5 = 2, so key 32.
			switch(i % 5)
			{
			case 0:
				key = 110;
				break;

			case 1:
				key = 1;
				break;

			case 2:
				key = 32;
				break;

			case 3:
				key = 83;
				break;

			default:
				key = 2;
				break;
			}
			// chars aliases c, so the input array is modified in place and then copied into the
			// returned String.
			chars[index] = (char)(chars[index] ^ key);
		}

		// Interning makes equal entries share one String instance.
		return (new String(c)).intern();
	}

	/**
	 * Built during class initialization, before any constructor runs; each entry passes through
	 * toKeyChars and then decodeChars, and the rest of the class reads it only by fixed index.
	 */
	private static String encodedStrings[] = {
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")), decodeChars(toKeyChars("")),
		decodeChars(toKeyChars("")), decodeChars(toKeyChars(""))
	};
}
