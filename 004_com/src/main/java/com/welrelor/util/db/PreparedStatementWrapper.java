/*
 * Delegates the calls of java.sql.PreparedStatement to one wrapped statement held in the statement
 * field. A subclass can override single calls, and all other calls still pass straight through.
 * Most methods forward their arguments unchanged and return the wrapped statement's result, so
 * results and SQLExceptions come from the driver's own object. Eleven methods do not forward:
 * setURL, getParameterMetaData, getMoreResults with a mode, getGeneratedKeys, the execute and
 * executeUpdate overloads that take key options, and getResultSetHoldability. Each of these throws
 * UnsupportedOperationException with a message from a static table, which decodeChars builds once
 * when the class loads.
 */
package com.welrelor.util.db;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Implements PreparedStatement by holding a delegate rather than extending a driver class, so it
 * can sit in front of a statement from any driver.
 */
public class PreparedStatementWrapper implements PreparedStatement {
    /**
     * The internal wrapped <code>PreparedStatement</code>.
     */
    protected PreparedStatement statement;

    public static int instances = 0;
    /**
     * Holds seven messages for the unsupported methods. Index 0 serves execute with key options, 1
     * serves executeUpdate with key options, 2 getGeneratedKeys, 3 getResultSetHoldability, 4
     * getParameterMetaData, 5 setURL and 6 getMoreResults(int). Each entry passes through
     * encodeChars and then decodeChars, in the static initializer.
     */
    private static String[] errorMessages = new String[] { decodeChars(encodeChars("")),
            decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")), decodeChars(encodeChars("")),
            decodeChars(encodeChars("")), decodeChars(encodeChars("")) };

    /**
     * Stores the reference with no null check; every forwarding method dereferences it, so a null
     * argument shows up on the first forwarded call. Being protected, the constructor is reachable
     * only from subclasses and this package.
     */
    protected PreparedStatementWrapper(final PreparedStatement aStatement) {
        statement = aStatement;
    }

    /**
     * Returns the driver's ResultSet itself, unwrapped, so callers work with the driver's object
     * directly.
     */
    public ResultSet executeQuery() throws SQLException {
        return statement.executeQuery();
    }

    public int executeUpdate() throws SQLException {
        return statement.executeUpdate();
    }

    /**
     * Parameter indexes follow JDBC and start at 1, and j is a java.sql.Types code. Like every
     * setter here, the value goes straight to the wrapped statement and nothing is kept in the
     * wrapper, so clearParameters clears the only copy.
     */
    public void setNull(final int i, final int j) throws SQLException {
        statement.setNull(i, j);
    }

    public void setBoolean(final int i, final boolean flag) throws SQLException {
        statement.setBoolean(i, flag);
    }

    public void setByte(final int i, final byte byte0) throws SQLException {
        statement.setByte(i, byte0);
    }

    public void setShort(final int i, final short word0) throws SQLException {
        statement.setShort(i, word0);
    }

    public void setInt(final int i, final int j) throws SQLException {
        statement.setInt(i, j);
    }

    public void setLong(final int i, final long l) throws SQLException {
        statement.setLong(i, l);
    }

    public void setFloat(final int i, final float f) throws SQLException {
        statement.setFloat(i, f);
    }

    public void setDouble(final int i, final double d) throws SQLException {
        statement.setDouble(i, d);
    }

    public void setBigDecimal(final int i, final BigDecimal bigdecimal) throws SQLException {
        statement.setBigDecimal(i, bigdecimal);
    }

    public void setString(final int i, final String s) throws SQLException {
        statement.setString(i, s);
    }

    public void setBytes(final int i, final byte[] abyte0) throws SQLException {
        statement.setBytes(i, abyte0);
    }

    public void setDate(final int i, final Date date) throws SQLException {
        statement.setDate(i, date);
    }

    public void setTime(final int i, final Time time) throws SQLException {
        statement.setTime(i, time);
    }

    public void setTimestamp(final int i, final Timestamp timestamp) throws SQLException {
        statement.setTimestamp(i, timestamp);
    }

    @SuppressWarnings("deprecation")
    public void setAsciiStream(final int i, final InputStream inputstream, final int j) throws SQLException {
        statement.setAsciiStream(i, inputstream, j);
    }

