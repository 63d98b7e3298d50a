/*
 * Wraps a PreparedStatement so that parameter values are kept in a local list and are only sent to
 * the wrapped statement just before it runs. The typed setters store each value at the slot for
 * its one-based index, as a boxed value or, for a null, as a marker object for that setter.
 * bindParameters replays the list through the superclass setters, picking each setter from the
 * stored value's runtime type. Each execute method binds, runs, then clears both the local list
 * and the wrapped statement, so every run needs a new round of setter calls. Setters and
 * operations with no local case throw UnsupportedOperationException.
 */
package com.welrelor.util.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Vector;

public class BatchedPreparedStatement extends PreparedStatementWrapper implements PreparedStatement {

	/**
	 * Slot k holds the value for JDBC index k+1. Gaps left by setting a higher index first stay
	 * null and are later bound with setObject(index, null).
	 */
	private Vector params = new Vector();

	// Marker objects recording which typed setter received a null value
	private static final Object nullBigDecimal;

	private static final Object nullString;

	private static final Object nullTime;

	private static final Object nullTimestamp;

	private static final Object nullDate;

	private static final Object nullUrl;

	private static final Object nullBytes;

	private static final Object nullObject;

	static {
		// Each marker is its own new Object, so bindParameters tells them apart by identity (==).
		// Because they are private, no caller can pass one in by accident.
		nullBigDecimal = new Object();
		nullString = new Object();
		nullTime = new Object();
		nullTimestamp = new Object();
		nullDate = new Object();
		nullUrl = new Object();
		nullBytes = new Object();
		nullObject = new Object();
	}

	/**
	 * Nothing is bound to the wrapped statement here; binding waits for an execute call.
	 */
	public BatchedPreparedStatement(PreparedStatement pps) {
		super(pps);
	}

	// Passes the stored parameters on to the wrapped statement
	protected void bindParameters() throws SQLException {
		// When the shared toggle flag is false, each matched case continues to the next slot, so a
		// value is bound once, through the first check it matches.
		boolean flag = PreparedStatementWrapper.toggle;
		int i = 0;
		int j;
		// Binds slots 0 to size-1 to JDBC indexes 1 to size; an empty list binds nothing. Example:
		// after only setString(2, "x"), size is 2, slot 0 is null and goes to setObject(1, null),
		// and slot 1 goes to setString(2, "x").
		for (j = params.size(); i < j; i++) {
			Object obj = params.get(i);
			if (obj instanceof Long) {
				super.setLong(i + 1, ((Long) obj).longValue());
				if (!flag)
					continue;
			}
			if (obj instanceof Integer) {
				super.setInt(i + 1, ((Integer) obj).intValue());
				if (!flag)
					continue;
			}
			if (obj instanceof String) {
				super.setString(i + 1, (String) obj);
				if (!flag)
					continue;
			}
			// java.sql.Timestamp and java.sql.Time extend java.util.Date, not java.sql.Date, so
			// they skip this check and reach their own setters below.
			if (obj instanceof Date) {
				super.setDate(i + 1, (Date) obj);
				if (!flag)
					continue;
			}
			if (obj instanceof Boolean) {
				super.setBoolean(i + 1, ((Boolean) obj).booleanValue());
				if (!flag)
					continue;
			}
			if (obj instanceof Timestamp) {
				super.setTimestamp(i + 1, (Timestamp) obj);
				if (!flag)
					continue;
			}
			if (obj instanceof Time) {
				super.setTime(i + 1, (Time) obj);
				if (!flag)
					continue;
			}
			if (obj instanceof Float) {
				super.setFloat(i + 1, ((Float) obj).floatValue());
				if (!flag)
					continue;
			}
			if (obj instanceof Double) {
				super.setDouble(i + 1, ((Double) obj).doubleValue());
				if (!flag)
					continue;
			}
			if (obj instanceof URL) {
				super.setURL(i + 1, (URL) obj);
				if (!flag)
					continue;
			}
			if (obj instanceof Byte) {
				super.setByte(i + 1, ((Byte) obj).byteValue());
				if (!flag)
					continue;
			}
			if (obj instanceof BigDecimal) {
				super.setBigDecimal(i + 1, (BigDecimal) obj);
				if (!flag)
					continue;
			}
			if (obj instanceof byte[]) {
				super.setBytes(i + 1, (byte[]) obj);
				if (!flag)
					continue;
			}
			// Marker checks turn a null that was given to a typed setter back into a call to that
			// same setter with null, so the driver still sees the typed call the caller made.
			if (obj == nullString) {
				super.setString(i + 1, null);
				if (!flag)
					continue;
			}
			if (obj == nullBigDecimal) {
				super.setBigDecimal(i + 1, null);
				if (!flag)
					continue;
			}
			if (obj == nullDate) {
				super.setDate(i + 1, null);
				if (!flag)
					continue;
			}
			if (obj == nullTimestamp) {
				super.setTimestamp(i + 1, null);
				if (!flag)
					continue;
			}
			if (obj == nullTime) {
				super.setTime(i + 1, null);
				if (!flag)
					continue;
			}
			if (obj == nullBytes) {
				super.setBytes(i + 1, null);
				if (!flag)
					continue;
			}
			if (obj == nullUrl) {
				super.setURL(i + 1, null);
				if (!flag)
					continue;
			}
			// Both the nullObject marker and any value matching no check above, including
			// never-set slots, are bound through setObject.
			if (obj == nullObject) {
				super.setObject(i + 1, null);
				if (!flag)
					continue;
				super.setObject(i + 1, obj);
			} else {
				super.setObject(i + 1, obj);
			}
			if (flag)
				break;
		}

	}

