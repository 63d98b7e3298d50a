package com.welrelor.persistency.cache;

import app.common.OwnerLock;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.SaveCallback;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.WrappedSqlException;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Transaction manager that binds one transaction to each thread. With Mckoi,
 * the queued statements are executed while holding a lock.
 */
public class TransactionManager {

	/**
	 * Owner lock, taken before the queued statements are executed on Mckoi and
	 * released on commit, rollback or a failed flush.
	 */
	OwnerLock lock = new OwnerLock();

	Driver driver;

	private boolean isMckoi;

	private Hashtable transactionsByThread;

	private ConnectionPool pool;

	/**
	 * Static, so the last manager constructed decides it for all. It sets retryOnConflict on the
	 * units of work created here.
	 */
	public static boolean isMysql;

	/**
	 * Lets TransactionTask unbind its thread once it finishes.
	 */
	static Hashtable transactionsOf(TransactionManager manager) {
		return manager.transactionsByThread;
	}

	public void registerListener(SaveCallback callback) {
		getUnitOfWork().addListener(callback);
	}

	/**
	 * Returns the unit of work of the current transaction.
	 */
	public RecordStore getUnitOfWork() {
		TransactionContext transaction = currentTransactionOrNull();
		if (transaction == null) {
			throw new RuntimeException("Not in a transaction");
		}
		return transaction.getContext();
	}

	/**
	 * Return <i>true </i> if in transaction
	 */
	public boolean isInTransaction() {
		return transactionsByThread.containsKey(Thread.currentThread());
	}

	/**
	 * Return the transaction connection, throws exception if not in
	 * transaction.
	 */
	public Connection getConnection() throws Exception {
		ConnectionSlot slot = currentConnectionSlot();
		if (slot == null) {
			throw new Exception("Not in a transaction");
		}
		return slot.getConnection();
	}

	private ConnectionSlot currentConnectionSlot() {
		TransactionContext transaction =
			(TransactionContext) transactionsByThread.get(
				Thread.currentThread());
		if (transaction == null) return null;
		return transaction.getConnectionSlot();
	}

	/**
	 * Order: release the lock, flush (queued statements are dropped), roll back the connection,
	 * run rollback tasks, then commit tasks. Commit tasks run on both commit and rollback.
	 */
	public void rollback2() throws Exception {
		lock.unlock();
		Thread thread = Thread.currentThread();
		TransactionContext transaction =
			(TransactionContext) transactionsByThread.get(thread);
		if (transaction != null) {
			ConnectionSlot slot = transaction.getConnectionSlot();
			/* flush the open transaction */
			transaction.getContext().flush();
			/* rollback for this thread */
			slot.getConnection().rollback();
			/* run rollback tasks */
			for (	PendingTask
					rollbackTask = transaction.nextRollbackTask();
					rollbackTask != null;
					rollbackTask = transaction.nextRollbackTask()) {
				// Each task gets a fresh unit of work. The outer transaction stays registered with
				// the slot, so the connection is not returned to the pool until close.
				runTask(thread, slot, new UnitOfWork(isMysql), rollbackTask);
			}
			/* run commit tasks */
			for (	PendingTask
					commitTask = transaction.nextCommitTask();
					commitTask != null;
					commitTask = transaction.nextCommitTask()) {
				runTask(thread, slot, new UnitOfWork(isMysql), commitTask);
			}
			transaction.close();
			transactionsByThread.remove(thread);
		}
	}

	/** Runs the transaction's queued flush tasks (FileStore's deletes), in order. */
	private void runFlushTasks(TransactionContext transaction) throws Exception {
		for (	ThrowingRunnable
				flushTask = transaction.nextFlushTask();
				flushTask != null;
				flushTask = transaction.nextFlushTask()) {
			flushTask.run();
		}
	}

	/**
	 * Runs the queued flush tasks (FileStore's deletes) as commit does, then writes the open
	 * transaction and keeps it. On Mckoi the lock stays held after a successful flush; commit,
	 * rollback2 or a failed flush releases it. Listeners are notified after every flush.
	 */
	public void flush() throws Exception {
		LeveledLogger.getInstance().log(4, "DO FLUSH");
		Thread thread = Thread.currentThread();
		TransactionContext transaction =
			(TransactionContext) transactionsByThread.get(thread);
		if (transaction != null) {
			runFlushTasks(transaction);
			ConnectionSlot slot = transaction.getConnectionSlot();
			if (isMckoi) {
				flushTransaction(transaction, slot);
			} else {
				ConnectionWrapper connection =
					(ConnectionWrapper) slot.getConnection();
				connection.setLogStatements(true);
				transaction.getContext().runTasks(connection);
				connection.setLogStatements(false);
			}
			Iterator iterator = transaction.getContext().iterateListeners();
			while (iterator.hasNext()) {
				((SaveCallback) iterator.next()).notifyChanged();
			}
		}
	}