    /**
     * setUnicodeStream is deprecated in PreparedStatement, and the annotation silences the warning
     * for overriding and calling it.
     */
    @SuppressWarnings("deprecation")
    public void setUnicodeStream(final int i, final InputStream inputstream, final int j) throws SQLException {
        statement.setUnicodeStream(i, inputstream, j);
    }

    public void setBinaryStream(final int i, final InputStream inputstream, final int j) throws SQLException {
        statement.setBinaryStream(i, inputstream, j);
    }

    public void clearParameters() throws SQLException {
        statement.clearParameters();
    }

    /**
     * j is the target java.sql.Types code and k is the scale, which JDBC applies to numeric and
     * decimal targets; the two shorter overloads below leave these choices to the driver.
     */
    public void setObject(final int i, final Object obj, final int j, final int k) throws SQLException {
        statement.setObject(i, obj, j, k);
    }

    public void setObject(final int i, final Object obj, final int j) throws SQLException {
        statement.setObject(i, obj, j);
    }

    public void setObject(final int i, final Object obj) throws SQLException {
        statement.setObject(i, obj);
    }

    public boolean execute() throws SQLException {
        return statement.execute();
    }

    /**
     * Adds the currently bound parameters to the wrapped statement's batch. executeBatch later
     * returns one update count per added set, in the order they were added.
     */
    public void addBatch() throws SQLException {
        statement.addBatch();
    }

    public void setCharacterStream(final int i, final Reader reader, final int j) throws SQLException {
        statement.setCharacterStream(i, reader, j);
    }

    public void setRef(final int i, final Ref ref) throws SQLException {
        statement.setRef(i, ref);
    }

    public void setBlob(final int i, final Blob blob) throws SQLException {
        statement.setBlob(i, blob);
    }

    public void setClob(final int i, final Clob clob) throws SQLException {
        statement.setClob(i, clob);
    }

    public void setArray(final int i, final Array array) throws SQLException {
        statement.setArray(i, array);
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        return statement.getMetaData();
    }

    public void setDate(final int i, final Date date, final Calendar calendar) throws SQLException {
        statement.setDate(i, date, calendar);
    }

    public void setTime(final int i, final Time time, final Calendar calendar) throws SQLException {
        statement.setTime(i, time, calendar);
    }

    public void setTimestamp(final int i, final Timestamp timestamp, final Calendar calendar) throws SQLException {
        statement.setTimestamp(i, timestamp, calendar);
    }

    public void setNull(final int paramIndex, final int sqlType, final String typeName) throws SQLException {
        statement.setNull(paramIndex, sqlType, typeName);
    }

    /**
     * The SQL text goes to the wrapped statement unchanged, and whatever the driver does with SQL
     * text on a prepared statement applies here as well.
     */
    public ResultSet executeQuery(final String sql) throws SQLException {
        return statement.executeQuery(sql);
    }

    public int executeUpdate(final String sql) throws SQLException {
        return statement.executeUpdate(sql);
    }

    /**
     * Closes the wrapped statement but keeps the reference, so later calls reach a closed
     * statement and fail as the driver decides.
     */
    public void close() throws SQLException {
        statement.close();
    }

    public int getMaxFieldSize() throws SQLException {
        return statement.getMaxFieldSize();
    }

    public void setMaxFieldSize(final int max) throws SQLException {
        statement.setMaxFieldSize(max);
    }

    public int getMaxRows() throws SQLException {
        return statement.getMaxRows();
    }

    public void setMaxRows(final int max) throws SQLException {
        statement.setMaxRows(max);
    }

    public void setEscapeProcessing(final boolean enable) throws SQLException {
        statement.setEscapeProcessing(enable);
    }

    public int getQueryTimeout() throws SQLException {
        return statement.getQueryTimeout();
    }

    /**
     * Timeout is in seconds, and JDBC treats zero as no limit.
     */
    public void setQueryTimeout(final int seconds) throws SQLException {
        statement.setQueryTimeout(seconds);
    }

    /**
     * Can be called from another thread to abort a running execution; the wrapper adds no locking
     * of its own.
     */
    public void cancel() throws SQLException {
        statement.cancel();
    }

    public SQLWarning getWarnings() throws SQLException {
        return statement.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        statement.clearWarnings();
    }

    public void setCursorName(final String name) throws SQLException {
        statement.setCursorName(name);
    }