	/**
	 * Binds, runs, then clears. If the query throws, clearParameters is not reached and the stored
	 * values stay for the next attempt.
	 */
	@Override
	public ResultSet executeQuery() throws SQLException {
		bindParameters();
		ResultSet resultset = super.executeQuery();
		clearParameters();
		return resultset;
	}

	/**
	 * Same bind, run, clear order as executeQuery; returns the wrapped statement's update count.
	 */
	@Override
	public int executeUpdate() throws SQLException {
		bindParameters();
		int i = super.executeUpdate();
		clearParameters();
		return i;
	}

	/**
	 * Turns the one-based index into a slot and pads the vector with nulls when the index is past
	 * the end, so parameters can be set in any order. Example: on an empty list, setParameter(3,
	 * v) grows size to 3 and stores v in slot 2. Setting the same index again replaces the value.
	 * Index 0 or below gives a negative slot, and Vector.set throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void setParameter(int i, Object obj) {
		i--;
		if (params.size() < i + 1)
			params.setSize(i + 1);
		params.set(i, obj);
	}

	/**
	 * Primitive setters box the value; bindParameters then picks the setter from the boxed type,
	 * so an int set here is later bound with setInt.
	 */
	@Override
	public void setInt(int i, int j) throws SQLException {
		setParameter(i, new Integer(j));
	}

	@Override
	public void setLong(int i, long j) throws SQLException {
		setParameter(i, new Long(j));
	}

	@Override
	public void setBoolean(int i, boolean flag) throws SQLException {
		setParameter(i, new Boolean(flag));
	}

	@Override
	public void setByte(int i, byte byte0) throws SQLException {
		setParameter(i, new Byte(byte0));
	}

	@Override
	public void setFloat(int i, float f) throws SQLException {
		setParameter(i, new Float(f));
	}

	@Override
	public void setDouble(int i, double d) throws SQLException {
		setParameter(i, new Double(d));
	}

