/*
 * Rewrites text prefixes in one database column. apply reads id and text pairs from a query and
 * tries five search-and-replace pairs in order through replacePrefix, keeping the first hit for
 * each id in a map. After restartServices and setState(2), it writes each kept value back with one
 * update per id.
 */
package com.welrelor.freedom.patch;

import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Patch20051108 implements Patch {
	
	/**
	 * Returns replace for an exact match. For a prefix match it returns replace followed by src
	 * from index search.length() on, so a three-char search keeps everything after src's third
	 * char. It returns null otherwise, which apply reads as no match.
	 */
	private String replacePrefix(String src, String search, String replace) {
		if ( src.equals(search) )
			// Whole value replacement
			return replace;
		
		if ( src.startsWith(search + "") )
			// Prefix replacement
			return replace + src.substring(search.length());
		
		// No replacement
		return null;
	}

	public void apply(ServerContext ctx) throws Exception {
		boolean stopRequested = PatchDbUtil.stopRequested;
		ctx.getErrorLogger().log(1, 
				strings[2] + getClass().getName() + strings[3]);
		
		// Every row is read before any row is updated, so the updates never touch rows the result
		// set is still reading.
		Map replacements = new HashMap();
		ResultSet rs = new SqlStatement(strings[9]).createQuery().executeQuery2();
		for ( ; rs.next(); ) {
			long    id  = rs.getLong(1);
			String text = rs.getString(2);
			// Null text is skipped. A later pair is tried only while the earlier ones returned
			// null, so each row gets at most one replacement.
			if ( text != null ) {
				String replacement;
				replacement = replacePrefix(text, 
						strings[12],
						strings[1]);
				if ( replacement == null )
					replacement = replacePrefix(text, 
							strings[4],
							strings[13]);
				if ( replacement == null )
					replacement = replacePrefix(text, 
							strings[7],
							strings[8]);
				if ( replacement == null )
					replacement = replacePrefix(text, 
							strings[6],
							strings[11]);
				if ( replacement == null )
					replacement = replacePrefix(text, 
							strings[10],
							strings[5]);
				if ( replacement != null )
					replacements.put(new Long(id), replacement);
			}
			
			if ( stopRequested )
				break;
		}
		
		ctx.restartServices();
		
		// Update replacements
		ctx.setState(2);
		NamedStatement update = new NamedStatement(strings[0]);
		for ( Iterator itr = replacements.entrySet().iterator(); itr.hasNext(); ) {
			Map.Entry entry = (Map.Entry)itr.next();
			UpdateBinding u = update.createUpdate();
			u.setString(1, (String)entry.getValue());
			u.setLong(2, ((Long)entry.getKey()).longValue());
			u.executeUpdate2();
			
			// If a stop was requested at the start, the loop ends after a single update and the
			// other collected values are left unwritten.
			if ( stopRequested )
				break;
		}
	}

private static String[] strings={decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars("")), decodeString(prepareChars(""))};
private static char[] prepareChars(String s) {
	char[] c = s.toCharArray();
	if ( c.length < 2 ) c[0] ^= 23;
	return c;
}
private static String decodeString(char[] cc) {
	for (int i=0,l=cc.length;i<l;i++) {
		switch (i%5) {
		case 0: cc[i]^=95; break;
		case 1: cc[i]^=57; break;
		case 2: cc[i]^=100; break;
		case 3: cc[i]^=80; break;
		default: cc[i]^=23;
		}
	}
	return new String(cc).intern();
}
}
