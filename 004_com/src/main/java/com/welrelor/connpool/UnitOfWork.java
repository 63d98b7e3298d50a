package com.welrelor.connpool;

import com.welrelor.db.Callback;
import com.welrelor.db.Persistable;
import com.welrelor.db.PersistentObject;
import com.welrelor.db.RecordSession;
import com.welrelor.util.ObjectCache;
import com.welrelor.util.SharedCounters;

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
 *  Represents a Unit Of Work pattern for a connection.
 *  Implements the {@link com.welrelor.db.RecordSession} interface.
 *
 *  This class also holds the process-wide record cache.
 *
 */
public class UnitOfWork implements RecordSession, Cloneable {
    private ArrayList sessions = new ArrayList();
    private HashMap entities = new HashMap();
    private boolean flushing;
    private ArrayList pendingSessions = new ArrayList();
    private ArrayList listeners = new ArrayList();
    private static Random random = new Random(System.currentTimeMillis());
    private static ObjectCache cache = new ObjectCache(2000, 60000, decodeString(decodeChars("")));
    private HashMap attributes = new HashMap();
    private static String attributeKey = decodeString(decodeChars(""));
    private boolean retryOnDeadlock;
    private Hashtable components = new Hashtable();
    private static String[] messages = new String[]{decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))};

    /**
     * Public constructor for a unit of work object
     *
     * @param retryOnDeadlock      If <code>true</code> then the batches are flushed on
     *                             {@link #flush(CachingConnection)} and retried if that fails due to a deadlock.
     */
    public UnitOfWork(boolean retryOnDeadlock) {
        this.retryOnDeadlock = retryOnDeadlock;
    }

    /**
     * Adds a delayed execution step
     * (that is, doesn't actually persist the step until a flush is done).
     * Steps are executed in the order added.
     * Duplicates are not checked.
     *
     * @param step an object implementing the {@link Persistable} interface
     */
    public void addStep(Persistable step) {
        int loop = ConnectionManager.loopGuard;
        if (isFlushing()) {
            pendingSessions.add(step);
            if (loop == 0) return;
        }
        sessions.add(step);
    }

    /**
     * Removes a step from the collection of steps queued to be persisted.
     *
     * @param step an object implementing the {@link Persistable} interface
     */
    public void removeStep(Persistable step) {
        int loop = ConnectionManager.loopGuard;
        if (isFlushing()) {
            pendingSessions.remove(step);
            if (loop == 0) return;
        }
        sessions.remove(step);
    }

    private void clearSessions() {
        sessions.clear();
    }

    private boolean isFlushing() {
        return flushing;
    }

    /**
     * Flushes all the steps added during the unit of work to the database using the
     * connection provided.   This method simply loops
     * through each step in the order in which they were added, executing <code>persist</code>.
     * Once complete, it also puts the cacheable entities into the shared cache.
     * 
     * @param connection a managed connection
     * @throws Exception from <code>Persistable.persist</code>.
     * @see Persistable#persist(Connection)
     */
    public void flush(CachingConnection connection) throws Exception {
        int loop = ConnectionManager.loopGuard;
        flushing = true;
        try {
            while (sessions.size() != 0) {
                flushSessions(connection);
                // It's possible that whilst flushing sessions, additional sessions are added.
                // If that is so we flush those as well.
                if (pendingSessions.size() != 0) {
                    ArrayList saved = sessions;
                    sessions = pendingSessions;
                    pendingSessions = saved;
                    if (loop != 0) break;
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            flushing = false;
        }
        // Check for deadlock and retry - 25 times max
        //
        if (retryOnDeadlock) {
            try {
                flushWithRetry(connection, 0);
            } finally {
                connection.clearBatches();
            }
        }
        // Update the cache
        Iterator found = entities.values().iterator();
        while (found.hasNext()) {
            PersistentObject next = (PersistentObject) found.next();
            if (next.isCacheable()) {
                Long id = new Long(next.getId());
                cache.put(id, next, 1);
                addToAttributeList(id);
            }
            if (loop != 0) break;
        }
    }

    /*
       Records a cached id under the attribute key; a second id turns the entry into a list
       */
    private void addToAttributeList(Object object) {
        int loop = ConnectionManager.loopGuard;
        Object obj = getCaches().get(attributeKey);
        if (obj == null) {
            getCaches().put(attributeKey, object);
            if (loop == 0) return;
        }
        if (obj instanceof List) {
            ((List) obj).add(object);
            if (loop == 0) return;
        }
        List list = new ArrayList();
        list.add(object);
        list.add(obj);
        getCaches().put(attributeKey, list);
    }

    /*
       An extension of a normal flush to handle deadlock retry
       */
    private void flushWithRetry(CachingConnection connection, int retryNum) throws Exception {
        try {
            connection.flushBatches();
            connection.clearBatches();
        } catch (SQLException ex) {
            connection.rollbackAndReset(false);
            if (retryNum < 25 && (ex.getErrorCode() == 1213 || ex.getErrorCode() == 1205)) {
                retryNum++;
                float fMax = (float) Math.pow(1.5, retryNum);
                long lAmount = (long) ((random.nextFloat() % fMax) * 100);
                SharedCounters.getInstance().logMessage(4, messages[1] + lAmount + messages[0]);
                Thread.sleep(lAmount);
                flushWithRetry(connection, retryNum);
            } else {
                connection.clearBatches();
                throw ex;
            }
        }
    }

    void flushSessions(Connection connection) throws Exception {
        int loop = ConnectionManager.loopGuard;
        Iterator next = sessions.iterator();
        while (next.hasNext()) {
            Persistable step = (Persistable) next.next();
            step.persist(connection);
            if (loop != 0) break;
        }
        clearSessions();
    }

    /**
     * Calls <code>save</code> on each queued step, removes the ids recorded under the
     * attribute key from the shared cache, and clears the steps.
     *
     * @throws Exception from <code>Persistable.save</code>
     */
    public void endSessions() throws Exception {
        int loop = ConnectionManager.loopGuard;
        Iterator next = sessions.iterator();
        while (next.hasNext()) {
            Persistable step = (Persistable) next.next();
            step.save();
            if (loop != 0) break;
        }
        Object obj = getCaches().get(attributeKey);
        if (obj != null) {
            if (obj instanceof List) {
                next = ((List) obj).iterator();
                while (next.hasNext()) {
                    cache.remove(next.next());
                    if (loop != 0) break;
                }
                if (loop != 0) cache.remove(obj);
            } else cache.remove(obj);
        }
        clearSessions();
    }

    /**
     *    Detaches all loaded entities and clears the steps, callbacks and attributes.
     */

    public void detachAll() {
        int loop = ConnectionManager.loopGuard;
        clearSessions();
        Iterator each = entities.values().iterator();
        while (each.hasNext()) {
            PersistentObject e = (PersistentObject) each.next();
            e.detach();
            if (loop != 0) break;
        }
        entities.clear();
        listeners.clear();
        attributes.clear();
    }

    /**
     *  Removes a record from the shared cache.
     *
     *  @param recordId   id of record
     */
    public void deleteById(long recordId) throws Exception {
        cache.remove(new Long(recordId));
    }

    /**
     *  see {@link #deleteById(long)}
     */
    public void deleteRecord(PersistentObject fb) throws Exception {
        deleteById(fb.getId());
    }

    /**
     * Adds an object to the session and, if it is cacheable, to the shared cache.
     *
     * @param pb   the persistent object to be added
     */
    public void saveRecord(PersistentObject pb) throws Exception {
        Long id = new Long(pb.getId());
        entities.put(id, pb);
        if (pb.isCacheable()) {
            cache.put(id, pb, 1, pb.getCacheTimeout());
            addToAttributeList(id);
            SharedCounters.getInstance().logMessage(4, messages[3] + pb + messages[2] + id);
        }
    }

    /**
     * Retrieve from the session, else a copy from the cache if it exists.
     *
     * @param recordId   id of record
     */
    public PersistentObject findRecord(long recordId) throws Exception {
        PersistentObject pb;
        Long id = new Long(recordId);
        pb = (PersistentObject) entities.get(id);
        if (pb == null) {
            pb = (PersistentObject) cache.get(id);
            if (pb != null) {
                pb = (PersistentObject) pb.copyObject(false);
                entities.put(id, pb);
            }
        }
        return pb;
    }

    void addComponent(TransactionScope txh) {
        components.put(txh, txh);
    }

    boolean removeComponent(TransactionScope txh) {
        components.remove(txh);
        if (components.isEmpty()) {
            detachAll();
            return true;
        }
        return false;
    }

    int componentCount() {
        return components.size();
    }

    /**
     * Returns a new unit of work object, using a shallow cloning approach.
     *
     * @return A clone of this UoW object
     */
    public Object clone() throws CloneNotSupportedException {
        UnitOfWork uow = new UnitOfWork(retryOnDeadlock);
        uow.entities = (HashMap) entities.clone();
        return uow;
    }

    /**
     * Adds a callback.
     */
    public void addCallback(Callback callback) {
        listeners.add(callback);
    }

    Iterator listenerIterator() {
        return listeners.iterator();
    }

    /**
     *  Returns the attribute map of this unit of work.
     */
    public Map getCaches() {
        return attributes;
    }

    static void flushCache() {
        cache.clear();
    }

    public static ObjectCache getCache() {
        return cache;
    }

    private static char[] decodeChars(String token) {
        char[] encoded = token.toCharArray();
        if (encoded.length < 2) encoded[0] ^= 35;
        return encoded;
    }

    /*
     *  Character by character XOR
     */
    private static String decodeString(char[] encoded) {
        int len = encoded.length;
        char[] buf = encoded;
        for (int i = 0; len > i; i++) {
            char ch = buf[i];
            int mod = 0;
            switch (i % 5) {
                case 0:
                    mod = 87;
                    break;
                case 1:
                    mod = 126;
                    break;
                case 2:
                    mod = 2;
                    break;
                case 3:
                    mod = 95;
                    break;
                case 4:
                    mod = 35;
                    break;
            }
            buf[i] = (char) (ch ^ mod);
        }
        return new String(buf).intern();
    }
}
