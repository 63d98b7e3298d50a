package com.welrelor.util.jdbc;

/**
 * A Connection that hands every call to another one (the delegate); subclasses
 * override the calls they change.
 */
public class DelegatingConnection implements java.sql.Connection {
    protected java.sql.Connection delegate;

    public DelegatingConnection(java.sql.Connection delegate) {
        this.delegate = delegate;
    }

    public void abort(java.util.concurrent.Executor a0) throws java.sql.SQLException {
        delegate.abort(a0);
    }

    public void beginRequest() throws java.sql.SQLException {
        delegate.beginRequest();
    }

    public void clearWarnings() throws java.sql.SQLException {
        delegate.clearWarnings();
    }

    public void close() throws java.sql.SQLException {
        delegate.close();
    }

    public void commit() throws java.sql.SQLException {
        delegate.commit();
    }

    public java.sql.Array createArrayOf(java.lang.String a0, java.lang.Object[] a1) throws java.sql.SQLException {
        return delegate.createArrayOf(a0, a1);
    }

    public java.sql.Blob createBlob() throws java.sql.SQLException {
        return delegate.createBlob();
    }

    public java.sql.Clob createClob() throws java.sql.SQLException {
        return delegate.createClob();
    }

    public java.sql.NClob createNClob() throws java.sql.SQLException {
        return delegate.createNClob();
    }

    public java.sql.SQLXML createSQLXML() throws java.sql.SQLException {
        return delegate.createSQLXML();
    }

    public java.sql.Statement createStatement() throws java.sql.SQLException {
        return delegate.createStatement();
    }

    public java.sql.Statement createStatement(int a0, int a1, int a2) throws java.sql.SQLException {
        return delegate.createStatement(a0, a1, a2);
    }

    public java.sql.Statement createStatement(int a0, int a1) throws java.sql.SQLException {
        return delegate.createStatement(a0, a1);
    }

    public java.sql.Struct createStruct(java.lang.String a0, java.lang.Object[] a1) throws java.sql.SQLException {
        return delegate.createStruct(a0, a1);
    }

    public void endRequest() throws java.sql.SQLException {
        delegate.endRequest();
    }

    public boolean getAutoCommit() throws java.sql.SQLException {
        return delegate.getAutoCommit();
    }

    public java.lang.String getCatalog() throws java.sql.SQLException {
        return delegate.getCatalog();
    }

    public java.util.Properties getClientInfo() throws java.sql.SQLException {
        return delegate.getClientInfo();
    }

    public java.lang.String getClientInfo(java.lang.String a0) throws java.sql.SQLException {
        return delegate.getClientInfo(a0);
    }

    public int getHoldability() throws java.sql.SQLException {
        return delegate.getHoldability();
    }

    public java.sql.DatabaseMetaData getMetaData() throws java.sql.SQLException {
        return delegate.getMetaData();
    }

    public int getNetworkTimeout() throws java.sql.SQLException {
        return delegate.getNetworkTimeout();
    }

    public java.lang.String getSchema() throws java.sql.SQLException {
        return delegate.getSchema();
    }

    public int getTransactionIsolation() throws java.sql.SQLException {
        return delegate.getTransactionIsolation();
    }

