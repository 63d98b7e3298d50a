/*
 * Pairs a pooled JDBC connection with its unit of work and pool index, and tracks the transaction
 * contexts using it; when release leaves no context, the slot hands itself back to its pool.
 */
package com.welrelor.persistency.cache;

import java.sql.Connection;
import java.util.Hashtable;

class ConnectionSlot {

	/**
	 * Used as a set: each context is stored as its own key and value.
	 */
	private Hashtable transactions;

	int userCount() {
		return transactions.size();
	}

	void release(TransactionContext transaction) {
		transactions.remove(transaction);
		if (transactions.isEmpty()) {
			returnToPool();
		}
	}

	void acquire(TransactionContext transaction) {
		transactions.put(transaction, transaction);
	}

	private void returnToPool() {
		this.pool.release(this);
	}

	private UnitOfWork unitOfWork;

	private ConnectionPool pool;
	private Connection connection;
	private int index;

	int getIndex() {
		return index;
	}

	Connection getConnection() {
		return connection;
	}
	
	UnitOfWork getUnitOfWork() {
		return unitOfWork;
	}

	ConnectionSlot(
		ConnectionPool pool,
		Connection connection,
		UnitOfWork unitOfWork,
		int index) {
		transactions = new Hashtable();
		this.pool = pool;
		this.connection = connection;
		this.index = index;
		this.unitOfWork = unitOfWork;
	}

}
