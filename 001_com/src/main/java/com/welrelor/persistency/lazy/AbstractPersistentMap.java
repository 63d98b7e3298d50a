/*
 * Keeps an owner's children in a map that loads lazily. Nothing is read until a call needs the
 * contents; then loadList fills a HashMap keyed by keyOf for each child. Writes go through store,
 * which links the new child through the loader and unlinks any child it replaces. remove unlinks
 * the child it takes out. size uses a count query while unloaded, so counting never forces a load.
 */
package com.welrelor.persistency.lazy;

import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.util.WrappedRuntimeException;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class AbstractPersistentMap extends AbstractMap implements PersistentMap, KeyedMap {
    private boolean loaded = false;
    private Set entries;
    private HashMap items;
    private PersistentObject owner;
    private BaseLoader loader;

    protected abstract Object keyOf(SqlPersistentObject child) throws Exception;

    public Object remove(Object key) {
        try {
            loadAll();
            Object result = items.remove(key);
            if (result != null) {
                SqlPersistentObject x = (SqlPersistentObject) result;
                loader.unlink(owner, x);
            }

            return result;
        } catch (Exception e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public Object put(Object key, Object value) {
        // The key argument is ignored: put("a", c) where keyOf(c) is "b" stores c under "b".
        return store((SqlPersistentObject) value);
    }

    public Object store(SqlPersistentObject child) {
        try {
            // keyOf runs before the load, so a child whose key can't be computed fails without
            // querying.
            Object key = keyOf(child);
            loadAll();
            Object result = items.put(key, child);
            // The same child stored again is already linked.
            if (child.equals(result)) return result;
            loader.link(owner, child);
            if (result != null) {
                SqlPersistentObject x = (SqlPersistentObject) result;
                loader.unlink(owner, x);
            }

            return result;
        } catch (Exception e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public int size() {
        try {
            // While unloaded, this runs a COUNT query instead of loading the rows.
            return loaded ? items.size() : loader.countChildren(owner);
        } catch (Exception e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public Set entrySet() {
        try {
            // AbstractMap's inherited get and containsKey walk this set, so they load too.
            loadAll();
            // This is the wrapping entry set built in initMaps(), tied to this map.
            return entries;
        } catch (Exception e) {
            throw new WrappedRuntimeException(e);
        }

    }

    private void loadAll() throws Exception {
        if (!loaded) {
            try {
                initMaps();
                List xx = loader.loadList(owner);
                for (Iterator it = xx.iterator(); it.hasNext(); ) {
                    SqlPersistentObject x = (SqlPersistentObject) it.next();
                    Object key = keyOf(x);
                    items.put(key, x);
                }

                // This is set only after every row is keyed. If a row fails, loaded stays false
                // and the next call queries again, overwriting the partial entries by key. When
                // two rows share a key, the later row wins.
                loaded = true;
            } catch (Exception e) {
                throw new WrappedRuntimeException(e);
            }

        }
    }

    private void initMaps() {
        if (items == null) {
            items = new HashMap();
            entries = new EntrySet(this, items.entrySet());
        }
    }

    public AbstractPersistentMap(ListLoader loader, PersistentObject owner) {

        this.loader = (BaseLoader) loader;
        this.owner = owner;
    }
}