	/**
	 * A null is stored as the nullBigDecimal marker so that binding can still call
	 * setBigDecimal(index, null). With toggle false the method returns after storing the marker.
	 */
	@Override
	public void setBigDecimal(int i, BigDecimal bigdecimal) throws SQLException {
		if (bigdecimal == null) {
			setParameter(i, nullBigDecimal);
			boolean flag = PreparedStatementWrapper.toggle;
			if (!flag)
				return;
		}
		setParameter(i, bigdecimal);
	}

	/**
	 * Same null-marker pattern as setBigDecimal; the other nullable typed setters below follow it
	 * too.
	 */
	@Override
	public void setString(int i, String s) throws SQLException {
		if (s == null) {
			setParameter(i, nullString);
			boolean flag = PreparedStatementWrapper.toggle;
			if (!flag)
				return;
		}
		setParameter(i, s);
	}

	@Override
	public void setBytes(int i, byte abyte0[]) throws SQLException {
		if (abyte0 == null) {
			setParameter(i, nullBytes);
			boolean flag = PreparedStatementWrapper.toggle;
			if (!flag)
				return;
		}
		setParameter(i, abyte0);
	}

	@Override
	public void setDate(int i, Date date) throws SQLException {
		if (date == null) {
			setParameter(i, nullDate);
			boolean flag = PreparedStatementWrapper.toggle;
			if (!flag)
				return;
		}
		setParameter(i, date);
	}

	@Override
	public void setTime(int i, Time time) throws SQLException {
		if (time == null) {
			setParameter(i, nullTime);
			boolean flag = PreparedStatementWrapper.toggle;
			if (!flag)
				return;
		}
		setParameter(i, time);
	}

	@Override
	public void setTimestamp(int i, Timestamp timestamp) throws SQLException {
		if (timestamp == null) {
			setParameter(i, nullTimestamp);
			boolean flag = PreparedStatementWrapper.toggle;
			if (!flag)
				return;
		}
		setParameter(i, timestamp);
	}

	@Override
	public void setURL(int i, URL url) throws SQLException {
		if (url == null) {
			setParameter(i, nullUrl);
			boolean flag = PreparedStatementWrapper.toggle;
			if (!flag)
				return;
		}
		setParameter(i, url);
	}

	/**
	 * Untyped values are bound by their runtime type, so setObject(1, "a") ends up as setString(1,
	 * "a"). A null is stored as nullObject and bound with setObject(index, null).
	 */
	@Override
	public void setObject(int i, Object obj) throws SQLException {
		if (obj == null) {
			setParameter(i, nullObject);
			boolean flag = PreparedStatementWrapper.toggle;
			if (!flag)
				return;
		}
		setParameter(i, obj);
	}

	/**
	 * Empties the local list before clearing the wrapped statement, so a later execute binds
	 * nothing unless setters are called again.
	 */
	@Override
	public void clearParameters() throws SQLException {
		params.clear();
		super.clearParameters();
	}

	@Override
	public boolean execute() throws SQLException {
		bindParameters();
		boolean flag = super.execute();
		clearParameters();
		return flag;
	}

	/**
	 * The forms that take SQL text still bind the stored parameters to the wrapped statement
	 * before delegating.
	 */
	@Override
	public ResultSet executeQuery(String s) throws SQLException {
		bindParameters();
		ResultSet resultset = super.executeQuery(s);
		clearParameters();
		return resultset;
	}

	@Override
	public int executeUpdate(String s) throws SQLException {
		bindParameters();
		int i = super.executeUpdate(s);
		clearParameters();
		return i;
	}

	@Override
	public boolean execute(String s) throws SQLException {
		bindParameters();
		boolean flag = super.execute(s);
		clearParameters();
		return flag;
	}

