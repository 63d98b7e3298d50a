/*
 * Handles a database setup request and then starts the main servlet. When the cluster pool is in
 * mode 2 or 3, it first checks that every registered patch class is listed in a table of the
 * stored database. A request without a database type either forwards to a page or, in mode 3,
 * writes a fixed default connection and a set of default settings, then switches the pool to mode
 * 0. A request with a type builds a connection from request parameters, installs it in the pool
 * and saves it. If every step succeeds, startup runs on a daemon thread and the client is
 * redirected. Settings go through storeSetting, which always updates the in-memory settings and
 * also writes the home-directory file when asked.
 */
package com.welrelor.freedom.web2;

import com.welrelor.freedom.cache.PatchRegistry;
import com.welrelor.freedom.files.FreedomServlet;
import com.welrelor.freedom.web.RequestParams;
import com.welrelor.util.LogFacade;
import com.welrelor.util.ConfigFileEditor;
import com.welrelor.util.db.ConnectionConfig;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetupServlet extends HttpServlet
{

    /**
     * Created on the first write that must persist, then reused by later writes on this servlet
     * instance.
     */
    private ConfigFileEditor propertyStore;

    public void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        boolean reverse = AbstractPublishServlet.reverseFlag;
        int dbType;
            try
            {
                if(FreedomServlet.clusterPool != null)
                {
                    int state = FreedomServlet.clusterPool.getMode();
                    // In modes 2 and 3 a failed check throws, and the outer catch forwards to the
                    // error page before any setup runs.
                    if(state == 3 || state == 2)
                        loadDatabaseSettings();
                }
                RequestParams params = new RequestParams();
                params.setRequest(request);
                dbType = params.getIntOr(strings[24], -1);
                // A missing or non-numeric type parameter yields -1. Without a pool in mode 3,
                // that forwards to the page and returns.
                if(dbType == -1)
                {
                    if(FreedomServlet.clusterPool == null || FreedomServlet.clusterPool.getMode() != 3)
                    {
                        request.getRequestDispatcher(strings[30]).forward(request, response);
                        return;
                    }
                    ConnectionConfig config = new ConnectionConfig(strings[4], strings[1], strings[7], strings[21]);
                    // applyConfig runs before saveConfig, so it captures the settings already
                    // stored before the defaults overwrite them.
                    applyConfig(config);
                    // With persist false, the default connection goes only to the in-memory
                    // settings. The entries below are written to the file as well.
                    saveConfig(config, false);
                    storeSetting(strings[20], strings[23], true);
                    storeSetting(strings[36], strings[11], true);
                    storeSetting(strings[29], "", true);
                    storeSetting(strings[34], "", true);
                    storeSetting(strings[15], strings[28], true);
                    storeSetting(strings[3], strings[23], true);
                    storeSetting(strings[26], strings[22], true);
                    storeSetting(strings[0], "", true);
                    storeSetting(strings[27], "", true);
                    storeSetting(strings[5], strings[28], true);
                    // Mode 0 means a later request with no type no longer takes this default path.
                    FreedomServlet.clusterPool.setMode(0);
                    if(reverse)
                    {
                        request.getRequestDispatcher(strings[30]).forward(request, response);
                        return;
                    }
                }
                else
                {
                    try
                    {
                        ConnectionConfig config = new ConnectionConfig();
                        config.user = params.getString(strings[31]);
                        config.password = params.getString(strings[21]);
                        String host = params.getString(strings[13]);
                        String port = params.getString(strings[14]);
                        String database = params.getString(strings[6]);
                        // Picks the driver and URL for the selected database type;
                        // with the reverse flag set every case falls through to the error.
                        switch(dbType)
                        {
                        case 4:
                            config.driverClass = strings[12];
                            // For host db, port 1521 and database x, the URL is the prefix, then
                            // db:1521/x, then a fixed suffix.
                            config.url = strings[10] + host + ':' + port + '/' + database + strings[33];
                            if(!reverse)
                                break;

                        case 1:
                            config.driverClass = strings[4];
                            config.url = strings[35] + host + ':' + port + '/' + database;
                            if(!reverse)
                                break;

                        case 0:
                            config.driverClass = strings[25];
                            // Here a decoded separator goes between the port and the database, in
                            // place of a slash.
                            config.url = strings[9] + host + ':' + port + strings[32] + database;
                            if(!reverse)
                                break;

                        default:
                            throw new Exception(strings[2]);
                        }
                        // The mode is read before install is called. Only a pool that was in mode
                        // 2 gets the in-memory update and the capture of the previous settings.
                        boolean wasStateTwo = FreedomServlet.clusterPool.getMode() == 2;
                        FreedomServlet.clusterPool.install(dbType, config);
                        if(wasStateTwo)
                        {
                            applyConfig(config);
                            saveConfig(config, false);
                        }
                        // This is reached only if install did not throw, so a failed install
                        // writes nothing to the file.
                        saveConfig(config, true);
                    }
                    catch(Throwable e)
                    {
                        // A failure while building or installing the connection returns the client
                        // to the setup page with the exception as a request attribute, so the page
                        // can show it.
                        LogFacade.logError(1, strings[18], e);
                        request.setAttribute(strings[17], e);
                        request.getRequestDispatcher(strings[30]).forward(request, response);
                        return;
                    }
                }
            }
            catch(Throwable e)
            {
                LogFacade.logError(1, strings[18], e);
                request.setAttribute(strings[17], e);
                // Other failures, such as a failed patch check, go to a separate page with the
                // same attribute.
                request.getRequestDispatcher(strings[16]).forward(request, response);
                return;
            }
        // Startup runs off the request thread, so the redirect below is sent without waiting for
        // it. Errors go to handleError, and errors raised there are logged.
        Thread thread = new Thread(new Runnable() {
            public void run()
            {
                try
                {
                    FreedomServlet.getInstance().startup();
                }
                catch(Throwable e)
                {
                    try
                    {
                        FreedomServlet.getInstance().handleError(e);
                    }
                    catch(Throwable error)
                    {
                        LogFacade.logError(1, 0, error);
                    }
                }
            }
        }, strings[8]);
        // As a daemon, this thread does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
        response.sendRedirect(strings[19]);
    }

    /**
     * Throws on the first element whose runtime class name is not in the set. A vector holding a
     * patch of class p.A, checked against a set of only p.B, fails.
     */
    private void checkClasses(Vector vector, Set set)
        throws Exception
    {
        boolean reverse = AbstractPublishServlet.reverseFlag;
        Iterator iterator = vector.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            Object obj = iterator.next();
            if(!set.contains(obj.getClass().getName()))
                throw new Exception(strings[42]);
        } while(!reverse);
    }

    /**
     * Connects with the stored driver, URL, user and password, using the class loader from
     * createClassLoader. It then collects the first column of each row the query returns and
     * checks all three patch lists against those names.
     */
    private void loadDatabaseSettings()
        throws Exception
    {
        boolean reverse = AbstractPublishServlet.reverseFlag;
        ConnectionConfig config = new ConnectionConfig();
        config.driverClass = FreedomServlet.settings.getString(strings[38]);
        config.url = FreedomServlet.settings.getString(strings[37]);
        config.user = FreedomServlet.settings.getString(strings[40]);
        config.password = FreedomServlet.settings.getString(strings[39]);
        Connection connection = config.connect(FreedomServlet.createClassLoader());
        HashSet classNames = new HashSet();
        ResultSet rows = connection.createStatement().executeQuery(strings[41]);
        do
        {
            if(!rows.next())
                break;
            String className = rows.getString(1);
            // The second column is read and its value discarded.
            rows.getString(2);
            classNames.add(className);
        } while(!reverse);
        // The connection is closed before the checks, so a failed check does not leave it open.
        connection.close();
        checkClasses(PatchRegistry.getPatches(), classNames);
        checkClasses(PatchRegistry.getEarlyPatches(), classNames);
        checkClasses(PatchRegistry.getLatePatches(), classNames);
    }

    /**
     * Reads the connection currently in the settings, not the argument. It publishes that
     * connection as licensedProduct and sets dbSchemaMode.
     */
    private void applyConfig(ConnectionConfig config)
        throws Exception
    {
        ConnectionConfig current = new ConnectionConfig();
        current.driverClass = FreedomServlet.settings.getString(strings[38]);
        current.url = FreedomServlet.settings.getString(strings[37]);
        current.user = FreedomServlet.settings.getString(strings[40]);
        current.password = FreedomServlet.settings.getString(strings[39]);
        FreedomServlet.dbSchemaMode = true;
        FreedomServlet.licensedProduct = current;
    }

    private void storeSetting(String key, String value, boolean persist)
        throws Exception
    {
        // Without persist, only the in-memory settings change.
        if(persist)
        {
            if(propertyStore == null)
                propertyStore = new ConfigFileEditor(new File(FreedomServlet.getHomeDir()));
            propertyStore.setEntry(key, value);
        }
        FreedomServlet.settings.setProperty(key, value);
    }

    private void saveConfig(ConnectionConfig config, boolean persist)
        throws Exception
    {
        // Driver, URL, user and password are all written through storeSetting. The in-memory
        // settings always receive them, and the file only when persist is true.
        storeSetting(strings[38], config.driverClass, persist);
        storeSetting(strings[37], config.url, persist);
        storeSetting(strings[40], config.user, persist);
        storeSetting(strings[39], config.password, persist);
        storeSetting(strings[38], config.driverClass, persist);
        storeSetting(strings[37], config.url, persist);
        storeSetting(strings[40], config.user, persist);
        storeSetting(strings[39], config.password, persist);
    }

    private static char[] decodeChars(String s)
    {
        char chars[] = s.toCharArray();
        // Only arrays shorter than two characters get this extra XOR with 0x62 on their first
        // character.
        if(chars.length < 2)
            chars[0] = (char) (chars[0] ^ 0x62);
        return chars;
    }

    // Reverses the XOR obfuscation of the string constants.
    private static String decode(char chars[])
    {
        int length = chars.length;
        char buffer[] = chars;
        // Character j is XORed with key j % 5. For example, characters 2 and 7 both use 'j'.
        for(int j = 0; length > j; j++)
        {
            char ch = buffer[j];
            char key;
            switch(j % 5)
            {
            case 0: // '\0'
                key = '-';
                break;

            case 1: // '\001'
                key = ':';
                break;

            case 2: // '\002'
                key = 'j';
                break;

            case 3: // '\003'
                key = '\016';
                break;

            default:
                key = 'b';
                break;
            }
            buffer[j] = (char) (ch ^ key);
        }

        return (new String(buffer)).intern();
    }

    /**
     * This table is filled in declaration order when the class loads, and service and the helpers
     * use entries 0 to 42 by index.
     */
    private static String strings[] = {
                decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
                decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
                decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
                decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
                decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
                decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
                decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
                decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
                decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars(""))
            };

}
