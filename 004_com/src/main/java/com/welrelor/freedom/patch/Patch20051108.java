/*
 * Rewrites a text column of database rows by replacing one of several known leading prefixes with
 * a new one. apply reads id and text pairs from one query and passes each text through
 * replacePrefix with up to five prefix and replacement pairs, stopping at the first that matches.
 * Matches are kept in a map keyed by row id. After the result set is read, the context is shut
 * down and set to state 2, and then each mapped value is written back through one update per
 * entry. PatchDbUtil.stopEarly, read once, limits both loops to a single pass.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;

public class Patch20051108 implements ContextPatch
{

	/**
	 * Returns repl when loc equals typ, repl plus the rest of loc when loc starts with typ, and
	 * null otherwise; callers use null to mean "try the next pair". Example: loc "ab/c", typ "ab",
	 * repl "x" gives "x/c". Appending an empty literal leaves typ unchanged, so startsWith tests
	 * typ itself.
	 */
	private String replacePrefix(String loc, String typ, String repl)
	{
		if(loc.equals(typ))
			return repl;
		if(loc.startsWith((new StringBuffer()).append(typ).append("").toString()))
			return (new StringBuffer()).append(repl).append(loc.substring(typ.length())).toString();
		else
			return null;
	}

	public void apply(ServerContext context)
		throws Exception
	{
		// Read once before both loops; when true, each loop handles only its first row or entry
		// and then breaks.
		boolean flag = PatchDbUtil.stopEarly;
		context.getRegistry().log(1, (new StringBuffer()).append(stringTable[9]).append(super.getClass().getName()).append(stringTable[4]).toString());
		// Holds row id to new text, so no update runs while the query's result set is still being
		// read.
		HashMap hashmap = new HashMap();
		SimpleQuery simplequery = new SimpleQuery(stringTable[2]);
		for(ResultSet resultset = simplequery.prepareQuery().queryResults(); resultset.next();)
		{
			long id = resultset.getLong(1);
			String s = resultset.getString(2);
			// Null texts are skipped because replacePrefix calls loc.equals and would throw on
			// null.
			if(s != null)
			{
				// Pairs are tried in this fixed order and the first match wins, so a text matching
				// several prefixes gets only the earliest replacement.
				String replaced = replacePrefix(s, stringTable[5], stringTable[10]);
				if(replaced == null)
					replaced = replacePrefix(s, stringTable[11], stringTable[13]);
				if(replaced == null)
					replaced = replacePrefix(s, stringTable[6], stringTable[8]);
				if(replaced == null)
					replaced = replacePrefix(s, stringTable[1], stringTable[7]);
				if(replaced == null)
					replaced = replacePrefix(s, stringTable[3], stringTable[0]);
				// Rows that match no prefix get no entry and are left untouched by the update
				// loop.
				if(replaced != null)
					hashmap.put(new Long(id), replaced);
			}
			if(flag)
				break;
		}

		// Shutdown and the state change happen once, after reading and before any write.
		context.shutdown();
		context.setState(2);
		SimpleUpdate simpleupdate = new SimpleUpdate(stringTable[12]);
		for(Iterator iterator = hashmap.entrySet().iterator(); iterator.hasNext();)
		{
			java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
			// A fresh update is prepared per entry; parameter 1 is the new text and parameter 2
			// the row id.
			RowCounter rowcounter = simpleupdate.prepareUpdate();
			int i = 1;
			rowcounter.setString(i++, (String)entry.getValue());
			rowcounter.setLong(i++, ((Long)entry.getKey()).longValue());
			rowcounter.rowCount();
			if(flag)
				break;
		}

	}

	private static char[] stringToChars(String s)
	{
		char chars[] = s.toCharArray();
		if(chars.length < 2)
			chars[0] = (char)(chars[0] ^ 0x5b);
		return chars;
	}

	private static String decryptString(char chars[])
	{
		// XOR with a key that repeats every five characters
		int i = 0;
		for(int j = chars.length; j > i; i++)
		{
			int key;
			switch(i % 5)
			{
			case 0:
				key = 124;
				break;
			case 1:
				key = 48;
				break;
			case 2:
				key = 98;
				break;
			case 3:
				key = 101;
				break;
			default:
				key = 91;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}

		return (new String(chars)).intern();
	}

	private static String stringTable[] = {
		decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), 
		decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))
	};

}
