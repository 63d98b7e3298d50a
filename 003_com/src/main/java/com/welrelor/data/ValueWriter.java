/*
 * Sink for a record's field values in write order; EntityRecord hands it to writeValues and
 * writeKeys, and StatementWriter binds each value to the next statement parameter.
 */
package com.welrelor.data;

import java.io.Serializable;
import java.util.Date;

public interface ValueWriter {
   void writeObject(Serializable value) throws Exception;

   void writeString(String value) throws Exception;

   void writeInt(int value) throws Exception;

   void writeLong(long value) throws Exception;

   void writeBoolean(boolean value) throws Exception;

   void writeDate(Date value) throws Exception;

   void writeTime(long value) throws Exception;

   void writeBytes(byte[] value) throws Exception;
}
