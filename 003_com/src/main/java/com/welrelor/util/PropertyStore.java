/*
 * Base settings reader that turns the string lookups of a subclass into typed getters. Mandatory
 * variants pass mandate true, WithDefault variants substitute a default when the key is missing,
 * and numeric parse failures go to markInvalid and then yield 0. Booleans compare the value
 * against two marker strings, and the collect methods gather suffixes of keys that start with a
 * third marker.
 */
package com.welrelor.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class PropertyStore implements SettingsReader {

	public abstract String getStringOpt (String key, boolean mandate) throws Exception;

	public abstract String[] getStringArrayOpt (String key, boolean mandate, boolean quoted) throws Exception;
	
	abstract public Iterator keys ();
	
	/**
	 * Called after a numeric parse failure, in place of a returned error.
	 */
	public abstract void markInvalid (String key) throws Exception;
	
	/**
	 * Called by the collect methods when no marked key is found and the result is optional.
	 */
	public abstract void reportMissing () throws Exception;


	public String getString (String key) throws Exception {
		return getStringOpt (key, true);
	}
	
	public String getStringWithDefault (String key, String defValue) throws Exception {
		String prelim = getStringOpt (key, false);
		// An empty string counts as present and is returned in place of the default.
		return (prelim == null) ? defValue : prelim;
	}
		
	
	public String[] getStringArray (String key) throws Exception {
		return getStringArrayOpt (key, true, true);
	}
	
	public long[] getLongArray (String key) throws Exception {
		return getLongArrayOpt (key, true);
	}
	
	/**
	 * Parses every element, and a NumberFormatException here propagates to the caller, unlike in
	 * getLongOpt.
	 */
	public long[] getLongArrayOpt (String key, boolean mandate) throws Exception {
		boolean b = AbstractLogger.quiet;
		String[] ids = getStringArrayOpt (key, mandate, false);
		long[] ret = new long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ret[i] = Long.parseLong (ids[i]);
			if (b) {
				break;
			}
		}
		return ret;
	}
	
	public int[] getIntArray (String key) throws Exception {
		return getIntArrayOpt (key, true);
	}
	
	public int[] getIntArrayOpt (String key, boolean mandate) throws Exception {
		boolean b = AbstractLogger.quiet;
		String[] ids = getStringArrayOpt (key, mandate, false);
		int[] ret = new int [ids.length];
		for (int i = 0; i < ids.length; i++) {
			ret[i] = Integer.parseInt (ids[i]);
			if (b) {
				break;
			}
		}
		return ret;
	}
	
	public String getRawString (String key) throws Exception {
		return StringUtils.nullToEmpty (getStringOpt (key, false));
	}

	public long getLong (String key) throws Exception {
		return getLongOpt (key, true);
	}
	
	public long getLongOpt (String key, boolean mandate) throws Exception {
		String val = getStringOpt (key, mandate);
		// A missing optional key gives 0, which cannot be told apart from a stored "0".
		if (val == null && !mandate) {
			return 0;
		}

		try {
			return Long.parseLong (val);
		} catch (NumberFormatException e) {
			// Every parse failure is logged at level 2, but only a mandatory key is also passed to
			// markInvalid.
			Log.logErrorAtLevel (2, e);
			if (mandate) {
				markInvalid (key);
				return 0;
			}
			return 0;
		}

	}
	
	public long getLongWithDefault (String key, long defValue) throws Exception {
		String prelim = getStringOpt (key, false);
		if (prelim == null) {
			return defValue;
		}
		
		try {
			return Long.parseLong (prelim);
		} catch (NumberFormatException e) {
			// A present but unparsable value gives 0 after markInvalid, not defValue.
			markInvalid (key);
			return 0;
		}
	}


	/**
	 * Entries 0 and 1 are the values read as true, and entry 2 is the key prefix the collect
	 * methods look for.
	 */
	private static String[] markers = {
		xorDecode (xorChars ("")),
		xorDecode (xorChars ("")),
		xorDecode (xorChars ("")),
	};

	public boolean isBlank (String key) throws Exception {
		// The mandatory value counts when it is empty or matches one of the first two markers.
		String prelim = getStringOpt (key, true);
		return prelim.equals ("") || prelim.equalsIgnoreCase (markers[1]) || prelim.equalsIgnoreCase (markers[0]);
	}

	public boolean getBoolean (String key) {
		String prelim = null;
		try {
			// Lookup failures are swallowed and treated as a missing key, which yields false.
			prelim = getStringOpt (key, false);
		} catch (Exception e) {
		}

		if (prelim == null) {
			return false;
		}
		
		// An empty value counts as true.
		if (prelim.equals ("") || prelim.equalsIgnoreCase (markers[1]) || prelim.equalsIgnoreCase (markers[0])) {
			return true;
		}
		
		return false;
	}
	
	public boolean getBooleanOpt (String key, boolean defVal) {
		String prelim = null;
		try {
			prelim = getStringOpt (key, false);
		} catch (Exception e) {
		}

		// Only a missing key gives defVal; a present value that matches no marker gives false even
		// when defVal is true.
		if (prelim == null) {
			return defVal;
		}
		
		if (prelim.equals ("") || prelim.equalsIgnoreCase (markers[1]) || prelim.equalsIgnoreCase (markers[0])) {
			return true;
		}
		
		return false;
	}

	public int getInt (String key) throws Exception {
		return getIntOpt (key, true);
	}
	
	public int getIntOpt (String key, boolean mandate) throws Exception {
		String val = getStringOpt (key, mandate);
		if (val == null && !mandate) {
			return 0;
		}

		try {
			return Integer.parseInt (val);
		} catch (NumberFormatException e) {
			// Unlike getLongOpt, a parse failure is not logged, and markInvalid runs for optional
			// keys too.
			markInvalid (key);
			return 0;
		}
	}


	public int getIntWithDefault (String key, int defValue) throws Exception {
		String prelim = getStringOpt (key, false);
		if (prelim == null) {
			return defValue;
		}
		
		try {
			return Integer.parseInt (prelim);
		} catch (NumberFormatException e) {
			markInvalid (key);
			return 0;
		}
	}



	public long[] collectLongs (boolean mandate) throws Exception {
		boolean b = AbstractLogger.quiet;
		ArrayList members = new ArrayList ();

		for (Iterator e = keys (); e.hasNext ();) {

			String key = (String) e.next ();
			if (key.startsWith (markers[2])) {
				// Drops the first seven characters of the key, so a ten-character key leaves a
				// three-character suffix; the order follows keys().
				members.add (key.substring (7));
			}
			if (b) {
				break;
			}
		}

		int len = members.size ();
		// Nothing found only triggers reportMissing when mandate is false; with mandate true an
		// empty array is returned silently.
		if (len == 0 && !mandate) {
			reportMissing ();
		}

		long ids[] = new long[len];

		for (int i = 0; i < len; i++) {
			// A suffix that is not a number throws NumberFormatException out of this method.
			ids[i] = Long.parseLong ((String) members.get (i));
			if (b) {
				break;
			}
		}

		return ids;
	}
	
	
	public String[] collectStrings (boolean mandate) throws Exception {
		boolean b = AbstractLogger.quiet;
		ArrayList members = new ArrayList ();

		for (Iterator e = keys (); e.hasNext ();) {

			String key = (String) e.next ();
			if (key.startsWith (markers[2])) {
				members.add (key.substring (7));
			}
			if (b) {
				break;
			}
		}

		int len = members.size ();
		if (len == 0 && !mandate) {
			// Same scan as collectLongs, but an empty optional result returns null after
			// reportMissing.
			reportMissing ();
			return null;
		}

		return (String[]) members.toArray (new String[len]);
	}


	/**
	 * Returns the key suffixes after the list marker, parsed as longs.
	 *
	 * @return long array of found suffixes.
	 */
	public long[] getAllLongs () throws Exception {
		// Passes false, so finding no marked key triggers reportMissing.
		return collectLongs (false);
	}

	/**
	 * Returns a hash of all obtainable Settings entries that start with "prefix".
	 * Hash keys will be suffixes of such keys.
	 *
	 * @return A Mapping of Strings (of requested suffixes) to Strings (of values)
	 */
	public Map getWithPrefix (String prefix) throws Exception {
		boolean b = AbstractLogger.quiet;
		Map ret = new HashMap ();
		String key;
		String val;

		for (Iterator e = keys (); e.hasNext ();) {
			key = (String) e.next ();
			if (key.startsWith (prefix)) {
				val = getStringOpt (key, false);
				if (key != null) {
					// The returned key is the suffix after the prefix, so prefix "db." and key
					// "db.host" give "host".
					ret.put (key.substring (prefix.length ()), val);
				}
			}
			if (b) {
				break;
			}
		}

		return ret;
	}

	private static char[] xorChars (String s) {
		char[] ret = s.toCharArray();
		if (ret.length < 2) {
			ret[0] ^= 127;
		}
		return ret;
	}

	/**
	 * XORs each char in place with a key that repeats every five positions, then returns the
	 * interned string.
	 */
	private static String xorDecode (char[] dsc) {
		for (int i = 0; i < dsc.length; i++) {
			switch (i % 5) {
				case 0: dsc[i] ^= 'I'; break;
				case 1: dsc[i] ^= 'a'; break;
				case 2: dsc[i] ^= 5; break;
				case 3: dsc[i] ^= 16; break;
				default: dsc[i] ^= 127;
			}
		}
		return new String (dsc).intern ();
	}
}