    public java.util.Map<java.lang.String, java.lang.Class<?>> getTypeMap() throws java.sql.SQLException {
        return delegate.getTypeMap();
    }

    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        return delegate.getWarnings();
    }

    public boolean isClosed() throws java.sql.SQLException {
        return delegate.isClosed();
    }

    public boolean isReadOnly() throws java.sql.SQLException {
        return delegate.isReadOnly();
    }

    public boolean isValid(int a0) throws java.sql.SQLException {
        return delegate.isValid(a0);
    }

    public boolean isWrapperFor(java.lang.Class<?> a0) throws java.sql.SQLException {
        return delegate.isWrapperFor(a0);
    }

    public java.lang.String nativeSQL(java.lang.String a0) throws java.sql.SQLException {
        return delegate.nativeSQL(a0);
    }

    public java.sql.CallableStatement prepareCall(java.lang.String a0, int a1, int a2, int a3) throws java.sql.SQLException {
        return delegate.prepareCall(a0, a1, a2, a3);
    }

    public java.sql.CallableStatement prepareCall(java.lang.String a0, int a1, int a2) throws java.sql.SQLException {
        return delegate.prepareCall(a0, a1, a2);
    }

    public java.sql.CallableStatement prepareCall(java.lang.String a0) throws java.sql.SQLException {
        return delegate.prepareCall(a0);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int[] a1) throws java.sql.SQLException {
        return delegate.prepareStatement(a0, a1);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, java.lang.String[] a1) throws java.sql.SQLException {
        return delegate.prepareStatement(a0, a1);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1, int a2, int a3) throws java.sql.SQLException {
        return delegate.prepareStatement(a0, a1, a2, a3);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1, int a2) throws java.sql.SQLException {
        return delegate.prepareStatement(a0, a1, a2);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0, int a1) throws java.sql.SQLException {
        return delegate.prepareStatement(a0, a1);
    }

    public java.sql.PreparedStatement prepareStatement(java.lang.String a0) throws java.sql.SQLException {
        return delegate.prepareStatement(a0);
    }

    public void releaseSavepoint(java.sql.Savepoint a0) throws java.sql.SQLException {
        delegate.releaseSavepoint(a0);
    }

    public void rollback() throws java.sql.SQLException {
        delegate.rollback();
    }

    public void rollback(java.sql.Savepoint a0) throws java.sql.SQLException {
        delegate.rollback(a0);
    }

    public void setAutoCommit(boolean a0) throws java.sql.SQLException {
        delegate.setAutoCommit(a0);
    }

    public void setCatalog(java.lang.String a0) throws java.sql.SQLException {
        delegate.setCatalog(a0);
    }

    public void setClientInfo(java.lang.String a0, java.lang.String a1) throws java.sql.SQLClientInfoException {
        delegate.setClientInfo(a0, a1);
    }

    public void setClientInfo(java.util.Properties a0) throws java.sql.SQLClientInfoException {
        delegate.setClientInfo(a0);
    }

    public void setHoldability(int a0) throws java.sql.SQLException {
        delegate.setHoldability(a0);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws java.sql.SQLException {
        delegate.setNetworkTimeout(a0, a1);
    }

    public void setReadOnly(boolean a0) throws java.sql.SQLException {
        delegate.setReadOnly(a0);
    }

    public java.sql.Savepoint setSavepoint() throws java.sql.SQLException {
        return delegate.setSavepoint();
    }

    public java.sql.Savepoint setSavepoint(java.lang.String a0) throws java.sql.SQLException {
        return delegate.setSavepoint(a0);
    }

    public void setSchema(java.lang.String a0) throws java.sql.SQLException {
        delegate.setSchema(a0);
    }

    public void setShardingKey(java.sql.ShardingKey a0, java.sql.ShardingKey a1) throws java.sql.SQLException {
        delegate.setShardingKey(a0, a1);
    }

    public void setShardingKey(java.sql.ShardingKey a0) throws java.sql.SQLException {
        delegate.setShardingKey(a0);
    }

    public boolean setShardingKeyIfValid(java.sql.ShardingKey a0, int a1) throws java.sql.SQLException {
        return delegate.setShardingKeyIfValid(a0, a1);
    }

    public boolean setShardingKeyIfValid(java.sql.ShardingKey a0, java.sql.ShardingKey a1, int a2) throws java.sql.SQLException {
        return delegate.setShardingKeyIfValid(a0, a1, a2);
    }

    public void setTransactionIsolation(int a0) throws java.sql.SQLException {
        delegate.setTransactionIsolation(a0);
    }

    public void setTypeMap(java.util.Map<java.lang.String, java.lang.Class<?>> a0) throws java.sql.SQLException {
        delegate.setTypeMap(a0);
    }

    public <T> T unwrap(java.lang.Class<T> a0) throws java.sql.SQLException {
        return delegate.unwrap(a0);
    }
}
