/*
 * Keeps named values, storing a name as a bare String until a second value arrives and then as a
 * List of all values in insertion order. getStringWithFlag returns only the first value, while
 * getStringArrayWithFlags returns them all. A missing name throws CodedException with code 2 when
 * mandatory is true, and otherwise yields null or an empty array.
 */
package com.welrelor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultiValueProperties extends AbstractConfig implements ParamReader
{
	/**
	 * Each value is either a String or a List of Strings, and every reader checks which one it
	 * holds.
	 */
	protected Map values = new HashMap();

	public void addValue(String name, String value)
	{
		Object ob = values.get(name);

		if(ob == null)
		{
			values.put(name, value);
		}
		else if(ob instanceof String)
		{
			// For example, adding "x" and then "y" under one name turns "x" into the list [x, y].
			// A third add appends to that list.
			List l = new ArrayList();
			l.add(ob);
			l.add(value);
			values.put(name, l);
		}
		else
		{
			((List)ob).add(value);
		}
	}

	public void addValues(String name, String[] newValues)
	{
		Object ob = values.get(name);

		if(ob == null)
		{
			// Even a single new value is stored as a list here, which the readers handle the same
			// way as a list built by addValue.
			List l = ArrayUtils.toList(newValues);
			values.put(name, l);
		}
		else if(ob instanceof String)
		{
			List l = new ArrayList();
			l.add(ob);
			for(int i = 0; i < newValues.length; i++)
			{
				l.add(newValues[i]);
			}
			values.put(name, l);
		}
		else
		{
			List l = (List)ob;
			for(int i = 0; i < newValues.length; i++)
			{
				l.add(newValues[i]);
			}
		}
	}

	public String getStringWithFlag(String propertyName, boolean mandatory) throws Exception
	{
		Object ob = values.get(propertyName);

		if(ob == null)
		{
			if(mandatory)
			{
				throw new CodedException(2, propertyName);
			}

			return null;
		}

		if(ob instanceof List)
		{
			return (String)((List)ob).get(0);
		}

		return (String)ob;
	}

	public String[] getStringArrayWithFlags(String propertyName, boolean mandatory, boolean splitCommas)
																						throws Exception
	{
		Object ob = values.get(propertyName);

		if(ob == null)
		{
			if(mandatory)
			{
				throw new CodedException(2, propertyName);
			}

			return ArrayUtils.EMPTY_STRINGS;
		}

		if(ob instanceof List)
		{
			List l = (List)ob;
			return (String[])l.toArray(new String[l.size()]);
		}

		return new String[] {(String)ob};
	}

	public Iterator getNames()
	{
		return values.keySet().iterator();
	}
}
