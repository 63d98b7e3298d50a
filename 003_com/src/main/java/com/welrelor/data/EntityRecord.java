/*
 * Builds and runs the SQL for one table row on behalf of BaseEntity. The column list from describe
 * and the table name yield insert, update, delete and load statements, which are built once into
 * the subclass's QueryInfo and reused. Writes bind the id plus subclass values through
 * StatementWriter. Reads fill the record through a ResultSetReader and then register it with the
 * session as loaded. Both paths check the number of parameters or values against the column count,
 * with column 0 standing for the id.
 */
package com.welrelor.data;

import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.WrappedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class EntityRecord extends BaseEntity {
   private static String[] emptyNames;
   private static String[] strings = new String[] {
     decode(toChars("")), decode(toChars("")), decode(toChars("")),
     decode(toChars("")), decode(toChars("")), decode(toChars("")),
     decode(toChars("")), decode(toChars("")), decode(toChars("")),
     decode(toChars("")), decode(toChars("")), decode(toChars("")),
     decode(toChars("")), decode(toChars("")), decode(toChars("")),
     decode(toChars("")), decode(toChars(""))
   };

   static {
      emptyNames = new String[0];
   }

   /**
    * insertSql serves as the built marker: while it is null, the whole QueryInfo is filled in.
    */
   private QueryInfo queryInfo() {
      QueryInfo qi = this.createQueryInfo();
      if (qi.insertSql == null) {
         this.initQueryInfo(qi);
      }

      return qi;
   }

   private synchronized void initQueryInfo(QueryInfo qi) {
      // Columns must exist before the builders run, since each one uses columnCount or columns.
      qi.columns = this.buildColumns();
      qi.columnCount = qi.columns.length;
      this.buildInsertSql(qi);
      this.buildUpdateSql(qi);
      this.buildDeleteSql(qi);
      this.buildLoadSql(qi);
   }

   private void buildInsertSql(QueryInfo qi) {
      boolean tc = BaseEntity.flag;
      StringBuffer s = new StringBuffer();
      s.append(strings[2]);
      s.append(this.getTableName());
      s.append(strings[3]);

      // One placeholder per column including the id, comma separated: three columns give ?,?,?)
      // after the prefix.
      for(int i = 0; i < qi.columnCount; ++i) {
         s.append('?');
         if (i < qi.columnCount - 1) {
            s.append(',');
         }

         if (tc) {
            break;
         }
      }

      s.append(')');
      qi.insertSql = s.toString();
   }

   private void buildUpdateSql(QueryInfo qi) {
      boolean tc = BaseEntity.flag;
      StringBuffer s = new StringBuffer();
      s.append(strings[13]);
      s.append(this.getTableName());
      s.append(strings[15]);

      // Starts at 1 because column 0 is the id, bound last. Each updatable column adds its name
      // and a placeholder fragment. A non-updatable one is left out and sets partialUpdate, which
      // makes update bind through writeKeys. Example: columns id, a, b with b not updatable give
      // one assignment for a, and partialUpdate becomes true.
      for(int i = 1; i < qi.columnCount; ++i) {
         if (qi.columns[i].updatable) {
            if (i != 1) {
               s.append(strings[16]);
            }

            s.append(qi.columns[i]);
            s.append(strings[14]);
            if (tc) {
               qi.partialUpdate = true;
            }
         } else {
            qi.partialUpdate = true;
         }

         if (tc) {
            break;
         }
      }

      // The same suffix closes the delete and load statements, whose only parameter is the id.
      s.append(strings[4]);
      qi.updateSql = s.toString();
   }

   private void buildDeleteSql(QueryInfo qi) {
      qi.deleteSql = strings[5] + this.getTableName() + strings[4];
   }

   private void buildLoadSql(QueryInfo qi) {
      qi.loadSql = strings[6] + this.getTableName() + strings[4];
   }

   private Column[] buildColumns() {
      Columns cols = new Columns();
      this.describe(cols);
      return (Column[])cols
            .toArray(new Column[cols.size()]);
   }

   protected void insert(Connection conn) throws Exception {
      QueryInfo qi = this.queryInfo();
      PreparedStatement stmt = conn.prepareStatement(qi.insertSql);
      StatementWriter writer = new StatementWriter(stmt, 1);
      writer.writeLong(this.getId());
      this.writeValues(writer);
      // Parameters start at 1 with one per column, so three columns end at index 4; any other
      // count throws before execution.
      if (writer.getIndex() != qi.columnCount + 1) {
         throw new Exception(this.getClass().getName() + strings[9] + strings[12]);
      } else {
         try {
            stmt.executeUpdate();
         } catch (SQLException e) {
            // The message names the class, the SQL, the id and the current thread.
            throw new WrappedException(this.getClass().getName() + strings[0]
                  + qi.insertSql + strings[10] + this.getId()
                  + strings[11]
                  + Thread.currentThread().getName() + ']', e);
         }
      }
   }

   protected void update(Connection conn) throws Exception {
      boolean tc = BaseEntity.flag;
      QueryInfo qi = this.queryInfo();
      PreparedStatement stmt = conn.prepareStatement(qi.updateSql);
      StatementWriter writer = new StatementWriter(stmt, 1);
      if (qi.partialUpdate) {
         this.writeKeys(writer);
         if (tc) {
            this.writeValues(writer);
         }
      } else {
         this.writeValues(writer);
      }

      long id = this.getId();
      // The id is bound after the column values.
      writer.writeLong(id);

      try {
         // Exactly one changed row is required; zero or several raise UpdateFailedException, which
         // passes through because the catch takes only SQLException.
         if (stmt.executeUpdate() != 1) {
            throw new UpdateFailedException(id, qi.updateSql);
         }
      } catch (SQLException e) {
         throw new WrappedException(this.getClass().getName() + strings[0]
               + qi.updateSql + ']', e);
      }

      if (TNode.enabled) {
         BaseEntity.flag = !tc;
      }

   }

   protected void load(Connection conn, long id) throws Exception {
      QueryInfo qi = this.queryInfo();
      PreparedStatement stmt = conn.prepareStatement(qi.loadSql);
      stmt.setLong(1, id);
      ResultSet rs = stmt.executeQuery();
      // A missing row raises RecordNotFoundException; a found row is read from column 1, id first.
      if (!rs.next()) {
         throw new RecordNotFoundException(this.getTableName(), id);
      } else {
         this.readFrom(rs);
         rs.close();
      }
   }

   public void readFrom(ResultSet rs) throws Exception {
      this.readFromColumn(rs, 1);
   }

   /**
    * The id is supplied instead of read, so field values start at column 2; the index check still
    * counts the id.
    */
   public void readFromKey(ResultSet rs, long id) throws Exception {
      ResultSetReader reader = new ResultSetReader(rs, id);
      this.readValues(reader, 1);
   }

   /**
    * readLong supplies the id and onRead the other fields; the reader must then have moved exactly
    * columnCount places. Example: starting at 1 with three columns, the id and two fields leave
    * index 4, and 4 - 1 = 3. Only then is the record registered and marked loaded.
    */
   public void readValues(ResultReader reader, int startingIndex)
         throws Exception {
      this.setId(reader.readLong());
      this.onRead(reader);
      if (reader.getIndex() - startingIndex != this.queryInfo().columnCount) {
         throw new Exception(strings[1]);
      } else {
         this.getSession().saveRecord(this);
         this.setState(1);
      }
   }

   public void readFromColumn(ResultSet rs, int startingIndex) throws Exception {
      ResultSetReader reader = new ResultSetReader(rs, startingIndex);
      this.readValues(reader, startingIndex);
   }

   /**
    * Both the id and a version are supplied, so field values start at column 3.
    */
   public void readFromKeyVersion(ResultSet rs, long id, int version)
         throws Exception {
      ResultSetReader reader = new ResultSetReader(rs, id, version);
      this.readValues(reader, 1);
   }

   protected void delete(Connection conn) throws Exception {
      QueryInfo qi = this.queryInfo();
      PreparedStatement stmt = conn.prepareStatement(qi.deleteSql);
      long id = this.getId();
      stmt.setLong(1, id);

      try {
         // Unlike update, a row count other than one is only logged at level 4 and does not throw.
         if (stmt.executeUpdate() != 1) {
            AbstractLogger.getInstance().logMessageAt(4, strings[8] + id);
         }
      } catch (SQLException e) {
         throw new WrappedException(this.getClass().getName() + strings[0]
               + qi.deleteSql + ']', e);
      }
   }

   protected void writeValues(ValueWriter writer) throws Exception {
   }

   protected void writeKeys(ValueWriter writer) throws Exception {
   }

   protected void onRead(ResultReader reader) throws Exception {
   }

   public abstract String getTableName();

   protected abstract QueryInfo createQueryInfo();

   /**
    * buildColumns passes a Columns collector here, and its array holds whatever this call adds.
    */
   protected void describe(MessageSink m) {
      m.showMessage(strings[7]);
   }

   private static char[] toChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) {
         chars[0] ^= 41;
      }

      return chars;
   }

   // XOR-decodes the characters with a repeating five-value key
   private static String decode(char[] input) {
      int length = input.length;
      char[] chars = input;

      for(int i = 0; length > i; ++i) {
         char[] target = chars;
         int pos = i;
         char c = chars[i];
         short key;
         switch(i % 5) {
         case 0:
            key = 84;
            break;
         case 1:
            key = 122;
            break;
         case 2:
            key = 8;
            break;
         case 3:
            key = 55;
            break;
         default:
            key = 41;
         }

         target[pos] = (char)(c ^ key);
      }

      return (new String(chars)).intern();
   }
}
