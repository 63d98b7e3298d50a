package com.welrelor.util.db;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Executes an SQL script against a database.
 */
class SqlScriptRunner {

  private static String strings[];

  /**
   * Runs an SQL script against a database, executing each line of the
   * script as a separate statement.
   *
   * @param args the first element is the script file name
   */
  public static void runScript(String args[]) {
    int i=PreparedStatementWrapper.instances;
    try {
      Driver d;
      Connection conn;
      BufferedReader reader;
      String line;

      d = (Driver)Class.forName(strings[3]).newInstance();
      conn = DriverManager.getConnection(strings[0],strings[2],strings[1]);
      reader = new BufferedReader(new FileReader(args[0]));
      line = reader.readLine();
      while (line != null) {
        System.out.println(line);
        Statement stmt = conn.createStatement();
        stmt.execute(line);
        line = reader.readLine();
        if (i!=0) {
          break;
        }
      }
      conn.commit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  static {
    strings = new String[] {
      decode(toCharBuffer("")),
      decode(toCharBuffer("")),
      decode(toCharBuffer("")),
      decode(toCharBuffer("")),
    };
  }

  // XOR string decoding
  private static char[] toCharBuffer(String s) {
    char[] buffy = s.toCharArray();
    if (buffy.length < 2) {
      buffy[0] ^= 0xA;
    }
    return buffy;
  }

  private static String decode(char[] buffy) {
    char key;
    for (int i = 0, n = buffy.length; i < n; i++) {
      switch (i%5) {
      case 0: key = 41; break;
      case 1: key = 94; break;
      case 2: key = 83; break;
      case 3: key = 84; break;
      default: key = 10;
      }
      buffy[i] ^= key;
    }
    return new String(buffy).intern();
  }
}
