/*
 * Builds and runs SQL over the table of one record type, matching rows against a parenthesized
 * list of id parameters. queryPages runs a sorted, paged select through the inner SelectQuery, and
 * countRows runs a count. The SQL text joins fixed fragments, a table name from ObjectFactory, one
 * placeholder per id and an optional suffix, and the ids are bound in array order to parameters
 * 1..n. The columns and flags arrays are parallel and indexed by the sort field, and the paging
 * syntax depends on the database dialect code.
 */
package com.welrelor.freedom.share;

import com.welrelor.data.EntityRecord;
import com.welrelor.sql.ListQuery;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.calendar.ical.DateValue;
import com.welrelor.freedom.calendar.ical.DetailedException;
import com.welrelor.freedom.sql.PagedStatementBase;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.oldutil.TNode;

import java.sql.ResultSet;
import java.util.List;

public class PageQuery
{
  private String tableName;
  private int typeId;
  /**
   * Sort columns, indexed by the sortField argument of queryPages.
   */
  private String[] columns;
  /**
   * Either empty or fragments[4] followed by the caller's text, appended after the placeholder
   * list.
   */
  private String suffix;
  /**
   * Text written once per id inside the placeholder list; the static fragments it reads exist
   * before any instance does.
   */
  private String placeholder = PageQuery.fragments[5];
  boolean[] flags;
  public static final int MODE_SINGLE = 0;
  public static final int MODE_MULTI = 1;
  private static String[] fragments = {decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
          decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
          decodeString(decodeChars(""))};

  public PageQuery(int typeId2, String[] columns2, boolean[] flags2)
    throws Exception
  {
    this(typeId2, columns2, flags2, null);
  }

  /**
   * A null or empty sfx gives an empty suffix. Column and flag arrays of different lengths throw,
   * so any sortField that is valid for columns is valid for flags too.
   */
  public PageQuery(int typeId2, String[] columns2, boolean[] flags2, String sfx)
    throws Exception
  {
    suffixDone: {
      if ((sfx == null) || (sfx.length() == 0)) {
        this.suffix = "";
        if (Item.loopMode == 0)
          break suffixDone;
      }
      this.suffix = fragments[4] + sfx;
    }
    this.columns = columns2;
    this.flags = flags2;
    if (flags2.length != columns2.length)
      throw new Exception(fragments[6]);
    this.typeId = typeId2;
    this.tableName = ObjectFactory.getInstance().getTableName(typeId2);
  }

  /**
   * Affects only SQL assembled after the call, by countRows or by any SelectQuery.
   */
  public void setPlaceholder(String placeholderValue)
  {
    this.placeholder = placeholderValue;
  }

  // Fails for positive values once the expiry time has passed.
  public static int checkedShift(int value)
    throws Exception
  {
    // Result example: 40 >>> 3 is 5, while -8 >>> 3 is 536870911 because the shift fills with
    // zeros. Zero and negative inputs skip the expiry test.
    if ((value > 0) && (ObjectFactory.expiry < new DateValue().absoluteTime()))
      throw new DetailedException(value);
    return value >>> 3;
  }

  public List queryPage(int sortField, int sortOrder, long id, int pageFrom, int pageTo)
    throws Exception
  {
    return queryPages(sortField, sortOrder, new long[] {
            id
    }, pageFrom, pageTo);
  }