	private void commitConnection(ConnectionWrapper connection)
		throws Exception {
		connection.commit();
	}

	private void flushTransaction(
		TransactionContext transaction,
		ConnectionSlot slot)
		throws Exception {
		try {
			/* flush the open transaction */
			ConnectionWrapper connection = (ConnectionWrapper) slot.getConnection();
			// Rolls back only when this thread did not already hold the lock, so statements run by
			// an earlier flush in the same locked span are kept.
			boolean doRollback = (!lock.isOwnedByCurrentThread());
			lock.lock();
			if (doRollback) connection.rollback();
			connection.setLogStatements(true);
			transaction.getContext().runTasks(connection);
			connection.setLogStatements(false);
		} catch (Throwable e) {
			// On failure the lock is released and the error wrapped, so a failed flush never
			// leaves the lock held.
			lock.unlock();
			throw new WrappedSqlException(e);
		}
	}

	private void commitTransaction(
		TransactionContext transaction,
		ConnectionSlot slot)
		throws Exception {
		try {
			ConnectionWrapper connection = (ConnectionWrapper) slot.getConnection();
			/* flush the open transaction */
			boolean doRollback = (!lock.isOwnedByCurrentThread());
			lock.lock();
			if (doRollback) connection.rollback();
			connection.setLogStatements(true);
			transaction.getContext().runTasks(connection);
			commitConnection(connection);
		} catch (Throwable e) {
			throw new WrappedSqlException(e);
		}
		finally {
			// Released in every case, whether the commit succeeded or not.
			lock.unlock();
		}
	}

	/**
	 * Commits the current thread's transaction, if there is one.
	 */
	public void commit() throws Exception {
		// Flush tasks run first, so they can still queue work before the unit of work runs. If a
		// flush task or the commit throws, no post-commit or commit task runs and the thread stays
		// bound.
		LeveledLogger.getInstance().log(4, "DO COMMIT");
		Thread thread = Thread.currentThread();
		TransactionContext transaction =
			(TransactionContext) transactionsByThread.get(thread);
		if (transaction != null) {
			runFlushTasks(transaction);
			ConnectionSlot slot = transaction.getConnectionSlot();
			ConnectionWrapper connection =
				(ConnectionWrapper) slot.getConnection();
			/* flush the open transaction */
			if (isMckoi) {
				commitTransaction(transaction, slot);
			} else {
				connection.setLogStatements(true);
				transaction.getContext().runTasks(connection);
				commitConnection(connection);
			}
			// Applies to both branches; on Mckoi it was switched on inside commitTransaction.
			connection.setLogStatements(false);
			/* run post tasks */
			for (	PendingTask
					postTask = transaction.nextPostCommitTask();
					postTask != null;
					postTask = transaction.nextPostCommitTask()) {
				// Post-commit tasks run before commit tasks, each with a fresh unit of work.
				runTask(thread, slot, new UnitOfWork(isMysql), postTask);
			}
			/* run commit tasks */
			for (	PendingTask
					commitTask = transaction.nextCommitTask();
					commitTask != null;
					commitTask = transaction.nextCommitTask()) {
				runTask(thread, slot, new UnitOfWork(isMysql), commitTask);
			}
			transaction.close();
			transactionsByThread.remove(thread);
		}
	}

	/** Add a task to be run when the transaction is committed or rolled back */
	public void addCommitTask(Runnable task, boolean async)
		throws Exception {
		TransactionContext transaction = currentTransactionOrThrow();
		transaction.addCommitTask(task, async);
	}

	/**
	 * Add a task to run if the transaction is explicitly rolled back
	 */
	public void addRollbackTask(Runnable task, boolean async)
		throws Exception {
		TransactionContext transaction = currentTransactionOrThrow();
		transaction.addRollbackTask(task, async);
	}

	/**
	 * Add a task to run only if the transaction commits without an error
	 */
	public void addPostCommitTask(Runnable task, boolean async)
		throws Exception {
		TransactionContext transaction = currentTransactionOrThrow();
		transaction.addPostCommitTask(task, async);
	}

