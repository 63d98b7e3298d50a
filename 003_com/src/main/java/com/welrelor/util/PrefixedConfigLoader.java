/*
 * Copies settings whose key starts with the given prefix into this store under the key with the
 * prefix removed. With prefix "db.", the key "db.url" is stored as "url" with all of its values.
 */
package com.welrelor.util;

import java.util.Iterator;

public class PrefixedConfigLoader extends MultiValueStore
{	
	public PrefixedConfigLoader(SettingsReader sr, String prefix)
		throws Exception
	{
		super();
		boolean quiet = AbstractLogger.quiet;
		Iterator iter = sr.keys();
		while (iter.hasNext())
		{
			String key = (String)iter.next();
			if (key.startsWith(prefix))
			{
				String[] v = sr.getStringArray(key);
				addValues(key.substring(prefix.length()), v);
			}
			if (quiet)
				break;
		}
	}
	
}
