/*
 * Copies every folder id and parent id pair from one query into a list. For each folder, apply
 * then runs a lookup bound to its id, and when the lookup returns no row it runs an update with
 * the parent id, the folder id and a value peeked once from RuntimeContext's provider. After every
 * 100 such updates the context is shut down and set to state 2. PatchDbUtil.stopEarly limits both
 * loops to their first pass.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.LogFacade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

public class Patch20060202 implements ContextPatch
{
	/**
	 * Holds one row's folder id and parent id, so the first result set is read into plain objects
	 * before any lookup runs.
	 */
	class FolderInfo
	{

		long folderId;
		long parentId;
	}


	public void apply(ServerContext context)
		throws Exception
	{
		boolean flag = PatchDbUtil.stopEarly;
		LogFacade.log(1, (new StringBuffer()).append(stringTable[2]).append(super.getClass().getName()).append(stringTable[0]).toString());
		// Read once, so every update below gets the same third parameter.
		long value = RuntimeContext.getProvider().peek();
		SimpleQuery simplequery = new SimpleQuery(stringTable[3]);
		SimpleUpdate simpleupdate = new SimpleUpdate(stringTable[1]);
		// One lookup object is reused, with a fresh prepareQuery and bind for each folder.
		SimpleQuery lookupQuery = new SimpleQuery(stringTable[4]);
		int i = 0;
		ArrayList arraylist = new ArrayList();
		// The whole first result is copied into arraylist before any lookup or update starts.
		for(ResultSet resultset = simplequery.prepareQuery().queryResults(); resultset.next();)
		{
			FolderInfo folderinfo = new FolderInfo();
			folderinfo.folderId = resultset.getLong(1);
			folderinfo.parentId = resultset.getLong(2);
			arraylist.add(folderinfo);
			if(flag)
				break;
		}

		for(Iterator iterator = arraylist.iterator(); iterator.hasNext();)
		{
			FolderInfo folder = (FolderInfo)iterator.next();
			ResultSetSource resultsetsource = lookupQuery.prepareQuery();
			resultsetsource.bindLong(1, folder.folderId);
			ResultSet lookupResults = resultsetsource.queryResults();
			// Only the existence of a first row matters; the lookup result set is closed at once,
			// before any update.
			boolean found = lookupResults.next();
			lookupResults.close();
			if(!found)
			{
				RowCounter rowcounter = simpleupdate.prepareUpdate();
				int j = 1;
				// Parameter order is parent id, then folder id, then the peeked value.
				rowcounter.setLong(j++, folder.parentId);
				rowcounter.setLong(j++, folder.folderId);
				rowcounter.setLong(j++, value);
				rowcounter.rowCount();
				// Counts updates since the last reset, not folders examined. Example: 250 updates
				// trigger the shutdown after the 100th and the 200th, and the last 50 get none.
				i++;
				if(i == 100)
				{
					i = 0;
					context.shutdown();
					context.setState(2);
				}
			}
			if(flag)
				break;
		}

	}

	private static char[] stringToChars(String s)
	{
		char chars[] = s.toCharArray();
		if(chars.length < 2)
			chars[0] = (char)(chars[0] ^ 0x1a);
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
				key = 120;
				break;
			case 1:
				key = 2;
				break;
			case 2:
				key = 105;
				break;
			case 3:
				key = 78;
				break;
			default:
				key = 26;
				break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}

		return (new String(chars)).intern();
	}

	private static String stringTable[] = {
		decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))
	};

}
