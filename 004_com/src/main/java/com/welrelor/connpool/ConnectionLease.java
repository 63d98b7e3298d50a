/*
 * Holds one pooled connection with its index and UnitOfWork, and counts the TransactionScopes
 * using it; scopes add and remove themselves, and the lease goes back to the pool once none
 * remain.
 */
package com.welrelor.connpool;

import java.sql.Connection;
import java.util.Hashtable;

/**
 * Represents the connection lease
 */
class ConnectionLease {
    private Connection connection;
    private int index;
    private ConnectionPool pool;
    private UnitOfWork unitOfWork;
    /**
     * Keyed by the scope itself, so adding the same scope twice counts it once.
     */
    private Hashtable users = new Hashtable();

    ConnectionLease(ConnectionPool pool, Connection connection, UnitOfWork unitOfWork, int index) {
        this.pool = pool;
        this.connection = connection;
        this.index = index;
        this.unitOfWork = unitOfWork;
    }

    UnitOfWork getUnitOfWork() {
        return unitOfWork;
    }

    Connection getConnection() {
        return connection;
    }

    int getIndex() {
        return index;
    }

    private void returnToPool() {
        pool.release(this);
    }

    void addUser(TransactionScope transactionScope) {
        users.put(transactionScope, transactionScope);
    }

    /**
     * Removes a user; the lease goes back to the pool once the last user is gone.
     */
    void removeUser(TransactionScope transactionScope) {
        // Every call that leaves the table empty calls pool.release, including a repeat removal on
        // an already empty lease.
        users.remove(transactionScope);
        if (users.isEmpty()) {
            returnToPool();
        }
    }

    int userCount() {
        return users.size();
    }
}
