package com.welrelor.persistency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrelor.persistency.cache.TransactionManager;
import com.welrelor.persistency.query.BaseQuery;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.persistency.query.ResultSetSelectQuery;
import com.welrelor.persistency.query.StatementQuery;
import com.welrelor.persistency.query.UpdateQuery;
import com.welrelor.util.ConfigProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The server's persistence layer on the in-process database of the default configuration (Mckoi):
 * statements run in the thread's transaction, a commit keeps them and a rollback drops them.
 */
public class TransactionManagerTest {

    private static void put(TransactionManager tm, String key, String value) throws Exception {
        tm.getCurrentConnection();
        UpdateQuery insert = new StatementQuery("INSERT INTO PROPERTIES (pkey, pvalue) VALUES (?, ?)").prepare();
        insert.setString(1, key);
        insert.setString(2, value);
        insert.executeUpdate();
    }

    private static boolean has(TransactionManager tm, String key) throws Exception {
        tm.getCurrentConnection();
        ResultSetQuery select = new ResultSetSelectQuery("SELECT pvalue FROM PROPERTIES WHERE pkey=?").prepare();
        select.setString(1, key);
        ResultSet rs = select.executeQuery2();
        boolean found = rs.next();
        rs.close();
        tm.commit();
        return found;
    }

    /** A manager with two connections to a new database in a temporary folder, with the given settings added. */
    private TransactionManager newManager(ConfigProperties config) throws Exception {
        File dir = Files.createTempDirectory("tx-db").toFile();
        File conf = new File(dir, "db.conf");
        Files.copy(Paths.get("src/main/data/db/db.conf"), conf.toPath());
        config.put("DB.Url", "jdbc:mckoi:local://" + conf.getAbsolutePath() + "?create_or_boot=true");
        config.put("DB.Username", "valnorel");
        config.put("DB.Password", "valnorel");
        config.put("DB.JdbcDriver", "com.mckoi.JDBCDriver");
        config.put("DB.NumConnections", "2");
        return new TransactionManager(config, Connection.TRANSACTION_SERIALIZABLE, getClass().getClassLoader());
    }

    @Test
    public void commitKeepsAndRollbackDrops() throws Exception {
        TransactionManager tm = newManager(new ConfigProperties());
        BaseQuery.setDefaultEnvironment2(tm);
        try {
            tm.getCurrentConnection();
            new StatementQuery("CREATE TABLE PROPERTIES (pkey VARCHAR(255) NOT NULL PRIMARY KEY, pvalue LONGVARCHAR)")
                    .prepare().execute();
            tm.commit();

            put(tm, "kept", "1");
            tm.commit();
            put(tm, "dropped", "2");
            tm.rollback2();

            assertTrue(has(tm, "kept"));
            assertFalse(has(tm, "dropped"));
            assertFalse(tm.isInTransaction());
        } finally {
            BaseQuery.setDefaultEnvironment2(null);
            tm.getCurrentConnection().createStatement().execute("SHUTDOWN");
            tm.shutdownPool();
        }
    }

    /** A commit task run on its own thread that throws still gives its connection back to the pool. */
    @Test
    public void failingCommitTaskReleasesItsConnection() throws Exception {
        ConfigProperties timeout = new ConfigProperties();
        timeout.put("DB.ConnectionPoolTimeout", "1");
        TransactionManager tm = newManager(timeout);
        try {
            for (int i = 0; i < 2; i++) {
                AtomicReference<Thread> ran = new AtomicReference<>();
                tm.getCurrentConnection();
                tm.addCommitTask(() -> {
                    ran.set(Thread.currentThread());
                    throw new IllegalStateException("task fails");
                }, true);
                tm.commit();
                while (ran.get() == null) Thread.sleep(10);
                ran.get().join();
            }
            tm.getCurrentConnection();
            tm.commit();
        } finally {
            tm.getCurrentConnection().createStatement().execute("SHUTDOWN");
            tm.shutdownPool();
        }
    }
}
