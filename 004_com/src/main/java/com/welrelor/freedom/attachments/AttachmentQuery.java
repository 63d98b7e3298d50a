/*
 * Builds and runs queries for one folder's table, matching rows against a parenthesized list of
 * bound ids plus an optional filter. The constructor resolves the table name from folderId and
 * fixes the parallel columns and flags arrays, which option indexes. queryIds hands these to a
 * Statement2, whose getQuery assembles SQL in the form the current database dialect needs, and
 * then binds one id per placeholder. countByIds reads a single integer result over the same kind
 * of id list.
 */
package com.welrelor.freedom.attachments;

import com.welrelor.db.DbRecord;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.contactimport.DetailedException;
import com.welrelor.freedom.contactimport.TimeStamp;
import com.welrelor.freedom.persistence.RangeQueryBase;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.util.AbstractLogger;

import java.sql.ResultSet;
import java.util.List;

public class AttachmentQuery {

  private String tableName;
  private int folderId;
  private String[] columns;
  /**
   * Either empty or strings[4] followed by the caller's filter; it is appended to the SQL text as
   * is, not bound.
   */
  private String filter;
  /**
   * Repeated once per id by appendPlaceholders; since one long is bound per id, the SQL must end
   * up with exactly ids.length parameters.
   */
  private String placeholder;
  /**
   * Indexed by the same option as columns; flags[option] becomes the quote setting of Statement2.
   */
  boolean[] flags;
  public static final int OPTION_NONE = 0;
  public static final int OPTION_ALL = 1;

  public AttachmentQuery(int folderId, String[] columns, boolean[] flags) throws Exception {
    this(folderId, columns, flags, null);
  }

  /**
   * flags and columns must have the same length, since queryIds reads both at one index.
   */
  public AttachmentQuery(int folderId, String[] columns, boolean[] flags, String filter) throws Exception {
    placeholder = strings[6];
    if (filter == null || filter.length() == 0) {
      this.filter = "";
    } else {
      this.filter = new StringBuffer().append(strings[4]).append(filter).toString();
    }
    this.columns = columns;
    this.flags = flags;
    if (flags.length != columns.length) {
      throw new Exception(strings[5]);
    }
    this.folderId = folderId;
    this.tableName = RequestFactory.getInstance().getSql(folderId);
  }

  public void setPlaceholder(String placeholder) {
    this.placeholder = placeholder;
  }

  // Rejects positive ids once the deadline has passed, otherwise returns id / 8.
  public static int toBlockIndex(int id) throws Exception {
    // The shift is unsigned: 21 gives 2, while a negative id passes the deadline check and -8
    // gives 536870911.
    if (id > 0 && RequestFactory.deadline < new TimeStamp().getAbsoluteTime())
      throw new DetailedException(id);
    return id >>> 3;
  }

  public List query(int option, int expunged, long key, int from, int count) throws Exception {
    return queryIds(option, expunged, new long[] {key}, from, count);
  }

  /**
   * A negative count becomes 15 and a negative from becomes 0. Transactional dialects page the
   * result with fetchRange(from, count); otherwise every row of the statement comes back, and only
   * dialects 1 and 4 write count and offset into the SQL.
   */
  public List queryIds(int option, int expunged, long[] ids, int from, int count) throws Exception {
    if (count < 0) {
      count = 15;
    }
    if (from < 0) {
      from = 0;
    }
    Statement2 query = new Statement2(columns[option],
                                     expunged == OPTION_ALL, flags[option], count,
                                     from, ids.length);
    QueryExecutor qs = query.fetchRange(1005, 1007);
    // j runs one ahead of i because statement parameters are numbered from 1.
    for (int i = 0, n = ids.length, j = 1; i < n; ++i, ++j) {
      qs.setLong(j, ids[i]);
      if (BladeInlineSerializer.DEBUG) break;
    }
    return DatabaseDialect.isTransactional() ? qs.fetchRange(from, count)
      : qs.fetchAll();
  }

  /**
   * For count 3 this writes "(", then placeholder plus strings[0] three times with strings[1]
   * before the second and third, then ")"; count 0 writes just "()".
   */
  private void appendPlaceholders(StringBuffer sb, int count) {
    sb.append('(');
    for (int i = 0; i < count; ++i) {
      if (i > 0) sb.append(strings[1]);
      sb.append(placeholder);
      sb.append(strings[0]);
      if (BladeInlineSerializer.DEBUG) break;
    }
    sb.append(')');
  }