    public boolean execute(final String sql) throws SQLException {
        return statement.execute(sql);
    }

    public ResultSet getResultSet() throws SQLException {
        return statement.getResultSet();
    }

    public int getUpdateCount() throws SQLException {
        return statement.getUpdateCount();
    }

    public boolean getMoreResults() throws SQLException {
        return statement.getMoreResults();
    }

    public void setFetchDirection(final int direction) throws SQLException {
        statement.setFetchDirection(direction);
    }

    public int getFetchDirection() throws SQLException {
        return statement.getFetchDirection();
    }

    public void setFetchSize(final int rows) throws SQLException {
        statement.setFetchSize(rows);
    }

    public int getFetchSize() throws SQLException {
        return statement.getFetchSize();
    }

    public int getResultSetConcurrency() throws SQLException {
        return statement.getResultSetConcurrency();
    }

    public int getResultSetType() throws SQLException {
        return statement.getResultSetType();
    }

    public void addBatch(final String sql) throws SQLException {
        statement.addBatch(sql);
    }

    public void clearBatch() throws SQLException {
        statement.clearBatch();
    }

    public int[] executeBatch() throws SQLException {
        return statement.executeBatch();
    }

    public Connection getConnection() throws SQLException {
        return statement.getConnection();
    }

    /**
     * Throws without touching the wrapped statement, so a URL parameter cannot be bound through
     * this class; the exception is unchecked, so callers catching only SQLException will not see
     * it.
     */
    public void setURL(final int parameterIndex, final URL x) throws SQLException {
        throw new UnsupportedOperationException(errorMessages[5]);
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        throw new UnsupportedOperationException(errorMessages[4]);
    }

    /**
     * Unlike the no-argument getMoreResults above, this overload never reaches the driver.
     */
    public boolean getMoreResults(final int current) throws SQLException {
        throw new UnsupportedOperationException(errorMessages[6]);
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        throw new UnsupportedOperationException(errorMessages[2]);
    }

    /**
     * The three executeUpdate overloads that ask for generated keys all share message index 1.
     * None of them sends SQL to the database before throwing.
     */
    public int executeUpdate(final String sql, final int autoGeneratedKeys) throws SQLException {
        throw new UnsupportedOperationException(errorMessages[1]);
    }

    public int executeUpdate(final String sql, final int[] columnIndexes) throws SQLException {
        throw new UnsupportedOperationException(errorMessages[1]);
    }

    public int executeUpdate(final String sql, final String[] columnNames) throws SQLException {
        throw new UnsupportedOperationException(errorMessages[1]);
    }

    /**
     * The three execute overloads with key options share message index 0 and leave the wrapped
     * statement untouched.
     */
    public boolean execute(final String sql, final int autoGeneratedKeys) throws SQLException {
        throw new UnsupportedOperationException(errorMessages[0]);
    }

    public boolean execute(final String sql, final int[] columnIndexes) throws SQLException {
        throw new UnsupportedOperationException(errorMessages[0]);
    }

    public boolean execute(final String sql, final String[] columnNames) throws SQLException {
        throw new UnsupportedOperationException(errorMessages[0]);
    }

    /**
     * Holdability cannot be read through the wrapper, even though the wrapped statement may
     * support it.
     */
    public int getResultSetHoldability() throws SQLException {
        throw new UnsupportedOperationException(errorMessages[3]);
    }

    /**
     * Copies the string into a new char array. Only when that array is shorter than two chars is
     * its first char XORed with 2; longer strings come back unchanged.
     */
    private static char[] encodeChars(final String message) {
        char[] msg = message.toCharArray();

        if (msg.length < 2) {
            msg[0] ^= 2;
        }

        return msg;
    }

    /**
     * XORs each char in place with a key chosen by its position modulo 5, cycling through 55, 65,
     * 37, 93 and 2. For example, the char at index 7 gives 7 % 5 = 2 and so is XORed with 37. The
     * caller's array is changed, not copied.
     */
    private static String decodeChars(final char[] message) {
        char[] msg = message;

        for (int i = 0, l = msg.length; i < l; i++) {
            int fact = 0;
            switch (i % 5) {
            case 0:
                fact = 55;
                break;
            case 1:
                fact = 65;
                break;
            case 2:
                fact = 37;
                break;
            case 3:
                fact = 93;
                break;
            default:
                fact = 2;
                break;
            }
            // XOR with the same key twice restores a char, so running this loop over its own
            // output gives back the original chars.
            msg[i] ^= fact;
        }

        // Interning makes equal messages share one String instance.
        return new String(msg).intern();
    }

