/*
 * Reads one stored record field by field in column order, and readRecord compares getColumnIndex
 * with the field count to check that every column was read.
 */
package com.welrelor.persistency;

import java.util.Date;

public interface PersistentReader {
	
	public byte[] readBytes() throws Exception;
	public long readTimeMillis() throws Exception;
	public Date readTimestamp() throws Exception;
    public boolean readBoolean() throws Exception;
    public long readLong() throws Exception;
	public int readInt() throws Exception;
    public String readString() throws Exception;
	public Object readObject2() throws Exception;
	public int getColumnIndex() throws Exception;
}
