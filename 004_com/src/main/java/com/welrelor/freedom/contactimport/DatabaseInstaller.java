/*
 * Creates a database schema from SQL scripts bundled as class resources. The constructor picks an
 * install mode from configuration properties. install then loads a JDBC driver through the
 * servlet's class loader and connects. It refuses to go on if either of two table names already
 * exists, and otherwise runs the script chosen by the mode passed in. runScript reads a script
 * through openScript, splits it with SqlStatementReader and executes the statements in order,
 * while every literal text comes from the decodedStrings table filled at class load.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.freedom.files.FreedomServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.db.ConnectionConfig;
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

public class DatabaseInstaller
{

    /**
     * Named mode values. The constructor assigns 1, 2 and 3, but with DatabaseDialect.debugLimit
     * at zero install only completes for 0, 1 and 4, so MODE_EXTENDED and MODE_FULL reach its
     * throw.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_BASIC = 1;
    public static final int MODE_EXTENDED = 2;
    public static final int MODE_FULL = 3;
    /**
     * Mode chosen by the constructor or setMode. install reads its own argument instead and resets
     * this field to 0 after a successful run.
     */
    private int mode;
    /**
     * Table of interned texts built once when the class loads, in index order. Members refer to
     * entries only by position, so inserting or reordering entries shifts every lookup.
     */
    private static String decodedStrings[] = {
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars("")),
        decodeString(prepareChars(""))
    };

    /**
     * Tests properties in turn; with DatabaseDialect.debugLimit at zero the first hit returns.
     * Boolean [23] gives 2; else boolean [21] gives 3; else 1 when getStringChecked returns null
     * for all of [25], [22], [24] and [20]; otherwise 0. A nonzero debugLimit skips every early
     * return, so mode ends at 0.
     */
    public DatabaseInstaller(TypedProperties props)
        throws Exception
    {
        int i = DatabaseDialect.debugLimit;
        if(props.getBooleanDefault(decodedStrings[23], false)) {
            mode = 2;
            if(i == 0)
                return;
        }
        if(props.getBooleanDefault(decodedStrings[21], false)) {
            mode = 3;
            if(i == 0)
                return;
        }
        if(props.getStringChecked(decodedStrings[25], false) == null && props.getStringChecked(decodedStrings[22], false) == null && props.getStringChecked(decodedStrings[24], false) == null && props.getStringChecked(decodedStrings[20], false) == null) {
            mode = 1;
            if(i == 0)
                return;
        }
        mode = 0;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Uses the mode argument, not the field. Every failure surfaces as an Exception whose message
     * starts with a fixed text, with the underlying error kept as the cause where one exists.
     */
    public void install(int mode, ConnectionConfig cfg)
        throws Exception
    {
        int i = DatabaseDialect.debugLimit;
        Class drvClass;
        // The driver is loaded through this class loader and used through Driver.connect directly,
        // so it does not need to be registered with DriverManager.
        ClassLoader loader = FreedomServlet.createClassLoader();
        try {
            drvClass = loader.loadClass(cfg.driverClass);
        }
        catch(ClassNotFoundException ex) {
            throw new Exception((new StringBuffer()).append(decodedStrings[6]).append(cfg.driverClass).append(decodedStrings[2]).toString());
        }
        // Builds a resource path from the driver class name, with dots turned into slashes and
        // suffix [17] added. It then logs the URL this resolves to, which is null when no such
        // resource is found.
        String pkgPath = String.valueOf(drvClass.getName().replace('.', '/'));
        pkgPath = (new StringBuffer()).append(pkgPath).append(decodedStrings[17]).toString();
        java.net.URL pkgUrl = drvClass.getResource(pkgPath);
        AbstractLogger.getInstance().logMessage(1, (new StringBuffer()).append(decodedStrings[3]).append(pkgUrl).toString());
        Driver drv = (Driver)drvClass.newInstance();
        AbstractLogger.getInstance().logMessage(1, (new StringBuffer()).append(decodedStrings[14]).append(drvClass.getName()).append(decodedStrings[9]).append(drv.getMajorVersion()).append('.').append(drv.getMinorVersion()).toString());
        Properties connProps = new Properties();
        // Entries [1] and [4] both carry the user name, and [10] carries the password.
        connProps.setProperty(decodedStrings[1], cfg.user);
        connProps.setProperty(decodedStrings[4], cfg.user);
        connProps.setProperty(decodedStrings[10], cfg.password);
        Connection conn = null;
        try {
            conn = drv.connect(cfg.url, connProps);
        }
        catch(Throwable e) {
            throw new Exception((new StringBuffer()).append(decodedStrings[12]).append(e.getMessage()).toString(), e);
        }
        // Looks up table name [5], then [13] only if the first is absent. Finding either stops
        // install before any script runs, so a schema already present is never run over.
        DatabaseMetaData dmd = conn.getMetaData();
        ResultSet rs = dmd.getTables(null, null, decodedStrings[5], null);
        boolean preExisting = rs.next();
        rs.close();
        if(!preExisting) {
            rs = dmd.getTables(null, null, decodedStrings[13], null);
            preExisting = rs.next();
            rs.close();
        }
        if(preExisting)
            throw new Exception(decodedStrings[8]);
        // With debugLimit at zero, mode 0 runs only script [15], mode 1 only [11], and mode 4 only
        // [16]. Any other mode reaches the throw naming the mode, and that throw, like any script
        // failure, is rewrapped by the catch below with prefix [7].
        done: {
            try {
                unsupported: {
                    secondScript: {
                        switch(mode) {
                        case 0:
                            break secondScript;

                        case 1:
                            break;

                        case 4:
                            runScript(conn, decodedStrings[16]);
                            // A nonzero debugLimit raises the logger level and carries on into the
                            // later scripts instead of leaving the block.
                            if(i != 0) {
                                AbstractLogger.level++;
                                break;
                            }
                            break done;

                        default:
                            break unsupported;
                        }
                        runScript(conn, decodedStrings[11]);
                        if(i == 0)
                            break done;
                    }
                    runScript(conn, decodedStrings[15]);
                    if(i == 0)
                        break done;
                }
                throw new Exception((new StringBuffer()).append(decodedStrings[0]).append(mode).toString());
            }
            catch(Throwable e) {
                throw new Exception((new StringBuffer()).append(decodedStrings[7]).append(e.getMessage()).toString(), e);
            }
        }
        // Reached only after a successful run, so a failed install leaves the stored mode
        // unchanged.
        this.mode = 0;
    }

    /**
     * Opens the script as a resource relative to this class under prefix [18], read with the
     * platform default charset. A missing resource raises an Exception naming the script.
     */
    private Reader openScript(String scriptName)
        throws Exception
    {
        InputStream in = getClass().getResourceAsStream((new StringBuffer()).append(decodedStrings[18]).append(scriptName).toString());
        if(in == null)
            throw new Exception((new StringBuffer()).append(decodedStrings[19]).append(scriptName).toString());
        else
            return new InputStreamReader(in);
    }

    /**
     * Runs the statements one after another on a single Statement, after the reader has been
     * closed. A failing statement throws out of the loop and the later ones are not run; with
     * debugLimit nonzero only the first statement runs.
     */
    private void runScript(Connection conn, String scriptName)
        throws Exception
    {
        int i = DatabaseDialect.debugLimit;
        Statement stmt = conn.createStatement();
        Reader in = openScript(scriptName);
        List sqls = SqlStatementReader.parseStatements(in);
        in.close();
        for(Iterator iter = sqls.iterator(); iter.hasNext();) {
            String sql = (String)iter.next();
            stmt.execute(sql);
            if(i != 0)
                break;
        }

    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    /**
     * Copies s into a new array. A one-character text has its character XORed with 0x37 before
     * decodeString runs.
     */
    private static char[] prepareChars(String s) {
        char chars[] = s.toCharArray();
        if(chars.length < 2)
            chars[0] ^= 0x37;
        return chars;
    }

    /**
     * XORs each character in place with a key that repeats every five positions: 119, 103, 109,
     * 112, 55. For example, position 7 gives 7 % 5 = 2 and key 109. The result is interned, so
     * equal texts share one instance.
     */
    private static String decodeString(char chars[]) {
        int len = chars.length;
        for(int i = 0; i < len; ++i)
            chars[i] ^= (char)((i % 5 == 0) ? 119 : (i % 5 == 1) ? 103 : (i % 5 == 2) ? 109 : (i % 5 == 3) ? 112 : 55);
        return (new String(chars)).intern();
    }
 

}
