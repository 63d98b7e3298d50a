/*
 * Collects Persistent records to write on a connection, tracks entities loaded by id, and shares
 * versioned entities across units through a static Cache. commitWork syncs the queued records,
 * optionally runs the connection's queued statements with deadlock retry, then merges versioned
 * entities into the cache. releaseAll saves the queued records and evicts the cache ids this unit
 * recorded. ThreadContexts register with a unit, and when the last one unregisters, every entity
 * is detached.
 */
package com.welrelor.data.pool;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.Persistent;
import com.welrelor.data.RecordSource;
import com.welrelor.data.Task;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Cache;
import com.welrelor.util.Log;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Represents a pending collection of work that will be atomic only
 * when all work has been completed successfully: if there is an
 * error during any part of the execution, all work should be rolled
 * back.
 *
 */
public class UnitOfWork implements RecordSource, Cloneable {
    /**
     * Records waiting to be synced by the next commitWork pass; applyWork empties it after each
     * pass.
     */
    private ArrayList entities = new ArrayList();
    /**
     * Entities known to this unit, keyed by Long id; filled by saveRecord and findRecord.
     */
    private HashMap entityMap = new HashMap();
    private boolean flushing;
    /**
     * Receives records added while a flush is running. commitWork swaps this list in as the next
     * batch.
     */
    private ArrayList pendingAdds = new ArrayList();
    private ArrayList listeners = new ArrayList();