	public void addFlushTask(ThrowingRunnable task) throws Exception {
		TransactionContext transaction = currentTransactionOrThrow();
		transaction.addFlushTask(task);
	}

	private TransactionContext currentTransactionOrThrow() throws Exception {
		TransactionContext transaction = currentTransactionOrNull();
		if (transaction == null) {
			throw new Exception("Not in a transaction");
		}
		return transaction;
	}

	private TransactionContext currentTransactionOrNull() {
		Thread currentThread = Thread.currentThread();
		TransactionContext transaction =
			(TransactionContext) transactionsByThread.get(currentThread);
		return transaction;
	}

	/**
	 * Both kinds of task use the same slot, and so the same connection.
	 */
	private void runTask(
		Thread thread,
		ConnectionSlot slot,
		UnitOfWork unitOfWork,
		PendingTask task) {
		/*
		 * We are not in _any_ transaction, the task might desire to
		 * create another one.
		 */
		transactionsByThread.remove(thread);
		TransactionTask transactionRunnable = new TransactionTask(this, task.getRunnable());
		if (task.isAsync()) {
			Thread runThread =
				new Thread(
					transactionRunnable,
					"PersEnv_" + System.currentTimeMillis());
			// Bound before start, so the new thread already finds its transaction when it runs.
			transactionRunnable.setTransaction(getOrCreateTransaction(runThread, slot, unitOfWork));
			runThread.start();
		} else {
			transactionRunnable.setTransaction(getOrCreateCurrentTransaction(slot, unitOfWork));
			transactionRunnable.run();
		}
	}

	private TransactionContext getOrCreateTransaction(
		Thread runThread,
		ConnectionSlot slot,
		UnitOfWork unitOfWork) {
		TransactionContext newTransaction =
			(TransactionContext) transactionsByThread.get(runThread);
		if (newTransaction == null) {
			newTransaction = new TransactionContext(slot, unitOfWork);
			transactionsByThread.put(runThread, newTransaction);
		}
		return newTransaction;
	}

	private TransactionContext getOrCreateCurrentTransaction(
		ConnectionSlot slot,
		UnitOfWork unitOfWork) {
		return getOrCreateTransaction(Thread.currentThread(), slot, unitOfWork);
	}
	
	private TransactionContext getOrCreateTransactionFor(ConnectionSlot slot) {
		return getOrCreateCurrentTransaction(slot, slot.getUnitOfWork());
	}

	/**
	 * Unlike getConnection, this never fails for lack of a transaction. It reserves a pooled slot
	 * and binds a new transaction to the thread.
	 */
	public Connection getCurrentConnection() throws Exception {
		TransactionContext transaction =
			(TransactionContext) transactionsByThread.get(
				Thread.currentThread());
		if (transaction == null) {
			transaction = getOrCreateTransactionFor(pool.reserve());
		}
		return transaction.getConnectionSlot().getConnection();
	}

	public void shutdownPool() throws Exception {
		pool.shutdown();
	}

	public TransactionManager(ConfigProperties config, int isolationLevel, ClassLoader classLoader) throws Exception {
		transactionsByThread = new Hashtable();
		
		ConfigProperties dbConfig = config.subset("DB.");
		String url = dbConfig.getString("Url");
		String username = dbConfig.getString("Username");
		String password = dbConfig.getString("Password");
		String jdbcDriver = dbConfig.getString("JdbcDriver");
		long timeout = dbConfig.getLong("ConnectionPoolTimeout", false);
		// A value of 0 means the default of 20 seconds. The value is then turned into
		// milliseconds, so 20 becomes 20000.
		if (timeout == 0) {
			timeout = 20;
		}
		timeout *= 1000;
		// Only these exact driver class names, ignoring case, switch on the MySQL or Mckoi paths.
		isMysql = (jdbcDriver.equalsIgnoreCase("com.mysql.jdbc.Driver"));
		isMckoi = (jdbcDriver.equalsIgnoreCase("com.mckoi.JDBCDriver"));
		int numConnections = dbConfig.getInt("NumConnections");
		driver = (Driver) classLoader.loadClass(jdbcDriver).newInstance();
		pool =
			new ConnectionPool(
				this,
				url,
				username,
				password,
				numConnections,
				isolationLevel,
				timeout,
				isMysql);
	}

}
