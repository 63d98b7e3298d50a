/*
 * Pairs a BaseEntity delegate with a slot number and an int last-used value; Persistent sync and
 * save are passed straight to the delegate, so one must be set before either is called.
 */
package com.welrelor.data.pool;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.Persistent;

import java.sql.Connection;

public class PooledConnection implements Persistent {

    /**
     * Package-private, so only classes in the pool package can create one.
     */
    PooledConnection(BaseEntity del) {
        setDelegate(del);
    }

    public void sync(Connection conn) throws Exception {
        delegate.sync(conn);
    }

    public void save() throws Exception {
        delegate.save();
    }

    private int slot;
    private int lastUsed;
    private BaseEntity delegate;

    public int getSlot() {
        return slot;
    }

    public void setSlot(int slot) {
        this.slot = slot;
    }

    public int getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(int lastUsed) {
        this.lastUsed = lastUsed;
    }

    public BaseEntity getDelegate() {
        return delegate;
    }

    public void setDelegate(BaseEntity delegate) {
        this.delegate = delegate;
    }
}
