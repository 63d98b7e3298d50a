/*
 * Shows the long entries owned by one session as a java.util.Map backed by a LongEntryStore table.
 * The first read or write loads all of the session's rows once. That load fills a value map behind
 * the Map view and a parallel map from each key to its LongEntry. AbstractMap reads such as get,
 * size and containsKey go through entrySet and so trigger the load. Each put builds a new entry
 * for the session; replaced or removed entries get owner key 0.
 */
package com.welrelor.freedom.sql;

import com.welrelor.oldutil.TNode;
import com.welrelor.data.BaseEntity;
import com.welrelor.b.dao.RecordIndex;
import com.welrelor.b.dao.RecordSet;
import com.welrelor.util.WrappedRuntimeException;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PersistentLongMap extends AbstractMap implements RecordIndex {
    /**
     * Key to boxed value; the data behind entrySet.
     */
    HashMap values;
    /**
     * Same keys mapped to their LongEntry records, kept in step with values.
     */
    HashMap entries;
    BaseEntity session;
    /**
     * RecordSet wrapping values.entrySet(), created together with the two maps.
     */
    Set entryView;
    /**
     * Set only after a load succeeds; if loading throws, it stays false and the next call retries.
     */
    boolean loaded;
    LongEntryStore store;
    private static String[] decodedStrings = {xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))};

    public PersistentLongMap(String attName, BaseEntity owner) {
        session = owner;
        // attName becomes the store's table name.
        store = new LongEntryStore(attName);
    }

    private void ensureInitialized() {
        // The maps are created on first load, so a map that is never used never allocates them.
        if (values == null) {
            values = new HashMap();
            entries = new HashMap();
            entryView = new RecordSet(this, values.entrySet());
        }
    }

    private void load() throws Exception {
        int flag = TrackedRecordBase.traceFlag;

        if (!loaded) {
            try {
                ensureInitialized();

                // The session's entries come from the store. Each entry's get() gives its value,
                // so a key and its value are the same Long, for example 9 maps to 9.
                List keys = store.findAll(session);

                for (Iterator e = keys.iterator(); e.hasNext();) {
                    LongEntry entry = (LongEntry) e.next();
                    Object key = entry.get();
                    Long val = entry.getBoxedValue();
                    values.put(key, val);
                    entries.put(key, entry);

                    if (flag != 0) {
                        break;
                    }
                }

                loaded = true;
            } catch (Exception ex) {
                // Checked exceptions become WrappedRuntimeException because Map methods cannot
                // declare them; entrySet wraps the result once more.
                throw new WrappedRuntimeException(ex);
            }
        }
    }

    @Override
    public Set entrySet() {
        try {
            load();

            // Returns the same view object every time.
            return entryView;
        } catch (Exception ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    @Override
    public Object put(Object key, Object val) {
        int flag = TrackedRecordBase.traceFlag;
        Object r;

        try {
            // Both arguments must be Long and equal in value, or put throws wrapped: put(5L, 5L)
            // passes, put(5L, 6L) does not.
            if (!(key instanceof Long) || !(val instanceof Long)) {
                throw new Exception(decodedStrings[0]);
            }

            if (((Long) key).longValue() != ((Long) val).longValue()) {
                throw new Exception(decodedStrings[1]);
            }

            // Loading first puts stored rows in place before this key replaces one; load runs only
            // once, so loading later could not be relied on to run.
            load();

            values.put(key, val);

            // A new entry is built on every put, even when the key already had one; subclasses can
            // override createEntry.
            LongEntry entry = createEntry((Long) key, (Long) val);

            r = entries.put(key, entry);

            // The replaced entry gets owner key 0 through the store, and the old entry object, not
            // its value, is returned.
            if (r != null) {
                LongEntry oldEntry = (LongEntry) r;
                store.setOwnerId(oldEntry, 0);
            }
        } catch (Exception ex) {
            throw new WrappedRuntimeException(ex);
        }

        if (flag != 0) {
            TNode.enabled = !TNode.enabled;
        }
        return r;
    }

    @Override
    public Object remove(Object key) {
        try {
            load();

            // Returns the removed value; the matching entry, if present, gets owner key 0.
            Object r = values.remove(key);
            Object entry = entries.remove(key);

            if (entry != null) {
                LongEntry removedEntry = (LongEntry) entry;
                store.setOwnerId(removedEntry, 0);
            }

            return r;
        } catch (Exception ex) {
            throw new WrappedRuntimeException(ex);
        }
    }

    protected LongEntry createEntry(Long k, Long v) throws Exception {
        // The key argument is ignored; the entry takes its owner from session and its value from
        // v.
        return new LongEntry(v.longValue(), session, store);
    }

    private static char[] toXorChars(String encoded) {
        char[] chars = encoded.toCharArray();

        if (chars.length < 2) {
            // A one-char input has its char XORed here before xorDecode applies its position-0
            // key.
            chars[0] = (char) (chars[0] ^ 57);
        }

        return chars;
    }

    // XOR-decodes an obfuscated literal with a five-value repeating key
    private static String xorDecode(char[] chars) {
        int n = chars.length;

        for (int idx = 0; idx < n; idx++) {
            int key;
            switch (idx % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 57;
                    break;
            }
            // Overwrites the passed array in place; the result is interned.
            chars[idx] = (char) (chars[idx] ^ key);
        }

        return new String(chars).intern();
    }
}
