/*
 * Binds values to a PreparedStatement's parameters in call order, one index per call, starting
 * from the given index. EntityRecord reads getIndex afterwards to confirm that one parameter per
 * column was bound.
 */
package com.welrelor.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

class StatementWriter implements ValueWriter {
   private PreparedStatement statement;
   private int index;

   StatementWriter(PreparedStatement statement, int index) {
      this.statement = statement;
      this.index = index;
   }

   int getIndex() {
      return this.index;
   }

   public void writeObject(Serializable s) throws Exception {
      if (s == null) {
         // Null binds SQL NULL as type -4, LONGVARBINARY in java.sql.Types, matching the binary
         // stream used for non-null objects.
         this.statement.setNull(this.index++, -4);
         if (!BaseEntity.flag) {
            return;
         }
      }

      // The object is serialized into memory first, so the stream can be bound with its exact byte
      // length.
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      ObjectOutputStream s2 = new ObjectOutputStream(os);
      s2.writeObject(s);
      s2.close();
      os.close();
      byte[] data = os.toByteArray();
      ByteArrayInputStream is = new ByteArrayInputStream(data);
      this.statement.setBinaryStream(this.index++, is, data.length);
   }

   public void writeString(String s) throws Exception {
      this.statement.setString(this.index++, s);
   }

   public void writeInt(int n) throws Exception {
      this.statement.setInt(this.index++, n);
   }

   public void writeLong(long n) throws Exception {
      this.statement.setLong(this.index++, n);
   }

   public void writeBoolean(boolean b) throws Exception {
      this.statement.setBoolean(this.index++, b);
   }

   public void writeDate(Date d) throws Exception {
      // Goes through writeTime, so dates and raw times both bind as Timestamp.
      this.writeTime(d.getTime());
   }

   public void writeTime(long t) throws Exception {
      this.statement.setTimestamp(this.index++, new Timestamp(t));
   }

   public void writeBytes(byte[] bytes) throws Exception {
      this.statement.setBytes(this.index++, bytes);
   }
}
