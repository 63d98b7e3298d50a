package com.welrelor.persistency.query;

import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.cache.TransactionManager;

import java.sql.Connection;

/**
 * The session and connection come from one static environment shared by every query, unless a
 * subclass overrides the getters.
 */
public abstract class BaseQuery {
	private static TransactionManager defaultEnvironment;

	/**
	 * Find the ${@link RecordStore session} to use.
	 *
	 * @return the session of the default environment
	 */

	protected RecordStore getSession() throws Exception {
		// Without a default environment, a subclass must override this or every query fails.
		if (defaultEnvironment != null) {
			return defaultEnvironment.getUnitOfWork();
		} else
			throw new Exception(
				"Could not find a session: either call setDefaultEnvironment() or override BaseQuery.getSession()");
	}

	/**
	 * Find the ${@link java.sql.Connection connection} to use.
	 *
	 * @return the connection of the default environment
	 */

	protected Connection getConnection() throws Exception {
		if (defaultEnvironment != null) {
			return defaultEnvironment.getConnection();
		} else
			throw new Exception(
				"Could not find a connection: either call setDefaultEnvironment() or override " +
				"BaseQuery.getConnection()");
	}

	/**
	 * The SQL statement that will be used for this query is constructed here.
	 *
	 * @return String
	 */

	protected abstract String createStatement() throws Exception;

	private String statementText;

	/**
	 * The SQL is built once per query object and cached, so later changes to what createStatement
	 * reads have no effect.
	 */
	String getStatementText() throws Exception {
		if (statementText == null)
			statementText = createStatement();
		return statementText;
	}
    /**
     * Returns the defaultEnvironment.
     * @return TransactionManager
     */
    public static TransactionManager getDefaultEnvironment() {
        return defaultEnvironment;
    }

    /**
     * Sets the defaultEnvironment.
     * @param theDefaultEnvironment The defaultEnvironment to set
     */
    public static void setDefaultEnvironment2(TransactionManager theDefaultEnvironment) {
        defaultEnvironment = theDefaultEnvironment;
    }
}
