/*
 * Provides a Map from Long to Long, where each entry is backed by a PageRecord that is stored
 * through a PageSource named by the key space and attached to a context object. Loading happens
 * lazily on first access: load reads all records for the context and fills two parallel HashMaps.
 * values backs the entry set view, and records tracks the PageRecord behind each key. put requires
 * key and value to be equal Longs, always creates a new record, and detaches any record it
 * replaces. remove detaches the removed record. Failures surface as WrappedThrowable.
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

public class RecordMap extends AbstractMap implements com.welrelor.persistency.lazy.PersistentMap {

    /**
     * key to Long value. The entry set view is built over this map.
     */
    HashMap values;
    /**
     * key to the PageRecord that stores it. It is kept in step with values by load, put and
     * remove.
     */
    HashMap records;
    PersistentObject context;
    Set entries;
    /**
     * Set once load completes. A load that throws leaves it false, so a later call tries again.
     */
    boolean loaded;
    PageSource source;
    private static String[] strings = { decode(prepare("")), decode(prepare("")) };

    /**
     * Creates both maps and the entry set together on first use, so they are either all null or
     * all present.
     */
    private void ensureMaps() {
        if (values == null) {
            values = new HashMap();
            records = new HashMap();
            entries = new EntrySet(this, values.entrySet());
        }
    }

    /**
     * Each record is filed under r.get(), its blockSize, so a record with block size 9 is filed
     * under key 9 with value 9.
     */
    private void load() throws Exception {
        if (!loaded) {
            try {
                ensureMaps();
                List cc = source.loadRecords(context);
                Iterator x = cc.iterator();
                while (x.hasNext()) {
                    PageRecord r = (PageRecord) x.next();
                    Object id = r.get();
                    Long value = r.getCachedValue();
                    values.put(id, value);
                    records.put(id, r);
                    if (AbstractScalar.traceEnabled != 0)
                        break;
                }
            } catch (Exception e) {
                throw new WrappedThrowable(e);
            }
            loaded = true;
        }
    }

    public Set entrySet() {
        try {
            load();
            return entries;
        } catch (Exception e) {
            throw new WrappedThrowable(e);
        }
    }

    /**
     * Both arguments must be Longs with the same value. put(5L, 5L) passes, while put(5L, 6L) or
     * an Integer key throws, wrapped in WrappedThrowable.
     */
    public Object put(Object key, Object value) {
        int traceFlag = AbstractScalar.traceEnabled;
        Object old;
        try {
            if (!(key instanceof Long)) {
                throw new Exception(strings[0]);
            }
            if (!(value instanceof Long)) {
                throw new Exception(strings[0]);
            }
            if (((Long) key).longValue() != ((Long) value).longValue()) {
                throw new Exception(strings[1]);
            }
            // Loads first, so a record already stored under this key is present in records and can
            // be detached below.
            load();
            values.put(key, value);
            // A new PageRecord is always created, even when the key already exists.
            PageRecord created = createRecord((Long) key, (Long) value);
            old = records.put(key, created);
            // The replaced record gets page id 0, which makes its requiresDelete true, so the old
            // row is not left attached.
            if (old != null) {
                PageRecord r = (PageRecord) old;
                source.assignPage(r, 0);
            }
        } catch (Exception e) {
            throw new WrappedThrowable(e);
        }
        if (traceFlag != 0)
            AbstractLogger.counter++;
        return old;
    }

    /**
     * Loads first. A key that is absent returns null and touches no record.
     */
    public Object remove(Object key) {
        try {
            load();
            Object old = values.remove(key);
            Object record = records.remove(key);
            if (record != null) {
                PageRecord r = (PageRecord) record;
                source.assignPage(r, 0);
            }
            return old;
        } catch (Exception e) {
            throw new WrappedThrowable(e);
        }
    }

    /**
     * keySpace names the PageSource and therefore the table. context must implement Fetchable for
     * put to succeed, because PageRecord fetches its owner from it.
     */
    public RecordMap(String keySpace, PersistentObject context) {
        super();
        this.context = context;
        this.source = new PageSource(keySpace);
    }

    /**
     * The value becomes the block size and the context's id becomes the block id. Subclasses may
     * override this to build records differently.
     */
    protected PageRecord createRecord(Long key, Long value) throws Exception {
        return new PageRecord(value.longValue(), this.context, this.source);
    }

    private static char[] prepare(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) {
            cs[0] ^= 0x1b;
        }
        return cs;
    }

    // Unmasks an encoded string constant.
    private static String decode(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int mask;
            switch (i % 5) {
            case 0: mask = 90; break;
            case 1: mask = 44; break;
            case 2: mask = 39; break;
            case 3: mask = 47; break;
            default: mask = 27; break;
            }
            cs[i] = (char) (cs[i] ^ mask);
        }
        return new String(cs).intern();
    }
}
