/*
 * Writes a record's field values in column order, and SqlPersistentObject checks that the writer's
 * position ends one past the table's field count.
 */
package com.welrelor.persistency;

import java.io.Serializable;
import java.util.Date;

public interface PersistentWriter {
	public void writeBytes(byte[] kk) throws Exception;
	public void writeTimestamp(long v) throws Exception;
	public void writeDate(Date v) throws Exception;
    public void writeBoolean(boolean v) throws Exception;
    public void writeLong(long v)throws Exception;
    public void writeInt(int v)throws Exception;
    public void writeString(String v)throws Exception;
	public void writeObject(Serializable v)throws Exception;
}
