/*
 * Moves stored preference rows into a new form. apply logs and keeps the context, adds an int
 * column to one table if it is missing, starts the context and sets schemaReady. It then runs
 * loadPreferences on two tables. For each row, loadPreferences turns the resolution code and data
 * into a list of values, encodes the list through PreferenceService and writes it for each scope
 * via savePreference. lookupId and lookupIdByName resolve keys with prepared queries and return -1
 * when nothing matches.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.mail2.PreferenceService;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.util.TextUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class Patch20040614a implements ContextPatch {

  // Encoded string constants, decoded when the class is loaded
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
          decode(toChars("")), };

  /**
   * apply sets this before calling loadPreferences, which uses it for encrypt and for logging.
   */
  private ServerContext context;
  /**
   * Set to true after the column check and context startup. It is package visible, and nothing in
   * this class reads it.
   */
  static boolean schemaReady = false;

  /**
   * These are the resolution codes compared against column 7 of each row.
   */
  public static final int TYPE_ONE = 1;
  public static final int TYPE_TWO = 2;
  public static final int TYPE_THREE = 3;
  public static final int TYPE_FOUR = 4;

  private void loadPreferences(String tableName)
      throws Exception {
    boolean stopEarly = PatchDbUtil.stopEarly;
    // The SQL is a fixed prefix followed by tableName. Result columns are read by position: 1, 3,
    // 5, 7, 8, 9 and 10.
    ResultSet rs = new SimpleQuery(
        strings[14] + tableName).prepare()
        .queryResults();

    ArrayList prefList = new ArrayList();
    // Encoding an empty list gives the default value. It is written to scopes that are unset but
    // listed in hasSet.
    String defaultPref = PreferenceService.addUserPreferenceValues(
        "", prefList, true);

    while (rs.next()) {
      // The list is reused for every row, so it is cleared first.
      prefList.clear();
      long dataKey = rs.getLong(1);
      long ownerKey = rs.getLong(3);
      String type = rs.getString(5);
      int resolution = rs.getInt(7);
      String data = rs.getString(8);
      int scope = rs.getInt(9);
      String ids = rs.getString(10);

      boolean failed = false;

      // When the owner is not found, domainKey is -1. That -1 then becomes the scope for
      // unqualified name lookups.
      long domainKey = lookupId(strings[0],
          ownerKey);

      // each case ends at its break unless stopEarly is set
      switch (resolution) {
      // With stopEarly clear, each case adds its own entries. TYPE_FOUR adds one fixed value,
      // TYPE_ONE adds a value carrying the domain key, TYPE_THREE adds the encrypted data, and
      // TYPE_TWO adds one entry per resolved token. With stopEarly set, every case falls down into
      // default, which marks the row failed.
      case TYPE_FOUR:
        prefList.add(strings[11]);
        if (!stopEarly)
          break;
      case TYPE_ONE:
        prefList.add(strings[6]
            + domainKey);
        if (!stopEarly)
          break;
      case TYPE_THREE:
        prefList.add(strings[12]
            + context.encrypt(data));
        if (!stopEarly)
          break;
      case TYPE_TWO:
        // With an empty delimiter set, a non-empty ids string comes back as a single token.
        StringTokenizer st = new StringTokenizer(ids,
            "");
        while (st.hasMoreTokens()) {
          try {
            String token = st.nextToken();
            int tlen = token.length();
            // A token wrapped in square brackets is stored with its prefix and is not looked up.
            if (token.charAt(0) == '['
                && token.charAt(tlen - 1) == ']') {
              prefList.add(strings[13] + token);
              if (!stopEarly)
                continue;
            }
            // a token of the form name@domain is looked up in that domain
            long scopeKey;
            if (token.indexOf('@') != -1) {
              String[] parts = TextUtils.splitAtFirst(token, '@');
              token = parts[0];
              // The domain part is looked up by name alone, because -1 binds no second parameter.
              // For example, "ann@east" searches for "ann" in the domain named "east". An unknown
              // domain yields -1.
              scopeKey = lookupIdByName(
                  strings[8], parts[1],
                  -1);
              if (stopEarly)
                scopeKey = domainKey;
            } else {
              scopeKey = domainKey;
            }
            // Two lookups run in order. A hit on the first adds strings[10] plus the key and skips
            // the second. Otherwise a hit on the second adds strings[15] plus the key. A token
            // matching neither adds nothing.
            long testKey = lookupIdByName(strings[7],
                token, scopeKey);
            if (testKey != -1) {
              prefList.add(strings[10]
                  + testKey);
              if (!stopEarly)
                continue;
            }
            testKey = lookupIdByName(
                strings[5], token, scopeKey);
            if (testKey != -1) {
              prefList.add(strings[15]
                  + testKey);
            }
          } catch (Exception e) {
            // A failing token is logged at level 2, and the loop moves on to the next token.
            context.getRegistry().logException(
                2, e);
            if (stopEarly)
              break;
          }

        }

        if (!stopEarly)
          break;
      default:
        failed = true;
      }

      // Returning here leaves earlier rows already written and later rows of this table unread.
      // apply still goes on to its next table.
      if (failed) {
        context.getRegistry().logMessage(
            0,
            strings[4] + resolution);
        // don't even try the rest.
        return;
      }

      String preference = PreferenceService.addUserPreferenceValues(
          "", prefList, true);

      // scope bits that receive the default preference when not set
      int[] hasSet;
      // hasSet lists the scope bits that get the default value when the row's own scope lacks
      // them. A type matching none of the four strings gets no defaults.
      if (type.equals(strings[3])) {
        hasSet = new int[] { 1, 2, 4 };
      } else if (type.equals(strings[2])) {
        hasSet = new int[] { 1, 2, 4, 8 };
      } else if (type.equals(strings[1])) {
        hasSet = new int[] { 1, 2, 4 };
      } else if (type.equals(strings[9])) {
        hasSet = new int[] { 1, 2 };
      } else {
        hasSet = new int[0];
      }
      if (stopEarly)
        hasSet = new int[0];

      // For example, scope 5 (bits 1 and 4) with hasSet {1, 2, 4} writes the preference to 1 and 4
      // and the default to 2. Bit 8 is left untouched.
      if ((scope & 1) != 0) {
        savePreference(tableName, dataKey, 1, preference);
      } else if (containsValue(1, hasSet)) {
        savePreference(tableName, dataKey, 1, defaultPref);
      }

      if ((scope & 2) != 0) {
        savePreference(tableName, dataKey, 2, preference);
      } else if (containsValue(2, hasSet)) {
        savePreference(tableName, dataKey, 2, defaultPref);
      }

      if ((scope & 4) != 0) {
        savePreference(tableName, dataKey, 4, preference);
      } else if (containsValue(4, hasSet)) {
        savePreference(tableName, dataKey, 4, defaultPref);
      }

      // Bit 8 maps to scope number 3 in savePreference. For bits 1, 2 and 4, the scope number
      // equals the bit.
      if ((scope & 8) != 0) {
        savePreference(tableName, dataKey, 3, preference);
      } else if (containsValue(8, hasSet)) {
        savePreference(tableName, dataKey, 3, defaultPref);
      }

      if (stopEarly)
        break;
    }

  }

  /**
   * This is a linear search, and an empty array gives false.
   */
  public boolean containsValue(int val, int[] vals) {
    boolean stopEarly = PatchDbUtil.stopEarly;
    int i = 0;
    while (i < vals.length) {
      if (vals[i] == val) {
        return true;
      }
      i++;
      if (stopEarly)
        break;
    }
    return false;
  }

  private void savePreference(String table,
      long datumKey, int scope, String preference)
      throws Exception {
    // The SQL text embeds the table name and scope number. The preference is bound as parameter 1
    // and the key as parameter 2. rowCount runs the update, and its count is discarded.
    RowCounter rc = new SimpleUpdate(strings[16]
        + table + strings[18] + scope
        + strings[17]).prepare();
    rc.setString(1, preference);
    rc.setLong(2, datumKey);
    rc.rowCount();
  }

  public void apply(ServerContext context)
      throws Exception {
    context.getRegistry().logMessage(1, strings[23]);
    this.context = context;

    // add the column if it is missing
    if (!PatchDbUtil.columnExists(strings[19],
        strings[22])) {
      PatchDbUtil.modifyColumns(strings[19],
          new TableColumnDefinition[] { new TableColumnDefinition(
              strings[22],
              TableColumnDefinition.typeInt), });
    }

    // startup runs after the schema change and before any rows are read.
    this.context.startup();

    schemaReady = true;

    loadPreferences(strings[21]);
    loadPreferences(strings[20]);

  }

  /**
   * Returns the first column of the first row, or -1 when the query yields no rows.
   */
  private long lookupId(String sql, long id)
      throws Exception {
    final ResultSetSource query = new SimpleQuery(
        sql).prepare();
    query.setLong(1, id);
    ResultSet rs = query.queryResults();
    if (!rs.next())
      return -1;
    return rs.getLong(1);
  }

  private long lookupIdByName(String sql, String name,
      long itin) throws Exception {
    final ResultSetSource query = new SimpleQuery(
        sql).prepare();
    query.setString(1, name);
    // An itin of -1 binds only the name, so the SQL must take one parameter in that case and two
    // otherwise.
    if (itin != -1)
      query.setLong(2, itin);
    ResultSet rs = query.queryResults();
    if (!rs.next())
      return -1;
    return rs.getLong(1);
  }

  private static char[] toChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length < 2) {
      cs[0] ^= 0x19;
    }
    return cs;
  }

  private static String decode(char[] cs) {
    // Keys cycle 73, 85, 36, 119, 25 by position modulo 5, and single-char input is first XORed
    // with 0x19 in toChars.
    for (int i = 0; i < cs.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 73;
        break;
      case 1:
        key = 85;
        break;
      case 2:
        key = 36;
        break;
      case 3:
        key = 119;
        break;
      default:
        key = 25;
        break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs).intern();
  }

}
