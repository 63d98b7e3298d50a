/*
 * Command-line tool that reads JDBC settings from a properties file under a base directory,
 * connects, and then processes duplicate rows. main loads the driver from jars in a library
 * directory and stores the connection in a static field, which purgeDuplicates then uses.
 * purgeDuplicates groups rows by key, keeps the lowest id in each group and passes every other id
 * to two update statements.
 */
package com.welrelor.freedom.patch;

import com.welrelor.util.FileProperties;
import com.welrelor.util.JarDirClassLoader;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class ContactsRestorePatch {

  static Connection connection;
  static boolean verbose;

  /**
   * Reads (key, id) pairs, then runs both updates for each duplicate id in the order found. For
   * rows (7,5), (7,3), (7,9) the map ends with 7→3 and the duplicates are [5,9]. In verbose mode
   * each id is printed with a second message and no update runs.
   */
  public static void purgeDuplicates() throws Exception {

    // The flag is read once. When it is set, the scan stops after its first row, which always goes
    // into the empty map, so no duplicate is collected.
    boolean stopRequested = PatchDbUtil.stopRequested;

    HashMap lowestIdByKey = new HashMap();

    ArrayList duplicates = new ArrayList();

    PreparedStatement selectStatement = connection.prepareStatement(strings[0]);

    ResultSet resultSet = selectStatement.executeQuery();

    while(resultSet.next()) {

      long key = resultSet.getLong(1);

      long id = resultSet.getLong(2);

      Long keyObject = new Long(key);

      Long idObject = new Long(id);

      Long previous = (Long)lowestIdByKey.get(keyObject);

      // Keep the lowest id per key; every other id is collected as a duplicate
      check: {

        if (previous != null) {

          if (previous.longValue() > id) {

            duplicates.add(previous);

            lowestIdByKey.put(keyObject, idObject);

            if (!stopRequested) {

              // Skips adding the new id, which has just replaced previous as the kept id; previous
              // was listed instead.
              break check;
            }
          }

          duplicates.add(idObject);

          if (stopRequested) {

            lowestIdByKey.put(keyObject, idObject);
          }

        } else {

          lowestIdByKey.put(keyObject, idObject);
        }
      }

      if (stopRequested) {

        break;

      }
    }

    // Both statements take the duplicate id as their only parameter, and the first runs before the
    // second for each id.
    PreparedStatement firstUpdate = connection.prepareStatement(strings[1]);

    PreparedStatement secondUpdate = connection.prepareStatement(strings[4]);

    Iterator iterator = duplicates.iterator();

    while(iterator.hasNext()) {

      long duplicateId = ((Long)iterator.next()).longValue();

      System.out.println(strings[2] + duplicateId);

      if (verbose) {

        System.out.println(strings[3]);

        if (!stopRequested) {

          continue;

        }
      }

      firstUpdate.clearParameters();

      secondUpdate.clearParameters();

      firstUpdate.setLong(1, duplicateId);

      firstUpdate.executeUpdate();

      secondUpdate.setLong(1, duplicateId);

      secondUpdate.executeUpdate();

      if (stopRequested) {

        break;

      }
    }
  }

  /**
   * Accepts the base directory plus an optional second argument that turns on verbose mode. Any
   * other count prints usage and exits with status 1. Later failures are printed as stack traces
   * and main returns normally.
   */
  public static void main(String[] args) {

    try {

      if (args.length != 1 && args.length != 2) {

        System.out.println(strings[8]);

        System.exit(1);
      }

      verbose = args.length == 2;

      String baseDirName = args[0];

      File baseDir = new File(baseDirName);

      File configDir = new File(baseDir, strings[10]);

      File configFile = new File(configDir, strings[17]);

      if (!configFile.exists()) {

        System.out.println(strings[15] + configFile.getAbsolutePath());

        System.exit(1);
      }

      TypedProperties properties = new FileProperties(configFile.getAbsolutePath());

      File libDir = new File(baseDir, strings[14]);

      // The parent is the loader of the properties class, so the driver class can come from the
      // library jars.
      ClassLoader loader = new JarDirClassLoader(libDir, properties.getClass().getClassLoader());

      String driverClassName = properties.getString(strings[7]);

      String url = properties.getString(strings[12]);

      String user = properties.getString(strings[9]);

      String password = properties.getString(strings[6]);

      Class driverClass = loader.loadClass(driverClassName);

      Driver driver = (Driver)driverClass.newInstance();

      Connection newConnection;

      connect: {

        // Driver names containing the marker connect through DriverManager. All others pass the
        // user under two keys, plus the password, straight to the loaded driver.
        if (driverClassName.indexOf(strings[5]) != -1) {

          newConnection = DriverManager.getConnection(url, user, password);

          if (!PatchDbUtil.stopRequested) {

            break connect;
          }
        }

        Properties connectionProperties = new Properties();

        connectionProperties.setProperty(strings[11], user);

        connectionProperties.setProperty(strings[16], user);

        connectionProperties.setProperty(strings[13], password);

        newConnection = driver.connect(url, connectionProperties);
      }

      // purgeDuplicates reads this field, so it must be set first.
      connection = newConnection;

      purgeDuplicates();

    } catch (Throwable e) {

      e.printStackTrace();
    }
  }

  private static char[] decodeChars(String param) {

    char[] cArray = param.toCharArray();

    if (cArray.length < 2) {

      cArray[0] = (char)(cArray[0] ^ 41);
    }

    return cArray;
  }

  /**
   * XORs each char in place with a key picked by index modulo 5, so index 7 uses the third key,
   * and returns the interned string.
   */
  private static String decode(char[] cArray) {

    for (int i = 0, len = cArray.length; i < len; i++) {

      switch(i % 5) {

        case  0: cArray[i] = (char)(cArray[i] ^ '#');  break;
        case  1: cArray[i] = (char)(cArray[i] ^ ':');  break;
        case  2: cArray[i] = (char)(cArray[i] ^ 'n');  break;
        case  3: cArray[i] = (char)(cArray[i] ^ '#');  break;
        default: cArray[i] = (char)(cArray[i] ^ ')');  break;
      }
    }

    return new String(cArray).intern();
  }

  /**
   * Built at class initialization; entries 0–4 serve purgeDuplicates and 5–17 serve main.
   */
  private static String[] strings = { decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars(""))
                                                };
}