    // Record cache shared across units of work.
    private static Random random = (new Random(System.currentTimeMillis()));
    private static Cache cache =
            new Cache(2000L, 60000L,
                    decodeString(toXorChars("")));
    /**
     * Under attributeKey this holds the ids this unit put into the shared cache, either as a
     * single value or as a List.
     */
    private HashMap attributes = new HashMap();
    private static String attributeKey = decodeString(toXorChars(""));
    /**
     * When true, commitWork also executes the connection's queued statements through retryCommit.
     */
    private boolean commitOnExit;
    private Hashtable contexts;
    private static String[] strings = {
            decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars(""))
    };

    public UnitOfWork(boolean commitOnExit) {
        this.contexts = new Hashtable();
        this.commitOnExit = commitOnExit;
    }

    /**
     * While flushing, a new record goes to pendingAdds so the list being iterated is not changed.
     */
    public void addConnection(Persistent rec) {
        if (isFlushing()) {
            // While flushing, new records are queued separately and picked
            // up after the current pass.
            pendingAdds.add(rec);
            if (ConnectionManager.flag == 0) return;
        }

        entities.add(rec);
    }

    public void removeConnection(Persistent rec) {
        if (isFlushing()) {
            pendingAdds.remove(rec);
            if (ConnectionManager.flag == 0) return;
        }

        entities.remove(rec);
    }

    private void clearWork() {
        this.entities.clear();
    }

    private boolean isFlushing() {
        return flushing;
    }

    /**
     * Loops because syncing can add records. Those land in pendingAdds and are swapped in as the
     * next batch: a pass that syncs A and adds B runs a second pass for B. The swapped-out list
     * was already cleared by applyWork, so it becomes the empty pendingAdds. flushing is reset
     * even on failure.
     */
    public void commitWork(TracingConnection conn) throws Exception {
        int f=ConnectionManager.flag;
        this.flushing = true;

        try {
            for (;;) {
                if (entities.size() == 0) {
                    break;
                }

                applyWork((Connection) conn);

                if (pendingAdds.size() != 0) {
                    ArrayList tmpEntities = this.entities;
                    this.entities = pendingAdds;
                    pendingAdds = tmpEntities;
                    if (f != 0) break;
                } else {
                    break;
                }
            }
        } catch (Exception exc) {
            throw exc;
        } finally {
            flushing = false;
        }

        // Queued statements are cleared after the retry, whether it succeeds or throws.
        if (this.commitOnExit) {
            try {
                retryCommit(conn, 0);
            } finally {
                conn.clearQueued();
            }
        }

        // ---------------------------------------------------------------
        // Merge the versioned records loaded in this unit of work into
        // the shared cache.
        // ---------------------------------------------------------------
        Iterator iter = entityMap.values().iterator();

        // Every versioned entity replaces the shared cached copy, and its id is recorded so
        // releaseAll can evict it later.
        while (iter.hasNext()) {
            BaseEntity rec = (BaseEntity)iter.next();

            if (rec.isVersioned()) {
                Long oid = new Long(rec.getId());
                if (cache.replace(oid, rec)) {
                    Log.logLevel(4, strings[0] + rec +
                            strings[2] + oid + strings[1] + rec.hashCode());
                }
                addAttribute(oid);
            }
            if (f != 0) break;
        }
    }

    /**
     * The first id is stored as a plain value, and a second turns it into a List. With ids 5, 9
     * and 12 the attribute goes 5, then [9, 5], then [9, 5, 12].
     */
    private void addAttribute(Object key) {
        int f=ConnectionManager.flag;
        Object attr = getRecordMap().get(attributeKey);

        if (attr == null) {
            getRecordMap().put(attributeKey, key);
            if (f == 0) return;
        }

        if (attr instanceof List) {
            ((List)attr).add(key);
            if (f == 0) return;
        }

        List attrs = new ArrayList();
        attrs.add(key);
        attrs.add(attr);
        getRecordMap().put(attributeKey, attrs);
    }

    /**
     * On an SQLException the connection is rolled back. Error codes 1213 and 1205 are retried
     * while inc is below 25, so there are at most 25 retries through recursion. nextFloat is below
     * 1 and factor is at least 1.5, so the remainder equals nextFloat, and the delay is 0 to 99
     * ms; at inc 1, a draw of 0.4 gives 40 ms. Any other code, or a failure after the last retry,
     * clears the queue and rethrows.
     */
    private void retryCommit(TracingConnection c, int inc) throws Exception {
        try {
            c.executeQueued();
            c.clearQueued();
        } catch (SQLException se) {
            c.doRollback(false);
            // Check for deadlock, retry if appropriate.
            if (inc < 25) {
                int code = se.getErrorCode();

                if (code == 1213 || code == 1205) {
                    inc++;
                    float factor = (float)Math.pow(1.5, inc);
                    long delay = (long)(random.nextFloat() % factor * 100);

                    AbstractLogger.getInstance().logMessageAt(4, strings[4] +
                            delay + strings[5]);
                    Thread.sleep(delay);

                    retryCommit(c, inc);
                    return;
                }
            }

            c.clearQueued();
            throw se;
        }
    }

    /**
     * Syncs every queued record on the connection, then empties the list.
     */
    private void applyWork(Connection conn) throws Exception {
        int f=ConnectionManager.flag;
        Iterator iter = this.entities.iterator();

        while (iter.hasNext()) {
            Persistent con = (Persistent)iter.next();
            con.sync(conn);
            if (f != 0) break;
        }

        clearWork();
    }

    /**
     * Called when a Unit of Work must be aborted.
     */
    public void releaseAll() throws Exception {
        int f=ConnectionManager.flag;
        Iterator iter = this.entities.iterator();

        while (iter.hasNext()) {
            Persistent con = (Persistent)iter.next();
            con.save();
            if (f != 0) break;
        }

        Object attr = getRecordMap().get(attributeKey);

        if (attr != null) {
            if (attr instanceof List) {
                iter = ((List)attr).iterator();

                while (iter.hasNext()) {
                    // any attribute that was here - needs to be removed.
                    cache.remove(iter.next());
                    if (f != 0) break;
                }
                if (f != 0) cache.remove(attr);
            } else {
                cache.remove(attr);
            }
        }

        clearWork();
    }

    /**
     * Called once the last context unregisters. It drops queued records, detaches every known
     * entity and clears the entity, listener and attribute maps.
     */
    public void detachAll() {
        int f=ConnectionManager.flag;
        clearWork();
        Iterator iter = this.entityMap.values().iterator();

        while (iter.hasNext()) {
            BaseEntity rec = (BaseEntity)iter.next();
            rec.detach();
            if (f != 0) break;
        }

        this.entityMap.clear();
        this.listeners.clear();
        this.attributes.clear();
    }

    /**
     * @param id recordId to be detached
     */
    public void deleteById(long id) throws Exception {
        // Evicts the id from the shared cache only; this unit's entityMap keeps its entry.
        cache. remove(new Long(id));
    }

    /**
     * @param ent entity to be detached
     */
    public void deleteRecord(BaseEntity ent) throws Exception {
        deleteById(ent.getId());
    }

    /**
     * @param ent entity to be put in cache
     */
    public void saveRecord(BaseEntity ent) throws Exception {
        Long oid = new Long(ent.getId());
        entityMap.put(oid, ent);

        if (ent.isVersioned()) {
            cache.put(oid, ent, 1l, ent.getLockTimeout());
            addAttribute(oid);
            AbstractLogger.getInstance().logMessageAt(4, strings[6] +
                    ent + strings[2] + oid + strings[1] + ent.hashCode());
        }
    }

    /**
     * @param id recordId to look up
     */
    public BaseEntity findRecord(long id) throws Exception {
        Long recId = new Long(id);
        BaseEntity rec = (BaseEntity)entityMap.get(recId);

        if (rec == null) {
            rec = (BaseEntity)cache.get(recId);
            if (rec != null) {
                Log.logLevel(4, strings[3] + rec +
                        strings[2] + id + strings[1] + rec.hashCode());
                BaseEntity newRec = (BaseEntity)rec.copy(false);
                entityMap.put(recId, newRec);
                rec = newRec;
            }
        }

        return rec;
    }

    void registerContext(ThreadContext context) {
        contexts.put(context, context);
    }

    /**
     * Returns true when this was the last registered context, after detaching all entities.
     */
    boolean unregisterContext(ThreadContext context) {
        contexts.remove(context);

        if (contexts.isEmpty()) {
            detachAll();
            return true;
        }

        return false;
    }

    int contextCount() {
        return contexts.size();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The new unit shares commitOnExit and gets a shallow copy of the entity map. Queued
        // records, listeners and attributes start empty.
        UnitOfWork n = new UnitOfWork(commitOnExit);
        // Copy the record map.
        n.entityMap = (HashMap)this.entityMap.clone();
        return n;
    }

    public void addTask(Task t) {
        listeners.add(t);
    }

    Iterator listeners() {
        return listeners.iterator();
    }

    /**
     * Generic container that can be used to hold attribute values
     * for the duration of the transaction.
     */
    public Map getRecordMap() {
        return this.attributes;
    }

    /**
     * Empties the cache shared by every UnitOfWork.
     */
    static void clearCache() {
        cache.clear();
    }

    public static Cache getCache() {
        return cache;
    }

    private static char[] toXorChars(String s) {
        char[] a = s.toCharArray();
        if (a.length < 2) {
            a[0] ^= 18;
        }

        return a;
    }

    /**
     * XORs each char in place with one of five fixed keys chosen by index modulo 5, then interns
     * the result.
     */
    private static String decodeString(char[] a) {
        int k = 0;
        for (int i = 0, len = a.length; i < len; i++) {
            k = 18;
            switch(i % 5) {
                case 0: k = 83; break;
                case 1: k = 120; break;
                case 2: k = 56; break;
                case 3: k = 81; break;
                default: k = 18; break;
            }
            a[i] ^= k;
        }

        return new String(a).intern();
    }
}
