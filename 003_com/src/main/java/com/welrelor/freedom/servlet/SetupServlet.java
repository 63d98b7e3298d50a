package com.welrelor.freedom.servlet;

import com.welrelor.freedom.cache.PatchRegistry;
import com.welrelor.freedom.context2.FreedomServlet;
import com.welrelor.freedom.web.RequestParams;
import com.welrelor.util.Log;
import com.welrelor.util.PropertyFileEditor;
import com.welrelor.util.jdbc.ConnectionSettings;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SetupServlet extends HttpServlet
{
  /**
   * Created on the first persisted write and reused for every later one, so all file writes go
   * through one editor.
   */
  private PropertyFileEditor settingsStore;
  private static String[] strings = { xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), 
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),
    xorDecode(toXorChars("")) };

  @Override
  public void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // While this counter is zero, each switch case breaks and each loop runs over all its items. A
    // nonzero value makes cases fall through and makes loops stop after one item.
    int n = ResourceServlet.opaqueCounter;
    try
    {
      if (FreedomServlet.schemaStatus != null) {
        int i = FreedomServlet.schemaStatus.getMode();

        // A failure here reaches the outer handler, which forwards to strings[30] rather than the
        // strings[20] page used by the other paths.
        if ((i == 3) || (i == 2)) {
          verifyModules();
        }

      }

      RequestParams params = new RequestParams();
      params.setRequest(request);
      // -1 is the fallback given to getIntOr, and it selects the defaults branch below.
      int k = params.getIntOr(strings[9], -1);

      if (k == -1)
      {
        // Outside mode 3, or while schemaStatus is null, the request only forwards to strings[20]
        // and changes no settings.
        if ((FreedomServlet.schemaStatus == null) || (FreedomServlet.schemaStatus.getMode() != 3)) {
          RequestDispatcher dispatcher = request.getRequestDispatcher(strings[20]);
          dispatcher.forward(request, response);
          return;
        }

        ConnectionSettings defaults = new ConnectionSettings(strings[33], strings[8], strings[31], strings[32]);
        // storeConfig must run before persistConfig. It snapshots the values still in config as
        // the tenant, and persistConfig (false) then overwrites config in memory only.
        storeConfig(defaults);
        persistConfig(defaults, false);
        // Each of these writes goes both to the settings file and to the in-memory config.
        saveProperty(strings[35], strings[5], true);
        saveProperty(strings[25], strings[7], true);
        saveProperty(strings[26], "", true);
        saveProperty(strings[13], "", true);
        saveProperty(strings[27], strings[18], true);
        saveProperty(strings[22], strings[5], true);
        saveProperty(strings[4], strings[21], true);
        saveProperty(strings[36], "", true);
        saveProperty(strings[10], "", true);
        saveProperty(strings[6], strings[18], true);
        // With mode 0, any later request that carries a type parameter gets 403 at the check
        // below. With the counter at zero, control leaves this branch and reaches the thread start
        // and the redirect.
        FreedomServlet.schemaStatus.setMode(0);
        if (n != 0) {
          RequestDispatcher dispatcher = request.getRequestDispatcher(strings[20]);
          dispatcher.forward(request, response);
          return;
        }
      }
      else
      {
        try
        {
          ConnectionSettings settings = new ConnectionSettings();
          settings.user = params.getString(strings[2]);
          settings.password = params.getString(strings[32]);
          String host = params.getString(strings[23]);
          String port = params.getString(strings[19]);
          String database = params.getString(strings[29]);
          // Example: k = 1 with host h, port 1234 and database d gives strings[28] + "h:1234/d".
          // For k = 0, strings[16] replaces the '/' before the database, and k = 4 also appends
          // strings[0]. Any other k throws, and the inner handler reports it.
          switch (k) {
          case 4:
            settings.driverName = strings[15];
            settings.url = (strings[34] + host + ':' + port + '/' + database + strings[0]);
            if (n == 0) break;
          case 1:
            settings.driverName = strings[33];
            settings.url = (strings[28] + host + ':' + port + '/' + database);
            if (n == 0) break;
          case 0:
            settings.driverName = strings[12];
            settings.url = (strings[11] + host + ':' + port + strings[16] + database);
            if (n == 0) break;
          default:
            throw new Exception(strings[3]);
          }

          // This check follows the type switch, so an unknown type is reported before a mode 0
          // refusal. A null schemaStatus throws here and is caught below.
          if (FreedomServlet.schemaStatus.getMode() == 0) {
            response.sendError(403);
            return;
          }

          // Read before installSchema runs, so the branch follows the mode the request started
          // with.
          boolean patchSchema = FreedomServlet.schemaStatus.getMode() == 2;
          FreedomServlet.schemaStatus.installSchema(k, settings);
          // In mode 2, the old connection is kept as the tenant, and then config is switched to
          // the new settings in memory.
          if (patchSchema) {
            storeConfig(settings);
            persistConfig(settings, false);
          }

          // Writes the new settings to the settings file and to the in-memory config, whatever the
          // mode.
          persistConfig(settings, true);
        } catch (Throwable error) {
          // Failures in this branch forward to strings[20], with the Throwable stored under
          // strings[14] for that page to read.
          Log.logMessageAndError(1, strings[17], error);

          request.setAttribute(strings[14], error);
          RequestDispatcher dispatcher = request.getRequestDispatcher(strings[20]);
          dispatcher.forward(request, response);
          return;
        }
      }
    }
    catch (Throwable error)
    {
      Log.logMessageAndError(1, strings[17], error);
      request.setAttribute(strings[14], error);
      RequestDispatcher dispatcher = request.getRequestDispatcher(strings[30]);
      dispatcher.forward(request, response);
      return;
    }

    // Initialization runs concurrently with the redirect, which does not wait for it. A failure
    // goes to handleError, and a failure inside handleError is only logged. Daemon status keeps
    // this thread from holding the JVM open.
    Thread thread = new Thread(new Runnable() {
      public void run() {
        try {
          FreedomServlet freedomServlet = FreedomServlet.getInstance();
          freedomServlet.initialize();
        } catch (Throwable error) {
          try {
            FreedomServlet.getInstance().handleError(error);
          } catch (Throwable nested) {
            Log.logErrorWithCode(1, 0, nested);
          }
        }
      }
    }
    , strings[24]);
    thread.setDaemon(true);
    thread.start();
    response.sendRedirect(strings[1]);
  }

  private void checkClasses(Vector modules, Set installed)
    throws Exception
  {
    int n = ResourceServlet.opaqueCounter;
    Iterator iterator = modules.iterator();

    while (iterator.hasNext())
    {
      Object module = iterator.next();

      // Throws on the first element whose runtime class name is missing from installed, and an
      // empty vector passes. Matching is by getClass().getName(), so instances of one class share
      // one entry.
      if (!installed.contains(module.getClass().getName()))
        throw new Exception(strings[41]);
      if (n != 0)
        break;
    }
  }

  private void verifyModules()
    throws Exception
  {
    int n = ResourceServlet.opaqueCounter;
    // Reads the same four config keys that persistConfig writes.
    ConnectionSettings settings = new ConnectionSettings();
    settings.driverName = FreedomServlet.config.getProperty(strings[38]);
    settings.url = FreedomServlet.config.getProperty(strings[40]);
    settings.user = FreedomServlet.config.getProperty(strings[39]);
    settings.password = FreedomServlet.config.getProperty(strings[37]);
    // Connects through a class loader from FreedomServlet.createPatchClassLoader().
    Connection connection = settings.connectWithLoader(FreedomServlet.createPatchClassLoader());
    HashSet installed = new HashSet();
    Statement statement = connection.createStatement();
    ResultSet rows = statement.executeQuery(strings[42]);
    while (rows.next()) {
      // Column 1 supplies the class names, and column 2 is read but not used. Duplicate names
      // collapse into one HashSet entry.
      String className = rows.getString(1);
      rows.getString(2);
      installed.add(className);

      if (n != 0) {
        break;
      }
    }
    // The connection is closed before any check, so a missing class throws after it is already
    // released.
    connection.close();
    // The three registries are checked in this order, and the first missing class stops the rest.
    checkClasses(PatchRegistry.getPatches(), installed);
    checkClasses(PatchRegistry.getEarlyPatches(), installed);
    checkClasses(PatchRegistry.getLatePatches(), installed);
  }

  // the given settings are ignored; the currently configured connection becomes the tenant
  private void storeConfig(ConnectionSettings settings) throws Exception
  {
    ConnectionSettings current = new ConnectionSettings();
    current.driverName = FreedomServlet.config.getProperty(strings[38]);
    current.url = FreedomServlet.config.getProperty(strings[40]);
    current.user = FreedomServlet.config.getProperty(strings[39]);
    current.password = FreedomServlet.config.getProperty(strings[37]);
    // patchSchemaMode is set to true on every call, and nothing in this class sets it back.
    FreedomServlet.patchSchemaMode = true;
    FreedomServlet.tenant = current;
  }

  private void saveProperty(String key, String value, boolean persist)
    throws Exception
  {
    // With persist false, only the in-memory config changes and no file editor is created.
    if (persist) {
      if (this.settingsStore == null) {
        this.settingsStore = new PropertyFileEditor(new File(FreedomServlet.getConfigPath()));
      }

      this.settingsStore.setEntry(key, value);
    }

    FreedomServlet.config.setProperty(key, value);
  }

  private void persistConfig(ConnectionSettings settings, boolean persist)
    throws Exception
  {
    // Writes the driver, URL, user and password under the keys that verifyModules and storeConfig
    // read back.
    saveProperty(strings[38], settings.driverName, persist);
    saveProperty(strings[40], settings.url, persist);
    saveProperty(strings[39], settings.user, persist);
    saveProperty(strings[37], settings.password, persist);
    saveProperty(strings[38], settings.driverName, persist);
    saveProperty(strings[40], settings.url, persist);
    saveProperty(strings[39], settings.user, persist);
    saveProperty(strings[37], settings.password, persist);
  }

  // first step of decoding an embedded string
  private static char[] toXorChars(String value) {
    char[] chars = value.toCharArray();

    // Only input shorter than two characters has its first character XORed with ';'; longer input
    // goes to xorDecode unchanged.
    if (chars.length < 2) {
      char p = (char)(chars[0] ^ ';');
      chars[0] = p;
    }
    return chars;
  }

  // XORs each character with a repeating five-character key
  private static String xorDecode(char[] encoded) {
    char[] chars = encoded;
    int length = chars.length;
    for (int n = 0; length > n; n++) {
      char[] array = chars;
      int index = n;
      // Index 7 gives 7 % 5 = 2, so that character is XORed with '\006'. The array is changed in
      // place, and the result is interned.
      array[index] = (char)(array[index] ^ (
        n % 5 == 0 ? 'L' : 
        n % 5 == 1 ? 'i' : 
        n % 5 == 2 ? '\006' : 
        n % 5 == 3 ? '[' : ';'));
    }

    return new String(chars).intern();
  }
}