	/**
	 * Setters with no storage case here throw instead of passing through, so only types handled in
	 * bindParameters can be used. Each message is picked from encodedStrings by position.
	 */
	@Override
	public void setShort(int n, short n2) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[15]);
		throw ex;
	}

	@Override
	public void setNull(int i, int j) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[4]);
		throw ex;
	}

	@Override
	public void setAsciiStream(int i, InputStream inputstream, int j) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[17]);
		throw ex;
	}

	@Override
	public void setUnicodeStream(int i, InputStream inputstream, int j) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[14]);
		throw ex;
	}

	@Override
	public void setBinaryStream(int i, InputStream inputstream, int j) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[12]);
		throw ex;
	}

	@Override
	public void setObject(int i, Object obj, int j, int k) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[10]);
		throw ex;
	}

	@Override
	public void setObject(int i, Object obj, int j) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[10]);
		throw ex;
	}

	/**
	 * Batch use is not supported: addBatch, clearBatch and executeBatch all throw.
	 */
	@Override
	public void addBatch() throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[1]);
		throw ex;
	}

	@Override
	public void setCharacterStream(int i, Reader reader, int j) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[11]);
		throw ex;
	}

	@Override
	public void setRef(int i, Ref ref) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[3]);
		throw ex;
	}

	@Override
	public void setBlob(int i, Blob blob) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[7]);
		throw ex;
	}

	@Override
	public void setClob(int i, Clob clob) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[18]);
		throw ex;
	}

	@Override
	public void setArray(int i, Array array) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[13]);
		throw ex;
	}

	@Override
	public void setDate(int i, Date date, Calendar calendar) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[9]);
		throw ex;
	}

	@Override
	public void setTime(int i, Time time, Calendar calendar) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[8]);
		throw ex;
	}

	@Override
	public void setTimestamp(int i, Timestamp timestamp, Calendar calendar) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[6]);
		throw ex;
	}

	@Override
	public void setNull(int i, int j, String s) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[4]);
		throw ex;
	}

	@Override
	public void addBatch(String s) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[1]);
		throw ex;
	}

	@Override
	public void clearBatch() throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[0]);
		throw ex;
	}

	@Override
	public int[] executeBatch() throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[16]);
		throw ex;
	}

	/**
	 * Forms that take generated-key arguments throw as well.
	 */
	@Override
	public int executeUpdate(String s, int i) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[2]);
		throw ex;
	}

	@Override
	public int executeUpdate(String s, int ai[]) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[2]);
		throw ex;
	}

	@Override
	public int executeUpdate(String s, String as[]) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[2]);
		throw ex;
	}

	@Override
	public boolean execute(String s, int i) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[5]);
		throw ex;
	}

	@Override
	public boolean execute(String s, int ai[]) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[5]);
		throw ex;
	}

	@Override
	public boolean execute(String s, String as[]) throws SQLException {
		UnsupportedOperationException ex = new UnsupportedOperationException(encodedStrings[5]);
		throw ex;
	}

	/**
	 * Messages for the UnsupportedOperationException throws above, looked up by index. Some
	 * entries are shared, for example both setNull overloads use entry 4.
	 */
	private static String[] encodedStrings = new String[] { fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")),
			fromXorChars(toXorChars("")) };

	/**
	 * Returns the characters of s; when the array is shorter than two, its first character is
	 * first XORed with '+'.
	 */
	private static char[] toXorChars(java.lang.String s)
	{
		char[] c = s.toCharArray();
		if (c.length < 2)
			c[0] = (char) (c[0] ^ '+');
		return c;
	}

	/**
	 * XORs each character in place with one of five key characters, chosen by its position modulo
	 * 5. The result is interned, so equal texts share one String instance.
	 */
	private static java.lang.String fromXorChars(char[] c)
	{
		int i = 0;
		for (int l = c.length; l > i; i++) {
			switch (i % 5) {
			case 0:
				c[i] = (char) (c[i] ^ '\u001D');
				break;
			case 1 :
				c[i] = (char) (c[i] ^ 'J');
				break;
			case 2 :
				c[i] = (char) (c[i] ^ 'E');
				break;
			case 3 :
				c[i] = (char) (c[i] ^ 'x');
				break;
			default :
				c[i] = (char) (c[i] ^ '+');
				break;
			}
		}
		return new java.lang.String(c).intern();
	}

}
