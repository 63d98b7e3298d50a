/*
 * Reads successive columns of a ResultSet's current row, advancing a 1-based column index on each
 * call. The key constructors let the id, and optionally a version, be supplied instead of read.
 * The first readLong then returns the key, and when a version was given, the next readInt returns
 * it. Column reading starts after the supplied values.
 */
package com.welrelor.data;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.ResultSet;
import java.util.Date;

class ResultSetReader implements ResultReader {
   private ResultSet resultSet;
   private int index;
   private long key;
   private int version;
   /**
    * 0 reads everything from the row, 1 still owes the key, 2 still owes the version, and 3 has
    * returned both.
    */
   private int phase;

   ResultSetReader(ResultSet resultSet, int index) {
      this.resultSet = resultSet;
      this.index = index;
   }

   ResultSetReader(ResultSet resultSet, long key, int version) {
      this(resultSet, 3);
      this.key = key;
      this.version = version;
      this.phase = 1;
   }

   ResultSetReader(ResultSet resultSet, long key) {
      this(resultSet, 2);
      this.key = key;
      this.version = -1;
      this.phase = 1;
   }

   public int getIndex() {
      // While a key or version is still owed, the phase number is reported in place of the column
      // index.
      return this.phase > 0 && this.phase < 3 ? this.phase : this.index;
   }

   public Object readObject2() throws Exception {
      // SQL NULL gives null; anything else is read back with Java deserialization.
      InputStream is = this.resultSet.getBinaryStream(this.index++);
      if (is == null) {
         return null;
      } else {
         ObjectInputStream s = new ObjectInputStream(is);
         return s.readObject();
      }
   }

   public String readString() throws Exception {
      String s = this.resultSet.getString(this.index++);
      if (s != null) {
         // Non-null text is trimmed of surrounding whitespace.
         s = s.trim();
      }

      return s;
   }

   public int readInt() throws Exception {
      if (this.phase == 2) {
         ++this.phase;
         return this.version;
      } else {
         return this.resultSet.getInt(this.index++);
      }
   }

   public long readLong() throws Exception {
      if (this.phase == 1) {
         ++this.phase;
         // Without a version, the phase skips straight to 3, so later readInt calls read columns.
         if (this.version == -1) {
            ++this.phase;
         }

         return this.key;
      } else {
         return this.resultSet.getLong(this.index++);
      }
   }

   public boolean readBoolean() throws Exception {
      return this.resultSet.getBoolean(this.index++);
   }

   public Date readDate() throws Exception {
      return this.resultSet.getTimestamp(this.index++);
   }

   public long readTime() throws Exception {
      Date d = this.readDate();
      // A NULL timestamp becomes 0.
      return d == null ? 0L : d.getTime();
   }

   public byte[] readBytes() throws Exception {
      return this.resultSet.getBytes(this.index++);
   }
}
