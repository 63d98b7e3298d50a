package com.welrelor.util.jdbc;

/**
 * A PreparedStatement that hands every call to another one (the delegate); subclasses
 * override the calls they change.
 */
public class DelegatingPreparedStatement implements java.sql.PreparedStatement {
    protected java.sql.PreparedStatement delegate;

    public DelegatingPreparedStatement(java.sql.PreparedStatement delegate) {
        this.delegate = delegate;
    }

    public void addBatch() throws java.sql.SQLException {
        delegate.addBatch();
    }

    public void addBatch(java.lang.String a0) throws java.sql.SQLException {
        delegate.addBatch(a0);
    }

    public void cancel() throws java.sql.SQLException {
        delegate.cancel();
    }

    public void clearBatch() throws java.sql.SQLException {
        delegate.clearBatch();
    }

    public void clearParameters() throws java.sql.SQLException {
        delegate.clearParameters();
    }

    public void clearWarnings() throws java.sql.SQLException {
        delegate.clearWarnings();
    }

    public void close() throws java.sql.SQLException {
        delegate.close();
    }

    public void closeOnCompletion() throws java.sql.SQLException {
        delegate.closeOnCompletion();
    }

    public java.lang.String enquoteIdentifier(java.lang.String a0, boolean a1) throws java.sql.SQLException {
        return delegate.enquoteIdentifier(a0, a1);
    }

    public java.lang.String enquoteLiteral(java.lang.String a0) throws java.sql.SQLException {
        return delegate.enquoteLiteral(a0);
    }

    public java.lang.String enquoteNCharLiteral(java.lang.String a0) throws java.sql.SQLException {
        return delegate.enquoteNCharLiteral(a0);
    }

    public boolean execute() throws java.sql.SQLException {
        return delegate.execute();
    }

    public boolean execute(java.lang.String a0, int[] a1) throws java.sql.SQLException {
        return delegate.execute(a0, a1);
    }

    public boolean execute(java.lang.String a0, java.lang.String[] a1) throws java.sql.SQLException {
        return delegate.execute(a0, a1);
    }

    public boolean execute(java.lang.String a0, int a1) throws java.sql.SQLException {
        return delegate.execute(a0, a1);
    }

    public boolean execute(java.lang.String a0) throws java.sql.SQLException {
        return delegate.execute(a0);
    }

    public int[] executeBatch() throws java.sql.SQLException {
        return delegate.executeBatch();
    }

    public long[] executeLargeBatch() throws java.sql.SQLException {
        return delegate.executeLargeBatch();
    }

    public long executeLargeUpdate() throws java.sql.SQLException {
        return delegate.executeLargeUpdate();
    }

    public long executeLargeUpdate(java.lang.String a0, int[] a1) throws java.sql.SQLException {
        return delegate.executeLargeUpdate(a0, a1);
    }

    public long executeLargeUpdate(java.lang.String a0, java.lang.String[] a1) throws java.sql.SQLException {
        return delegate.executeLargeUpdate(a0, a1);
    }

    public long executeLargeUpdate(java.lang.String a0, int a1) throws java.sql.SQLException {
        return delegate.executeLargeUpdate(a0, a1);
    }

    public long executeLargeUpdate(java.lang.String a0) throws java.sql.SQLException {
        return delegate.executeLargeUpdate(a0);
    }

    public java.sql.ResultSet executeQuery() throws java.sql.SQLException {
        return delegate.executeQuery();
    }

    public java.sql.ResultSet executeQuery(java.lang.String a0) throws java.sql.SQLException {
        return delegate.executeQuery(a0);
    }

    public int executeUpdate() throws java.sql.SQLException {
        return delegate.executeUpdate();
    }

    public int executeUpdate(java.lang.String a0, int[] a1) throws java.sql.SQLException {
        return delegate.executeUpdate(a0, a1);
    }

    public int executeUpdate(java.lang.String a0, java.lang.String[] a1) throws java.sql.SQLException {
        return delegate.executeUpdate(a0, a1);
    }

    public int executeUpdate(java.lang.String a0, int a1) throws java.sql.SQLException {
        return delegate.executeUpdate(a0, a1);
    }

    public int executeUpdate(java.lang.String a0) throws java.sql.SQLException {
        return delegate.executeUpdate(a0);
    }

    public java.sql.Connection getConnection() throws java.sql.SQLException {
        return delegate.getConnection();
    }

    public int getFetchDirection() throws java.sql.SQLException {
        return delegate.getFetchDirection();
    }

    public int getFetchSize() throws java.sql.SQLException {
        return delegate.getFetchSize();
    }

    public java.sql.ResultSet getGeneratedKeys() throws java.sql.SQLException {
        return delegate.getGeneratedKeys();
    }

    public long getLargeMaxRows() throws java.sql.SQLException {
        return delegate.getLargeMaxRows();
    }

    public long getLargeUpdateCount() throws java.sql.SQLException {
        return delegate.getLargeUpdateCount();
    }