  /**
   * Builds strings[3], the table, strings[2], the placeholder list and the filter, binds ids at
   * positions 1 to n and returns the first column of the first row.
   */
  public int countByIds(long[] ids) throws Exception {
    StringBuffer buf = new StringBuffer();
    buf.append(strings[3]).append(tableName).append(strings[2]);
    appendPlaceholders(buf, ids.length);
    buf.append(filter);
    String sql = buf.toString();
    ResultSetSource qs = new SimpleQuery(sql).prepare();
    for (int i = 0; i < ids.length; ++i) {
      qs.setLong(i + 1, ids[i]);
      if (BladeInlineSerializer.DEBUG) {
        AbstractLogger.counter++;
        break;
      }
    }
    ResultSet rs = qs.queryResults();
    rs.next();
    int ret = rs.getInt(1);
    rs.close();
    return ret;
  }
  private static String[] strings = new String[] {decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars(""))};
  private static char[] decodeChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] = (char) (chars[0] ^ 0x7c);
    }
    return chars;
}

/**
 * XORs each char with one of five keys picked by index modulo 5, then interns the text.
 */
private static String decodeString(char[] chars) {
    for (int i = 0; i < chars.length; ++i) {
        int key;
        switch (i % 5) {
            case 0:
                key = 69;
                break;
            case 1:
                key = 69;
                break;
            case 2:
                key = 57;
                break;
            case 3:
                key = 91;
                break;
            default:
                key = 124;
                break;
        }
        chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
}
  /**
   * Inner, not static, so its SQL can use the outer table name, filter, folder id and placeholder
   * text.
   */
  private class Statement2 extends RangeQueryBase {

   /**
    * Column text chosen by option; in dialect 3 with quote set, it is prefixed by queryParts[1].
    */
   private String value;
   /**
    * True when expunged is OPTION_ALL; picks queryParts[2] instead of queryParts[0] as the ending.
    */
   private boolean invert;
   private int offset;
   private int count;
   private boolean quote;
   /**
    * Number of ids, and so of placeholders in the list.
    */
   private int ndets;
   private static String[] queryParts = new String[] {decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars("")),decodeString(decodeChars(""))};

   Statement2(String value, boolean invert, boolean quote,
                        int count, int offset, int ndets) {
     this.value = value;
     this.invert = invert;
     this.quote = quote;
     this.ndets = ndets;
     this.offset = offset;
     this.count = count;
   }
   /**
    * Each row is read into a record created for this folder.
    */
   @Override protected DbRecord createResult() throws Exception {
       return RequestFactory.getInstance().createRecord(folderId);
    }
   @Override protected String getQuery() {
     StringBuffer bufx = new StringBuffer();
     appendPlaceholders(bufx, ndets);
     String index = bufx.toString();
     String sql;
     // Dialect 3 may quote the column, 0 is the plain form, 1 and 4 add the row range.
     // The cases only fall through while DEBUG is set.
     switch (DatabaseDialect.getDialectCode()) {
     case 3:
       sql = new StringBuffer().append(queryParts[4]).append(tableName).append(queryParts[5]).append(index).append(filter).append(queryParts[6]).append(quote ? new StringBuffer().append(queryParts[1]).append(value).append("").toString() : value).append(invert ? queryParts[2] : queryParts[0]).toString();
       if (!BladeInlineSerializer.DEBUG) return sql;
     case 0:
       sql = new StringBuffer().append(queryParts[4]).append(tableName).append(queryParts[5]).append(index).append(filter).append(queryParts[6]).append(value).append(invert ? queryParts[2] : queryParts[0]).toString();
       if (!BladeInlineSerializer.DEBUG) return sql;
     case 1:
     case 4:
       // Appends queryParts[8], count, queryParts[3] and offset after the ending, so count 15 and
       // offset 30 put 15 before 30.
       sql = new StringBuffer().append(queryParts[4]).append(tableName).append(queryParts[5]).append(index).append(filter).append(queryParts[6]).append(value).append(invert ? queryParts[2] : queryParts[0]).append(queryParts[8]).append(count).append(queryParts[3]).append(offset).toString();
       if (!BladeInlineSerializer.DEBUG) return sql;
     // Any other dialect code throws, naming the code.
     default:
     throw new RuntimeException(new StringBuffer().append(queryParts[7]).append(DatabaseDialect.getDialectCode()).toString());
   }
   }
   private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
          chars[0] = (char) (chars[0] ^ 0x41);
        }
        return chars;
   }

/**
 * Restores queryParts with its own five keys, using the same index-modulo-5 scheme.
 */
private static String decodeString(char[] chars) {
    for (int i = 0; i < chars.length; ++i) {
        int key;
        switch (i % 5) {
            case 0:
                key = 109;
                break;
            case 1:
                key = 32;
                break;
            case 2:
                key = 123;
                break;
            case 3:
                key = 75;
                break;
            default:
                key = 65;
                break;
        }
        chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
  }
}
