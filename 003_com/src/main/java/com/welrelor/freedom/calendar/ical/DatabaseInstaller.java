/*
 * Detects an install mode from database settings, then builds a fresh schema. It loads a JDBC
 * driver class through the servlet's patch class loader, connects with the configured user and
 * password, and runs bundled SQL scripts chosen by the requested mode. The constructor detects the
 * mode and setMode can override it, but installSchema switches on its own argument instead of the
 * field. Scripts are read as class resources, split by SqlStatementReader and run in order on one
 * Statement.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.context2.FreedomServlet;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.jdbc.ConnectionSettings;
import com.welrelor.util.db.SqlStatementReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Installs the database schema by loading a JDBC driver and running
 * SQL scripts bundled as class resources.
 */
public class DatabaseInstaller {

    /**
     * Only MODE_EXTENDED, MODE_BASIC and the literal 4 have cases in installSchema, so MODE_LEGACY
     * or MODE_ALTERNATE reaches the default branch and fails.
     */
    public static final int MODE_BASIC = 0;
    public static final int MODE_EXTENDED = 1;
    public static final int MODE_LEGACY = 2;
    public static final int MODE_ALTERNATE = 3;

    /**
     * Set by the constructor and setMode, and reset to MODE_BASIC after a successful install.
     */
    private int mode;

    /**
     * Indexed by position throughout the class, so reordering entries changes which message, key
     * or resource each use site gets.
     */
    private static String[] strings = {
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
    };

