/*
 * Source of a record's field values in read order, one per call; getIndex reports the position
 * reached, which EntityRecord checks against the column count.
 */
package com.welrelor.data;

import java.util.Date;

public interface ResultReader {
   int getIndex() throws Exception;

   Object readObject2() throws Exception;

   String readString() throws Exception;

   int readInt() throws Exception;

   long readLong() throws Exception;

   boolean readBoolean() throws Exception;

   Date readDate() throws Exception;

   long readTime() throws Exception;

   byte[] readBytes() throws Exception;
}