  /**
   * A negative pageTo becomes 15 and a negative pageFrom becomes 0. sortOrder 1 sets negated, and
   * flags[sortField] selects the quoted form. upper and lower reach SelectQuery in that order, so
   * paged SQL holds upper first. On transactional databases listRange cuts the result to
   * lower..upper; otherwise the whole list is returned.
   */
  public List queryPages(int sortField, int sortOrder, long[] ids, int pageFrom, int pageTo)
    throws Exception
  {
    int loopMode = Item.loopMode;
    int column = 1;
    int upper = pageTo;
    int lower = pageFrom;
    if (upper < 0)
      upper = 15;
    if (lower < 0)
      lower = 0;
    SelectQuery parameterizedType = new SelectQuery(this.columns[sortField], sortOrder == 1, this.flags[sortField], upper, lower, ids.length);
    // scroll-sensitive, read-only result set
    ListQuery listQuery = parameterizedType.fetchPage(1005, 1007);

    int valueIndex = 0;
    // Binds the ids to parameters 1..n in the same order as the placeholders written by buildSql.
    while (valueIndex < ids.length) {
      listQuery.setLong(column++, ids[valueIndex]);
      ++valueIndex;
      if (loopMode != 0)
        break;
    }
    if (DatabaseType.isTransactional()) {
      return listQuery.listRange(lower, upper);
    }
    return listQuery.list();
  }

  /**
   * Each placeholder is followed by fragments[0] and separated from the previous one by
   * fragments[1]. Count 2 gives '(' P F0 F1 P F0 ')', and count 0 gives '()'.
   */
  private void appendPlaceholders(StringBuffer buffer, int count) {
    int loopMode = Item.loopMode;
    buffer.append('(');

    int k = 0;
    while (k < count) {
      if (k > 0) {
        buffer.append(fragments[1]);
      }
      buffer.append(this.placeholder);
      buffer.append(fragments[0]);
      k++;
      if (loopMode != 0)
        break;
    }
    buffer.append(')');
  }

  /**
   * SQL is fragments[3], the table name, fragments[2], the placeholder list and the suffix, with
   * the ids bound in order; the count is the first column of the first row.
   */
  public int countRows(long[] ids)
    throws Exception
  {
    int loopMode = Item.loopMode;
    StringBuffer sqlBuffer = new StringBuffer(fragments[3] + this.tableName + fragments[2]);
    appendPlaceholders(sqlBuffer, ids.length);
    sqlBuffer.append(this.suffix);

    String sql = sqlBuffer.toString();
    SqlStatement stmtWrapper = new SqlStatement(sql);
    ResultSetQuery query = stmtWrapper.prepare();

    int idx = 0;
    while (idx < ids.length) {
      long id = ids[idx];
      int paramIndex = idx + 1;
      query.setLong(paramIndex, id);
      ++idx;
      if (loopMode != 0)
        break;
    }
    ResultSet rs = query.executeQuery2();
    rs.next();
    int result = rs.getInt(1);
    rs.close();

    // Increments the shared static Item.loopMode, which the loops in these classes read.
    if (TNode.enabled) {
      loopMode++;
      Item.loopMode = loopMode;
    }
    return result;
  }

  /**
   * A one-char array gets its char XORed with a fixed constant; longer arrays pass through
   * unchanged.
   */
  private static char[] decodeChars(String data) {
    char[] arr = data.toCharArray();
    if(arr.length < 2) {
      arr[0] = (char)(0xb ^ arr[0]);
    }
    return arr;
  }

  // Restores an obfuscated string constant with a repeating five-value XOR key.
  private static String decodeString(char[] toDecode) {
    // Same in-place scheme with this class's keys; position 4 of each group of five keeps the
    // default 11, so index 6 uses 100 and index 9 uses 11.
    String decoded = null;
    int iterations = toDecode.length;
    int i=0;
    while (iterations > i) {
      char encodedChar = toDecode[i];
      int xorKey = 11;
      switch (i%5)
      {
        case 0:
          xorKey = 89;
          break;
        case 1:
          xorKey = 100;
          break;
        case 2:
          xorKey = 79;
          break;
        case 3:
          xorKey = 119;
          break;
      }
      int decodedByInt = encodedChar ^ xorKey;
      toDecode[i] = (char)decodedByInt;
      i++;
    }
    decoded = new String(toDecode);
    return decoded.intern();
  }

