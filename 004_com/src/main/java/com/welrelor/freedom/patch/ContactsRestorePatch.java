/*
 * Connects to a server's database with settings read from a config file under the given server
 * directory, then finds rows that share an item id and runs two updates on each extra one. main
 * loads the JDBC driver from the server's library directory, stores the connection in the static
 * field, and only then calls deleteDuplicates, which reads it. For each item id the row with the
 * smallest second column is kept.
 */
package com.welrelor.freedom.patch;

import com.welrelor.util.DirectoryClassLoader;
import com.welrelor.util.FileProperties;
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
  /**
   * Set by main when a second argument is given; deleteDuplicates then prints ids and skips the
   * updates unless stopEarly is on.
   */
  static boolean verbose;
  private static String[] strings = new String[] {
      /*0*/xorDecode(toXorChars("")),
      /*1*/xorDecode(toXorChars("")),
      /*2*/xorDecode(toXorChars("")),
      /*3*/xorDecode(toXorChars("")),
      /*4*/xorDecode(toXorChars("")),
      /*5*/xorDecode(toXorChars("")),
      /*6*/xorDecode(toXorChars("")),
      /*7*/xorDecode(toXorChars("")),
      /*8*/xorDecode(toXorChars("")),
      /*9*/xorDecode(toXorChars("")),
      /*10*/xorDecode(toXorChars("")),
      /*11*/xorDecode(toXorChars("")),
      /*12*/xorDecode(toXorChars("")),
      /*13*/xorDecode(toXorChars("")),
      /*14*/xorDecode(toXorChars("")),
      /*15*/xorDecode(toXorChars("")),
      /*16*/xorDecode(toXorChars("")),
      /*17*/xorDecode(toXorChars("")),
  };

  /**
   * Shared with deleteDuplicates; must be set before it is called.
   */
  static Connection connection;

  public static void deleteDuplicates() throws Exception {
    boolean debug = PatchDbUtil.stopEarly;
    // Maps each item id to the smallest second-column value seen for it so far.
    HashMap seen = new HashMap();
    ResultSet btr = connection.prepareStatement(strings[3]).executeQuery();
    ArrayList dups = new ArrayList();
    while (btr.next()) {
      long item = btr.getLong(1);
      long obj = btr.getLong(2);
      Long it = new Long(item), ob = new Long(obj);
      Long b = (Long)seen.get(it);
      // Trace for rows (7,30), (7,12), (7,20): 30 is stored first; 12 is smaller, so 30 goes to
      // dups and 12 is kept; 20 is larger, so it goes to dups.
      if (b == null)
        seen.put(it, ob);
      else if (b > obj) {
        dups.add(b);
        seen.put(it, ob);
        if (debug) {
          dups.add(ob);
          seen.put(it, ob);
        }
      }
      else {
        dups.add(ob);
        if (debug)
          seen.put(it, ob);
      }
      // With stopEarly set only the first row is examined.
      if (debug)
        break;
    }
    // For each collected value the psb update runs before the psa update, both bound to that
    // value.
    PreparedStatement psb = connection.prepareStatement(strings[4]), psa = connection.prepareStatement(strings[2]);
    for (Iterator i = dups.iterator(); i.hasNext(); ) {
      long item = ((Long)i.next()).longValue();
      System.out.println(strings[1] + item);
      if (verbose) {
        System.out.println(strings[0]);
        // verbose mode only reports the ids, without running the updates
        if (!debug)
          continue;
      }
      psb.clearParameters();
      psa.clearParameters();
      psb.setLong(1, item);
      psb.executeUpdate();
      psa.setLong(1, item);
      psa.executeUpdate();
      if (debug)
        break;
    }
  }

  public static void main(String[] args) {
    try {
      // Accepts the server directory plus any optional second value that turns on verbose.
      if ((args.length != 1) && (args.length != 2)) {
        System.out.println(strings[6]);
        System.exit(1);
      }
      verbose = (2 == args.length);
      String server = args[0];
      File serverDir = new File(server);
      File config = new File(new File(server, strings[8]), strings[16]);
      if (!config.exists()) {
        System.out.println(strings[9] + config.getAbsolutePath());
        System.exit(1);
      }
      TypedProperties props = new FileProperties(config.getAbsolutePath());
      File patchLibDir = new File(serverDir, strings[11]);
      // Driver classes come from the server's library directory, with the properties class's
      // loader as parent.
      ClassLoader cl = new DirectoryClassLoader(patchLibDir, props.getClass().getClassLoader());
      String driver = props.getString(strings[14]),
          url = props.getString(strings[5]),
          user = props.getString(strings[15]),
          pw = props.getString(strings[10]);
      Driver instance = (Driver)cl.loadClass(driver).newInstance();
      Connection c;
      // Drivers whose class name contains the marker string go through DriverManager; others, and
      // every driver when stopEarly is set, connect through the loaded instance with the user
      // under two property keys.
      if ((-1 != driver.indexOf(strings[12])) && !PatchDbUtil.stopEarly)
        c = DriverManager.getConnection(url, user, pw);
      else {
        if (-1 != driver.indexOf(strings[12]))
          DriverManager.getConnection(url, user, pw);
        Properties dbProps = new Properties();
        dbProps.setProperty(strings[7], user);
        dbProps.setProperty(strings[17], user);
        dbProps.setProperty(strings[13], pw);
        c = instance.connect(url, dbProps);
      }
      connection = c;
      deleteDuplicates();
    }
    catch (Throwable t) {
      // Any failure is only printed, and main then returns normally.
      t.printStackTrace();
    }
  }

  /**
   * Flips the first char of inputs shorter than two chars with a fixed mask; longer inputs pass
   * through unchanged.
   */
  private static char[] toXorChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 0x6a;
    return chars;
  }

  /**
   * XORs each char with one of five keys chosen by position mod 5 (index 7 uses 77), then interns
   * the result.
   */
  private static String xorDecode(char[] chars) {
    for (int i = 0, n = chars.length; i < n; ++i) {
      int key;
      switch (i % 5) {
        case 0:
          key = 4;
          break;
        case 1:
          key = 59;
          break;
        case 2:
          key = 77;
          break;
        case 3:
          key = 2;
          break;
        default:
          key = 106;
          break;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }
}
