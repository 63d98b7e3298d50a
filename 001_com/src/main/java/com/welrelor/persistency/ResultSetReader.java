package com.welrelor.persistency;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.ResultSet;
import java.util.Date;

/**
 * Implements the reader interface needed by this custom framework.
 * <b>Note:</b> Only use this class once - ie. don't read two rows
 * using the same reader.
 */
class ResultSetReader implements PersistentReader {
    private ResultSet rs;
	/**
	 * Each read consumes one column and advances this index.
	 */
	private int columnIndex;

	private long prefetchedLong;
	private int prefetchedInt;
	private int prefetchState;
	
	/* a reader can start with a prefetched (long, int),
	 * which are returned by the first readLong() and readInt() calls
	 */
	ResultSetReader(ResultSet r, long id, int version){
		// Reading from the result set starts at column 3, after the prefetched pair.
		this(r, 3);
		this.prefetchedLong=id;
		this.prefetchedInt=version;
		this.prefetchState=1;
	}
	
	ResultSetReader(ResultSet r, int i) {
		rs=r;
		columnIndex=i;
	}
	
	
    public byte[] readBytes() throws Exception {
		return rs.getBytes(columnIndex++);
	}


    public long readTimeMillis()throws Exception {
		Date dt = this.readTimestamp();
		// A NULL timestamp reads as 0.
		return dt==null ? 0 : dt.getTime();
    }

	public Date readTimestamp()throws Exception {
		return rs.getTimestamp(columnIndex++);
    }

    public boolean readBoolean() throws Exception{
		return rs.getBoolean(columnIndex++);
    }

    public long readLong()throws Exception{
		// The first readLong() returns the prefetched id. readInt() gets the prefetched int only
		// if readLong() came first.
		if (prefetchState==1){
			prefetchState++;
			return prefetchedLong;
		}
		return rs.getLong(columnIndex++);
    }


	public int readInt() throws Exception{
		if (prefetchState==2){
			prefetchState++;
			return prefetchedInt;
		}
		return rs.getInt(columnIndex++);
    }

	public String readString() throws Exception{
		// Values are trimmed; NULL stays null.
		String res = rs.getString(columnIndex++);
		if (res != null)
          res = res.trim();
		return res;
    }

	/**
	 * A NULL column gives null. Otherwise the stream is read with Java deserialization.
	 */
	public Object readObject2() throws Exception{
		InputStream s = rs.getBinaryStream(columnIndex++);
		if (s==null)
			return null;
	    ObjectInputStream in = new ObjectInputStream(s);
		return in.readObject();
	}

	public int getColumnIndex(){
		if (prefetchState>0 && prefetchState<3)
			return prefetchState;
		return columnIndex;
	}
}