    // the methods that later JDBC versions added to java.sql.PreparedStatement, passed on
    public void setAsciiStream(int p0, java.io.InputStream p1) throws SQLException {
        // Forwards the setters added by later JDBC versions in the same way. This one passes no
        // length, so how much of the stream is read is up to the driver.
        statement.setAsciiStream(p0, p1);
    }
    /**
     * The long length lets the stream exceed what the older int-length overload above can
     * describe.
     */
    public void setAsciiStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
        statement.setAsciiStream(p0, p1, p2);
    }
    public void setBinaryStream(int p0, java.io.InputStream p1) throws SQLException {
        statement.setBinaryStream(p0, p1);
    }
    public void setBinaryStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
        statement.setBinaryStream(p0, p1, p2);
    }
    public void setCharacterStream(int p0, java.io.Reader p1) throws SQLException {
        statement.setCharacterStream(p0, p1);
    }
    public void setCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
        statement.setCharacterStream(p0, p1, p2);
    }
    public void setBlob(int p0, java.io.InputStream p1) throws SQLException {
        statement.setBlob(p0, p1);
    }
    public void setBlob(int p0, java.io.InputStream p1, long p2) throws SQLException {
        statement.setBlob(p0, p1, p2);
    }
    public void setClob(int p0, java.io.Reader p1, long p2) throws SQLException {
        statement.setClob(p0, p1, p2);
    }
    public void setClob(int p0, java.io.Reader p1) throws SQLException {
        statement.setClob(p0, p1);
    }
    /**
     * RowId, NString, NCharacterStream, NClob and SQLXML parameters are all bound on the wrapped
     * statement, so support for them depends entirely on the driver.
     */
    public void setRowId(int p0, java.sql.RowId p1) throws SQLException {
        statement.setRowId(p0, p1);
    }
    public void setNString(int p0, java.lang.String p1) throws SQLException {
        statement.setNString(p0, p1);
    }
    public void setNCharacterStream(int p0, java.io.Reader p1) throws SQLException {
        statement.setNCharacterStream(p0, p1);
    }
    public void setNCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
        statement.setNCharacterStream(p0, p1, p2);
    }
    public void setNClob(int p0, java.io.Reader p1, long p2) throws SQLException {
        statement.setNClob(p0, p1, p2);
    }
    public void setNClob(int p0, java.io.Reader p1) throws SQLException {
        statement.setNClob(p0, p1);
    }
    public void setNClob(int p0, java.sql.NClob p1) throws SQLException {
        statement.setNClob(p0, p1);
    }
    public void setSQLXML(int p0, java.sql.SQLXML p1) throws SQLException {
        statement.setSQLXML(p0, p1);
    }
    /**
     * Reports the wrapped statement's state; the wrapper has no closed flag of its own.
     */
    public boolean isClosed() throws SQLException {
        return statement.isClosed();
    }
    public void setPoolable(boolean p0) throws SQLException {
        statement.setPoolable(p0);
    }
    public boolean isPoolable() throws SQLException {
        return statement.isPoolable();
    }
    /**
     * The wrapped statement closes itself once all its result sets are closed. The wrapper then
     * still holds its reference, as after close.
     */
    public void closeOnCompletion() throws SQLException {
        statement.closeOnCompletion();
    }
    public boolean isCloseOnCompletion() throws SQLException {
        return statement.isCloseOnCompletion();
    }
    /**
     * Delegates entirely, so the answer comes from the wrapped statement. Asking for
     * PreparedStatementWrapper.class is therefore decided by the driver's object, not by this
     * wrapper.
     */
    public <T> T unwrap(java.lang.Class<T> p0) throws SQLException {
        return statement.unwrap(p0);
    }
    /**
     * Likewise returns only what the wrapped statement reports; the wrapper does not check its own
     * type first.
     */
    public boolean isWrapperFor(java.lang.Class<?> p0) throws SQLException {
        return statement.isWrapperFor(p0);
    }
}