    public DatabaseInstaller(TypedProperties dbConfig)
        throws Exception {
        // With testMode off, the first check that matches fixes the mode and returns. The legacy
        // flag therefore outranks the alternate flag, which outranks the missing-settings test.
        final boolean $instruments = DatabaseType.testMode;
        if(dbConfig.isTrueOrDefault(strings[4], false))
        {
            this.mode = MODE_LEGACY;
            if(!$instruments)
            {
                return;
            }
        }
        if(dbConfig.isTrueOrDefault(strings[5], false))
        {
            this.mode = MODE_ALTERNATE;
            if(!$instruments)
            {
                return;
            }
        }
        // Extended mode is chosen only when all four string settings are absent; any one present
        // leaves basic mode.
        if(dbConfig.getStringChecked(strings[2], false) == null && dbConfig.getStringChecked(strings[3], false) == null && dbConfig.getStringChecked(strings[7], false) == null && dbConfig.getStringChecked(strings[6], false) == null)
        {
            this.mode = MODE_EXTENDED;
            if(!$instruments)
            {
                return;
            }
        }
        this.mode = MODE_BASIC;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Loads the configured JDBC driver, connects to the database, refuses to
     * continue when existing tables are found and runs the install scripts
     * for the specified mode.
     */
    public void installSchema(int installMode, ConnectionSettings jdbcConnectionSettings)
        throws Exception {
        final boolean $instruments = DatabaseType.testMode;

        /*
        * First, load the actual driver given the specified driver name, using
        * the class loader supplied by FreedomServlet.
        */
        ClassLoader classLoader = FreedomServlet.createPatchClassLoader();
        Class driverClass = null;
        try
        {
            driverClass = classLoader.loadClass(jdbcConnectionSettings.driverName);
        }
        catch(ClassNotFoundException e)
        {
            throw new Exception(strings[13] + jdbcConnectionSettings.driverName + strings[15]);
        }
        // Turns the driver's qualified name into a resource path: a class a.b.Driver gives
        // a/b/Driver plus the suffix. The result is only logged.
        String driverJdbcDetectionResourceName = "" + driverClass.getName().replace('.', '/') + strings[8];
        // Just a status message.
        AbstractLogger.getInstance().logMessageAt(1, strings[10] + driverClass.getResource(driverJdbcDetectionResourceName));
        Driver driver = (Driver)driverClass.newInstance();
        AbstractLogger.getInstance().logMessageAt(1, strings[18] + driverClass.getName() + strings[20] + driver.getMajorVersion() + '.' + driver.getMinorVersion());
        /*
        * Next, connect to the database with the configured user and password.
        */
        Connection con = null;
        Properties dbConnectProps = new Properties();
        // The user name goes under two different keys of the connect properties.
        dbConnectProps.setProperty(strings[16], jdbcConnectionSettings.user);
        dbConnectProps.setProperty(strings[19], jdbcConnectionSettings.user);
        dbConnectProps.setProperty(strings[24], jdbcConnectionSettings.password);
        try
        {
            con = driver.connect(jdbcConnectionSettings.url, dbConnectProps);
        }
        catch(Throwable e)
        {
            // Any Throwable from connect is rewrapped with the original as cause, so its stack
            // trace is kept.
            throw new Exception(strings[23] + e.getMessage(), e );
        }
        DatabaseMetaData dbmd = con.getMetaData();
        // The second table pattern is queried only when the first finds nothing. A match on either
        // stops before any script runs.
        ResultSet results = dbmd.getTables(null, null, strings[17], null);
        boolean flag = results.next();
        results.close();
        if(!flag)
        {
            results = dbmd.getTables(null, null, strings[14], null);
            flag = results.next();
            results.close();
        }
        if(flag)
        {
            throw new Exception(strings[25]);
        }
        try
        {
            // With testMode off, each case runs one script and breaks: 4 runs strings[21],
            // MODE_EXTENDED strings[12] and MODE_BASIC strings[22].
            switch(installMode)
            {
                case 4:
                    runScript(con, strings[21]);
                    if(!$instruments)
                    {
                        break;
                    }
                case MODE_EXTENDED:
                    runScript(con, strings[12]);
                    if(!$instruments)
                    {
                        break;
                    }
                case MODE_BASIC:
                    runScript(con, strings[22]);
                    if(!$instruments)
                    {
                        break;
                    }
                default:
                    throw new Exception(strings[11] + installMode);
            } // switch
        } // try
        catch(Throwable e)
        {
            // Also catches the default branch's exception, so an unsupported mode is reported with
            // this prefix plus the inner message.
            throw new Exception(strings[9] + e.getMessage(), e);
        }
        this.mode = MODE_BASIC;
        // When TNode.enabled is set, testMode becomes the opposite of its value at entry. That
        // changes later branching in the constructor, installSchema and runScript.
        if(TNode.enabled)
        {
            DatabaseType.testMode = !$instruments;
        }
    }

    private Reader openScript(String scriptName)
        throws Exception {
        InputStream is = getClass().getResourceAsStream(strings[1] + scriptName);
        // A null stream means no resource was found under that name, and it becomes an exception
        // naming the script.
        if(is == null)
            throw new Exception(strings[0] + scriptName);
        return new InputStreamReader(is);
    }

    private void runScript(Connection con, String scriptName)
        throws Exception {
        final boolean $instruments = DatabaseType.testMode;

        Statement stmt = con.createStatement();
        Reader scriptReader = openScript(scriptName);
        List sqlList = SqlStatementReader.parseStatements(scriptReader);
        // Parsing has already produced the full list, so the reader is closed before any statement
        // executes.
        scriptReader.close();
        Iterator iter = sqlList.iterator();
        while(iter.hasNext())
        {
            String sql = (String)iter.next();
            // Statements run in script order, and an SQLException ends the loop and reaches
            // installSchema's wrapper. When testMode is on, only the first statement runs.
            stmt.execute(sql);
            if($instruments)
            {
                break;
            }
        }
    }

    /**
     * Sets the mode before installation begins; useful for overriding auto detection logic.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    private static char[] toChars(String s) {
        char[] c = s.toCharArray();
        // A one-character input is XORed with 88 here and with 90 in decode, a net XOR of 2.
        if (c.length < 2) {
            c[0] ^= 88;
        }
        return c;
    }

    // XOR-decodes the characters with a repeating five-value key.
    private static String decode(char[] c) {
        int i = 0;
        for(int l=c.length;i<l;i++) {
            int k = 0;
            // The key depends on position modulo 5: index 7 gives 7 % 5 = 2, so that character is
            // XORed with 5.
            switch(i % 5) {
                case 0: k = 90; break;
                case 1: k = 27; break;
                case 2: k = 5; break;
                case 3: k = 65; break;
                default: k = 88;
            }
            c[i] = (char)(c[i] ^ k);
        }
        return new String(c).intern();
    }
}
