/*
 * Binds field values to a PreparedStatement's parameters in order, and each write advances one
 * shared index that starts at startIndex. insertRow and updateRow create one writer per statement.
 * They then compare nextIndex with fieldCount + 1 to check that every parameter was bound.
 */
package com.welrelor.persistency;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

/** Implements the writer interface needed by this custom framework.
 * <b>Note:</b> Only use this class once - ie. don't insert two rows
 * using the same writer.
 */
class PreparedStatementWriter implements PersistentWriter{
    private PreparedStatement st;
	/**
	 * The next 1-based parameter index, which each write uses and then increments.
	 */
	private int i;

	public void writeBytes(byte[] kk) throws Exception {
        this.st.setBytes(this.i++,kk);
	}

	public void writeTimestamp(long v) throws Exception {
        this.st.setTimestamp(this.i++,new Timestamp(v));
	}

	public void writeDate(Date v) throws Exception {
        if (v==null){
            // A null date is bound as SQL NULL of TIMESTAMP type and still uses up one parameter.
            st.setNull(i++, java.sql.Types.TIMESTAMP);
            return;
        }
        this.writeTimestamp(v.getTime());
    }

    public void writeBoolean(boolean v) throws Exception{
		st.setBoolean(i++,v);
    }

    public void writeLong(long v)throws Exception{
        st.setLong(i++,v);
    }

    public void writeInt(int v)throws Exception{
        st.setInt(i++, v);
    }

    public void writeString(String v)throws Exception{
		st.setString(i++, v);
    }

	public void writeObject(Serializable v)throws Exception{
        if (v==null){
            st.setNull(i++, java.sql.Types.LONGVARBINARY);
            return;
        }

		// A non-null object is Java-serialized into a byte array, then bound as a binary stream of
		// exactly that length.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(b);
		out.writeObject(v);
		out.close();
		b.close();
		byte [] bytes = b.toByteArray();
		ByteArrayInputStream s = new ByteArrayInputStream(bytes);
		st.setBinaryStream(i++, s, bytes.length);
    }

	/**
	 * Equals startIndex plus the number of writes so far; for example, it returns 4 after three
	 * writes from 1.
	 */
	int nextIndex() {
		return this.i;
	}
	
	
	PreparedStatementWriter(PreparedStatement st, int startIndex) {
		this.st = st;
		i = startIndex;
	}
}
