/*
 * Keeps an identity map of persistent objects by id, a queue of Persistable tasks, kept statements
 * and listeners for the transaction contexts attached to it. runTasks saves queued tasks on a
 * connection, taking tasks queued during a pass in further passes; removing the last attached
 * context calls closeAll, which empties everything and detaches cached objects.
 */
package com.welrelor.persistency.cache;

import com.welrelor.persistency.Persistable;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.SaveCallback;
import com.welrelor.util.LeveledLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Random;

/**
 * Uses an identity map internally. Persistable tasks are queued and not
 * executed until runTasks is called.
 */
public class UnitOfWork implements Cloneable, RecordStore {

	private ArrayList tasks;
	private Hashtable transactions;

	/**
	 * Extraneous references such as Statement and ResultSet can be kept in the
	 * state object. They are closed on <code>closeAll</code>.
	 */
	private ArrayList statements;
	
	private ArrayList listeners;
	/**
	 * While true, insert queues into nextTasks so the list being iterated in executeTasks is not
	 * changed.
	 */
	private boolean flushing;

	/**
	 * Returns an iterator over the registered save callbacks
	 */
	Iterator iterateListeners() {
		return listeners.iterator();
	}

	public void addListener(SaveCallback listener) {
		listeners.add(listener);
	}

	public void execute(Statement stmt) {
		statements.add(stmt);
	}

	private static Random random = new Random(System.currentTimeMillis());
	private boolean retryOnConflict;

	/**
	 * The copy keeps the retry flag and a shallow copy of the identity map; tasks, statements,
	 * listeners and contexts start empty.
	 */
	public Object clone() throws CloneNotSupportedException {
		UnitOfWork unitOfWork = new UnitOfWork(retryOnConflict);
		unitOfWork.entitiesById = (HashMap) entitiesById.clone();
		return unitOfWork;
	}

	int transactionCount() {
		return transactions.size();
	}

	boolean removeTransaction(TransactionContext transaction) {
		transactions.remove(transaction);
		if (transactions.isEmpty()) {
			closeAll();
			return true;
		}
		return false;
	}

	void addTransaction(TransactionContext transaction) {
		transactions.put(transaction, transaction);
	}

	/**
	 * Returns the cached object with the given id
	 */
	public PersistentObject load(long model) throws Exception {
		// Null when no object with that id is cached.
		return ((PersistentObject) entitiesById.get(new Long(model)));
	}

	/**
	 * Caches the object under its id
	 */
	public void save(PersistentObject object) throws Exception {
		entitiesById.put(new Long(object.getId()), object);
	}

	/**
	 * Clears the queued tasks, closes all kept statements and detaches all
	 * cached objects.
	 */
	public void closeAll() {
		clearTasks();
		Statement statement;
		final Iterator iter = statements.iterator();
		while (iter.hasNext()) {
			statement = (Statement)iter.next();
			try {
				statement.close();
			} catch (SQLException e) {
				LeveledLogger.getInstance().log(0, e);
			}
		}
		statements.clear();
		for (Iterator iterator = this.entitiesById.values().iterator();
				iterator.hasNext();) {
			((PersistentObject) iterator.next()).detach();
		}
		this.entitiesById.clear();
		listeners.clear();
	}

	/**
	 * Syncs the state of all queued tasks and clears the queue.
	 */
	public void flush() throws Exception {
		// Syncs each task's state and then drops the queue without saving anything.
		Iterator iter = tasks.iterator();
		while (iter.hasNext()) {
			((Persistable) iter.next()).syncState();
		}
		clearTasks();
	}

	private void executeTasks(Connection connection) throws Exception {
		Iterator iter = tasks.iterator();
		while (iter.hasNext()) {
			((Persistable) iter.next()).save(connection);
		}
		// Reached only if every save succeeds; after a failure the queue still holds all tasks.
		clearTasks();
	}

	private void commitWithRetry(ConnectionWrapper connection, int i)
		throws Exception {
		try {
			// This attempt closes and clears the wrapper's statements; an SQLException from either
			// rolls back first.
			connection.closeStatements();
			connection.clearStatements();
		} catch (SQLException e) {
			connection.rollback();
			final int NUMBER_OF_RETRIES = 25;
			// Retries only on error code 1213, up to 25 times: i runs from 0 to 24 before a retry,
			// so the 26th failure is thrown.
			if (i < NUMBER_OF_RETRIES
				&& (e.getErrorCode() == 1213 /* ER_LOCK_DEADLOCK */
				)) {
				i++;
				float f = (float) Math.pow(1.5, i);
				// The remainder is the draw itself, since each draw is below 1 and f is at least
				// 1.5; e.g. a draw of 0.4 waits 40 ms, so every wait is 0 to 99 ms.
				long l = (long) (100 * (random.nextFloat() % f));
				LeveledLogger.getInstance().log(
					2,
					"Transaction conflict: retrying in " + l + " ms");
				Thread.sleep(l);
				commitWithRetry(connection, i);
				return;
			}
			throw e;
		}
	}

	public void runTasks(ConnectionWrapper connection) throws Exception {
		flushing = true;
		try {
			// Each pass saves and clears tasks; if saves queued more, the lists swap and the
			// emptied old list becomes nextTasks, so the loop stops after a pass that queued
			// nothing.
			while (tasks.size() != 0) {
				executeTasks((Connection)connection);
				if (nextTasks.size() != 0) {
					ArrayList tmp = tasks;
					tasks = nextTasks;
					nextTasks = tmp;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			flushing = false;
		}
		// Runs only when built with retryOnConflict true, after all passes succeed.
		if (retryOnConflict)
			commitWithRetry(connection, 0);
	}

	private boolean isFlushing() {
		return flushing;
	}

	private void clearTasks() {
		tasks.clear();
	}

	public void update(Persistable dataModel) {
		tasks.remove(dataModel);
	}

	private ArrayList nextTasks = new ArrayList();

	public void insert(Persistable dataModel) {
		if (isFlushing()) {
			nextTasks.add(dataModel);
		} else {
			tasks.add(dataModel);
		}
	}

	private HashMap entitiesById;

	public UnitOfWork(boolean retryOnConflict) {
		tasks = new ArrayList();
		entitiesById = new HashMap();
		statements = new ArrayList();
		listeners = new ArrayList();
		transactions = new Hashtable();
		this.retryOnConflict = retryOnConflict;
	}

}
