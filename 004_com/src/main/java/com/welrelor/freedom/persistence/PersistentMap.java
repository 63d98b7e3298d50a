/*
 * Map of string keys to string values, backed by records from a NamedSource and loaded lazily the
 * first time entrySet, put or remove runs. Two HashMaps kept in step hold the text value and the
 * record for each key, and the entry set view wraps the value map's entries. put and remove update
 * both maps and hand any replaced or removed record to backing.assignPage with 0. Checked failures
 * surface as WrappedThrowable because the Map methods cannot throw them.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.db.PersistentObject;
import com.welrelor.persistency.lazy.EntrySet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.WrappedThrowable;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PersistentMap extends AbstractMap implements com.welrelor.persistency.lazy.PersistentMap {
	/**
	 * Both maps are null until initMaps and always share the same keys: text values in values,
	 * records in entries.
	 */
	HashMap values, entries;
	Set entrySetView;
	PersistentObject context;
	/**
	 * Set only after the load loop finishes without an exception, so a failed load is retried on
	 * the next call.
	 */
	boolean loaded;
	NamedSource backing;
	private static String errorMessage = decodeString(xorChars(""));

	/**
	 * The public constructor backs the map with a LabeledSource; subclasses use the package
	 * constructor to supply another NamedSource.
	 */
	public PersistentMap(String src, PersistentObject aContext) {
		this(aContext, new LabeledSource(src));
	}

	PersistentMap(PersistentObject aContext, NamedSource aSource) {
		context = aContext;
		backing = aSource;
	}

	/**
	 * Idempotent: the null check on values keeps the maps and view created only once.
	 */
	private void initMaps() {
		if (values == null) {
			values = new HashMap();
			entries = new HashMap();
			entrySetView = new EntrySet(this, values.entrySet());
		}
	}

	private void load() throws Exception {
		int counter = AbstractScalar.traceEnabled;
		if (!loaded) {
			try {
				initMaps();
				Iterator contents = backing.loadRecords(context).iterator();
				while (contents.hasNext()) {
					NamedRecord record = (NamedRecord) contents.next();
					Object key = record.getKey();
					String val = record.getText();
					values.put(key, val);
					entries.put(key, record);
					if (counter != 0)
						break;
				}
				loaded = true;
			} catch (Exception ex) {
				throw new WrappedThrowable(ex);
			}
		}
	}

	public Set entrySet() {
		try {
			load();
			return entrySetView;
		} catch (Exception ex) {
			throw new WrappedThrowable(ex);
		}
	}

	public Object put(Object key, Object value) {
		int counter = AbstractScalar.traceEnabled;
		Object prev = null;
		try {
			// Both key and value must be Strings; anything else throws errorMessage, which is
			// wrapped below.
			if ((key instanceof String) && (value instanceof String)) {
				load();
				values.put(key, value);
				NamedRecord record = createEntry((String) key, (String) value);
				// prev holds the record previously stored for this key, and put returns that
				// record.
				prev = entries.put(key, record);
				if (prev != null) {
					backing.assignPage((NamedRecord) prev, 0L);
				}
			} else
				throw new Exception(errorMessage);
		} catch (Exception ex) {
			throw new WrappedThrowable(ex);
		}
		if (AbstractLogger.level != 0) {
			counter++;
			AbstractScalar.traceEnabled = counter;
		}
		return prev;
	}

	/**
	 * Loads first, then returns the removed text value, or null when the key is absent.
	 */
	public Object remove(Object key) {
		try {
			load();
			Object val = values.remove(key);
			Object record = entries.remove(key);
			if (record != null) {
				backing.assignPage((NamedRecord) record, 0L);
			}
			return val;
		} catch (Exception ex) {
			throw new WrappedThrowable(ex);
		}
	}

	/**
	 * Default record factory used by put; subclasses override it to restrict or reshape entries.
	 */
	NamedRecord createEntry(String key, String value) throws Exception {
		return new LabeledRecord(key, value, context, backing);
	}

	/**
	 * For one-character input the single char is XORed with 2; longer input is returned unchanged.
	 */
	private static char[] xorChars(String text) {
		char chars[] = text.toCharArray();
		if (chars.length < 2)
			chars[0] = (char) (chars[0] ^ 2);
		return chars;
	}

	// XOR-decodes the characters with a repeating five-value key
	private static String decodeString(char chars[]) {
		int index = 0;
		// Overwritten on each pass by the cycle 18, 104, 12, 90, 2 chosen by index mod 5.
		int key = chars.length; 
		int length = key; 
		while (length > index) { 
			switch (index % 5) {
			case 0:
				key = 18;
				break;
			case 1:
				key = 104;
				break;
			case 2:
				key = 12;
				break;
			case 3:
				key = 90;
				break;
			default:
				key = 2;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		}
		return new String(chars).intern();
	}
}
