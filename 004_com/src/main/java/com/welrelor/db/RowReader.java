/*
 * Sequential contract for reading one row: each call returns the next value, so reads must follow
 * the column order.
 */
package com.welrelor.db;

import java.util.Date;

public interface RowReader
{
int getKind() throws Exception;

Object readObject2() throws Exception;
String readString() throws Exception;
int readInt() throws Exception;
long readLong() throws Exception;
boolean readBoolean() throws Exception;
Date readDate() throws Exception;
long readTimeMillis() throws Exception;
byte[] readBytes() throws Exception;
}