    public int getMaxFieldSize() throws java.sql.SQLException {
        return delegate.getMaxFieldSize();
    }

    public int getMaxRows() throws java.sql.SQLException {
        return delegate.getMaxRows();
    }

    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
        return delegate.getMetaData();
    }

    public boolean getMoreResults() throws java.sql.SQLException {
        return delegate.getMoreResults();
    }

    public boolean getMoreResults(int a0) throws java.sql.SQLException {
        return delegate.getMoreResults(a0);
    }

    public java.sql.ParameterMetaData getParameterMetaData() throws java.sql.SQLException {
        return delegate.getParameterMetaData();
    }

    public int getQueryTimeout() throws java.sql.SQLException {
        return delegate.getQueryTimeout();
    }

    public java.sql.ResultSet getResultSet() throws java.sql.SQLException {
        return delegate.getResultSet();
    }

    public int getResultSetConcurrency() throws java.sql.SQLException {
        return delegate.getResultSetConcurrency();
    }

    public int getResultSetHoldability() throws java.sql.SQLException {
        return delegate.getResultSetHoldability();
    }

    public int getResultSetType() throws java.sql.SQLException {
        return delegate.getResultSetType();
    }

    public int getUpdateCount() throws java.sql.SQLException {
        return delegate.getUpdateCount();
    }

    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return delegate.getWarnings();
    }

    public boolean isCloseOnCompletion() throws java.sql.SQLException {
        return delegate.isCloseOnCompletion();
    }

    public boolean isClosed() throws java.sql.SQLException {
        return delegate.isClosed();
    }

    public boolean isPoolable() throws java.sql.SQLException {
        return delegate.isPoolable();
    }

    public boolean isSimpleIdentifier(java.lang.String a0) throws java.sql.SQLException {
        return delegate.isSimpleIdentifier(a0);
    }

    public boolean isWrapperFor(java.lang.Class<?> a0) throws java.sql.SQLException {
        return delegate.isWrapperFor(a0);
    }

    public void setArray(int a0, java.sql.Array a1) throws java.sql.SQLException {
        delegate.setArray(a0, a1);
    }

    public void setAsciiStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
        delegate.setAsciiStream(a0, a1, a2);
    }

    public void setAsciiStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        delegate.setAsciiStream(a0, a1, a2);
    }

    public void setAsciiStream(int a0, java.io.InputStream a1) throws java.sql.SQLException {
        delegate.setAsciiStream(a0, a1);
    }

    public void setBigDecimal(int a0, java.math.BigDecimal a1) throws java.sql.SQLException {
        delegate.setBigDecimal(a0, a1);
    }

    public void setBinaryStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
        delegate.setBinaryStream(a0, a1, a2);
    }

    public void setBinaryStream(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        delegate.setBinaryStream(a0, a1, a2);
    }

    public void setBinaryStream(int a0, java.io.InputStream a1) throws java.sql.SQLException {
        delegate.setBinaryStream(a0, a1);
    }

    public void setBlob(int a0, java.io.InputStream a1, long a2) throws java.sql.SQLException {
        delegate.setBlob(a0, a1, a2);
    }

    public void setBlob(int a0, java.io.InputStream a1) throws java.sql.SQLException {
        delegate.setBlob(a0, a1);
    }

    public void setBlob(int a0, java.sql.Blob a1) throws java.sql.SQLException {
        delegate.setBlob(a0, a1);
    }

    public void setBoolean(int a0, boolean a1) throws java.sql.SQLException {
        delegate.setBoolean(a0, a1);
    }

    public void setByte(int a0, byte a1) throws java.sql.SQLException {
        delegate.setByte(a0, a1);
    }

    public void setBytes(int a0, byte[] a1) throws java.sql.SQLException {
        delegate.setBytes(a0, a1);
    }

    public void setCharacterStream(int a0, java.io.Reader a1, int a2) throws java.sql.SQLException {
        delegate.setCharacterStream(a0, a1, a2);
    }

    public void setCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        delegate.setCharacterStream(a0, a1, a2);
    }

    public void setCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException {
        delegate.setCharacterStream(a0, a1);
    }

    public void setClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        delegate.setClob(a0, a1, a2);
    }

    public void setClob(int a0, java.io.Reader a1) throws java.sql.SQLException {
        delegate.setClob(a0, a1);
    }

    public void setClob(int a0, java.sql.Clob a1) throws java.sql.SQLException {
        delegate.setClob(a0, a1);
    }

    public void setCursorName(java.lang.String a0) throws java.sql.SQLException {
        delegate.setCursorName(a0);
    }

    public void setDate(int a0, java.sql.Date a1, java.util.Calendar a2) throws java.sql.SQLException {
        delegate.setDate(a0, a1, a2);
    }

    public void setDate(int a0, java.sql.Date a1) throws java.sql.SQLException {
        delegate.setDate(a0, a1);
    }

    public void setDouble(int a0, double a1) throws java.sql.SQLException {
        delegate.setDouble(a0, a1);
    }

    public void setEscapeProcessing(boolean a0) throws java.sql.SQLException {
        delegate.setEscapeProcessing(a0);
    }

    public void setFetchDirection(int a0) throws java.sql.SQLException {
        delegate.setFetchDirection(a0);
    }

    public void setFetchSize(int a0) throws java.sql.SQLException {
        delegate.setFetchSize(a0);
    }

    public void setFloat(int a0, float a1) throws java.sql.SQLException {
        delegate.setFloat(a0, a1);
    }

    public void setInt(int a0, int a1) throws java.sql.SQLException {
        delegate.setInt(a0, a1);
    }

    public void setLargeMaxRows(long a0) throws java.sql.SQLException {
        delegate.setLargeMaxRows(a0);
    }

    public void setLong(int a0, long a1) throws java.sql.SQLException {
        delegate.setLong(a0, a1);
    }

    public void setMaxFieldSize(int a0) throws java.sql.SQLException {
        delegate.setMaxFieldSize(a0);
    }

    public void setMaxRows(int a0) throws java.sql.SQLException {
        delegate.setMaxRows(a0);
    }

    public void setNCharacterStream(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        delegate.setNCharacterStream(a0, a1, a2);
    }

    public void setNCharacterStream(int a0, java.io.Reader a1) throws java.sql.SQLException {
        delegate.setNCharacterStream(a0, a1);
    }

    public void setNClob(int a0, java.io.Reader a1, long a2) throws java.sql.SQLException {
        delegate.setNClob(a0, a1, a2);
    }

    public void setNClob(int a0, java.io.Reader a1) throws java.sql.SQLException {
        delegate.setNClob(a0, a1);
    }

    public void setNClob(int a0, java.sql.NClob a1) throws java.sql.SQLException {
        delegate.setNClob(a0, a1);
    }

    public void setNString(int a0, java.lang.String a1) throws java.sql.SQLException {
        delegate.setNString(a0, a1);
    }

    public void setNull(int a0, int a1, java.lang.String a2) throws java.sql.SQLException {
        delegate.setNull(a0, a1, a2);
    }

    public void setNull(int a0, int a1) throws java.sql.SQLException {
        delegate.setNull(a0, a1);
    }

    public void setObject(int a0, java.lang.Object a1, int a2, int a3) throws java.sql.SQLException {
        delegate.setObject(a0, a1, a2, a3);
    }

    public void setObject(int a0, java.lang.Object a1, int a2) throws java.sql.SQLException {
        delegate.setObject(a0, a1, a2);
    }

    public void setObject(int a0, java.lang.Object a1, java.sql.SQLType a2, int a3) throws java.sql.SQLException {
        delegate.setObject(a0, a1, a2, a3);
    }

    public void setObject(int a0, java.lang.Object a1, java.sql.SQLType a2) throws java.sql.SQLException {
        delegate.setObject(a0, a1, a2);
    }

    public void setObject(int a0, java.lang.Object a1) throws java.sql.SQLException {
        delegate.setObject(a0, a1);
    }

    public void setPoolable(boolean a0) throws java.sql.SQLException {
        delegate.setPoolable(a0);
    }

    public void setQueryTimeout(int a0) throws java.sql.SQLException {
        delegate.setQueryTimeout(a0);
    }

    public void setRef(int a0, java.sql.Ref a1) throws java.sql.SQLException {
        delegate.setRef(a0, a1);
    }

    public void setRowId(int a0, java.sql.RowId a1) throws java.sql.SQLException {
        delegate.setRowId(a0, a1);
    }

    public void setSQLXML(int a0, java.sql.SQLXML a1) throws java.sql.SQLException {
        delegate.setSQLXML(a0, a1);
    }

    public void setShort(int a0, short a1) throws java.sql.SQLException {
        delegate.setShort(a0, a1);
    }

    public void setString(int a0, java.lang.String a1) throws java.sql.SQLException {
        delegate.setString(a0, a1);
    }

    public void setTime(int a0, java.sql.Time a1, java.util.Calendar a2) throws java.sql.SQLException {
        delegate.setTime(a0, a1, a2);
    }

    public void setTime(int a0, java.sql.Time a1) throws java.sql.SQLException {
        delegate.setTime(a0, a1);
    }

    public void setTimestamp(int a0, java.sql.Timestamp a1, java.util.Calendar a2) throws java.sql.SQLException {
        delegate.setTimestamp(a0, a1, a2);
    }

    public void setTimestamp(int a0, java.sql.Timestamp a1) throws java.sql.SQLException {
        delegate.setTimestamp(a0, a1);
    }

    public void setURL(int a0, java.net.URL a1) throws java.sql.SQLException {
        delegate.setURL(a0, a1);
    }

    public void setUnicodeStream(int a0, java.io.InputStream a1, int a2) throws java.sql.SQLException {
        delegate.setUnicodeStream(a0, a1, a2);
    }

    public <T> T unwrap(java.lang.Class<T> a0) throws java.sql.SQLException {
        return delegate.unwrap(a0);
    }
}