  /**
   * Paged select whose SQL varies with the dialect code; its rows become records of the outer type
   * id.
   */
  private class SelectQuery extends PagedStatementBase
  {
    private String literal;
    /**
     * True places fragments[3] after the sort column, false places fragments[1].
     */
    private boolean negated;
    private int offset;
    private int limit;
    /**
     * Read only for dialect 3, where it puts fragments[7] in front of the sort column.
     */
    private boolean quoted;
    /**
     * Number of placeholders written; it must equal the number of ids bound by queryPages.
     */
    private int count;
    private static String[] fragments = {decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars(""))};

    SelectQuery(String literal2, boolean negated2, boolean quoted2, int offset2, int limit2, int count2)
    {
      this.literal = literal2;
      this.negated = negated2;
      this.quoted = quoted2;
      this.count = count2;
      this.offset = offset2;
      this.limit = limit2;
    }

    @Override
    protected EntityRecord createEntity()
      throws Exception
    {
      return ObjectFactory.getInstance().createRecord(PageQuery.this.typeId);
    }

    /**
     * Dialect 0 gives fragments[6], the table name, fragments[5], the placeholder list, the
     * suffix, fragments[8], the sort column and the order fragment. Dialects 1 and 4 add
     * fragments[4], offset, fragments[0] and limit. Dialect 3 is the base form with the optional
     * fragments[7] prefix. Any other code throws a RuntimeException that names the code.
     */
    @Override
    protected String buildSql()
    {
      int loopMode = Item.loopMode;
      StringBuffer buffer = new StringBuffer();
      PageQuery.this.appendPlaceholders(buffer, this.count);
      String varRef = buffer.toString();

      unsupported: {
        String sqlStr;
        paged: {
          switch(DatabaseType.getDialectCode())
          {
            case 0:
              break;
            case 1:
            case 4:
              break paged;
            case 3:
              sqlStr = fragments[6] + PageQuery.this.tableName + fragments[5] + varRef + PageQuery.this.suffix + fragments[8] + (quoted ? fragments[7] + literal + "" : literal) + (negated ? fragments[3] : fragments[1]);
              if (loopMode != 0)
                break;
              return sqlStr;
            default:
              break unsupported;
          }
          sqlStr = fragments[6] + PageQuery.this.tableName + fragments[5] + varRef + PageQuery.this.suffix + fragments[8] + literal + (negated ? fragments[3] : fragments[1]);
          if (loopMode == 0)
            return sqlStr;
        }
        sqlStr = fragments[6] + PageQuery.this.tableName + fragments[5] + varRef + PageQuery.this.suffix + fragments[8] + literal + (negated ? fragments[3] : fragments[1]) + fragments[4] + offset + fragments[0] + limit;
        if (loopMode == 0)
          return sqlStr;
      }
      throw new RuntimeException(fragments[2] + DatabaseType.getDialectCode());
    }

    /**
     * A one-char array gets its char XORed with a fixed constant; longer arrays pass through
     * unchanged.
     */
    private static char[] decodeChars(String data) {
      char[] arr = data.toCharArray();
      if(arr.length < 2) {
        arr[0] = (char)(0xe ^ arr[0]);
      }
      return arr;
    }

    // Restores an obfuscated string constant with a repeating five-value XOR key.
    private static String decodeString(char[] toDecode) {
      // In-place decode with this class's keys; position 4 keeps the default 14, so index 8 uses
      // 115 and index 4 uses 14.
      String decoded = null;
      int iterations = toDecode.length;
      int i=0;
      while (iterations > i) {
        char encodedChar = toDecode[i];
        int xorKey = 14;
        switch (i%5)
        {
          case 0:
            xorKey = 96;
            break;
          case 1:
            xorKey = 57;
            break;
          case 2:
            xorKey = 79;
            break;
          case 3:
            xorKey = 115;
            break;
        }
        int decodedByInt = encodedChar ^ xorKey;
        toDecode[i] = (char)decodedByInt;
        i++;
      }
      decoded = new String(toDecode);
      return decoded.intern();
    }
  }
}
