package com.welrelor.util.db;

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

/**
 * A Wrapper for a java.sql.PreparedStatement
 * whose main purpose is allowing the execution of
 * multiple queries using the same prepared statement
 * in a non-sequential manner.
 * <br><br>
 * This wrapper stores the parameters inserted
 * into the java.sql.PreparedStatement
 * until the method executeQuery, executeUpdate or execute
 * is called. When this happens, the
 * java.sql.PreparedStatement parameters
 * are set using the inserted parameters before
 * proceeding with the execution, guaranteeing that
 * the parameters will be correct, regardless of the
 * previous execution or any intermediate tasks.
 */
public class BufferedStatement extends PreparedStatementWrapper implements PreparedStatement {

    private Vector parameters = new Vector();

    private static final Object nullBigDecimal = new Object();
    private static final Object nullString = new Object();
    private static final Object nullTime = new Object();
    private static final Object nullTimestamp = new Object();
    private static final Object nullDate = new Object();
    private static final Object nullUrl = new Object();
    private static final Object nullBytes = new Object();
    private static final Object nullObject = new Object();


    /**
     * Constructor
     *
     * @param statement The java.sql.PreparedStatement
     * to be wrapped by this wrapper.
     */
    public BufferedStatement(PreparedStatement statement) {
        super(statement);
    }



    /**
     * Inserts in the java.sql.PreparedStatement all
     * parameters already set in the wrapper.
     *
     * @throws SQLException if an exception occurs
     * while setting the parameters.
     */
    protected void bindParameters() throws SQLException {
        int i = 0;
        for (int size = parameters.size(); i < size; i++) {

            Object param = parameters.get(i);

            if (param instanceof Long) super.setLong(i+1, ((Long)param).longValue());
            else if (param instanceof Integer) super.setInt(i+1, ((Integer)param).intValue());
            else if (param instanceof String) super.setString(i+1, (String)param);
            else if (param instanceof Date) super.setDate(i+1, (Date)param);
            else if (param instanceof Boolean) super.setBoolean(i+1, ((Boolean)param).booleanValue());
            else if (param instanceof Timestamp) super.setTimestamp(i+1, (Timestamp)param);
            else if (param instanceof Time) super.setTime(i+1, (Time)param);
            else if (param instanceof Float) super.setFloat(i+1, ((Float)param).floatValue());
            else if (param instanceof Double) super.setDouble(i+1, ((Double)param).doubleValue());
            else if (param instanceof URL) super.setURL(i+1, (URL)param);
            else if (param instanceof Byte) super.setByte(i+1, ((Byte)param).byteValue());
            else if (param instanceof BigDecimal) super.setBigDecimal(i+1, (BigDecimal)param);
            else if (param instanceof byte[]) super.setBytes(i+1, (byte[])param);
            else if (param == nullString) super.setString(i+1, null);
            else if (param == nullBigDecimal) super.setBigDecimal(i+1, null);
            else if (param == nullDate) super.setDate(i+1, null);
            else if (param == nullTimestamp) super.setTimestamp(i+1, null);
            else if (param == nullTime) super.setTime(i+1, null);
            else if (param == nullBytes) super.setBytes(i+1, null);
            else if (param == nullUrl) super.setURL(i+1, null);
            else if (param == nullObject) super.setObject(i+1, null);
            else super.setObject(i+1, param);
        }
    }



    /**
     * Inserts in the java.sql.PreparedStatement all
     * parameters already set in the wrapper and executes
     * the java.sql.PreparedStatement.executeQuery() method,
     * after which clears the parameters from the
     * java.sql.PreparedStatement so that a future execution
     * will not work using the same parameters.
     *
     * @returns The ResultSet from the executed
     * java.sql.PreparedStatement.
     */
    public ResultSet executeQuery() throws SQLException {
        bindParameters();
        ResultSet result = super.executeQuery();
        clearParameters();
        return result;
    }



    /**
     * Inserts in the java.sql.PreparedStatement all
     * parameters already set in the wrapper and executes
     * the java.sql.PreparedStatement.executeUpdate() method,
     * after which clears the parameters from the
     * java.sql.PreparedStatement so that a future execution
     * will not work using the same parameters.
     *
     * @returns The update count from the executed
     * java.sql.PreparedStatement.
     */
    public int executeUpdate() throws SQLException {
        bindParameters();
        int updateCount = super.executeUpdate();
        clearParameters();
        return updateCount;
    }


    private void storeParameter(int index, Object param) {
        index--;
        // only grow, so that parameters set at higher indexes are kept
        if (parameters.size() < index + 1) parameters.setSize(index + 1);
        parameters.set(index, param);
    }


    public void setInt(int i, int param) throws SQLException { storeParameter(i, new Integer(param)); }
    public void setLong(int i, long param) throws SQLException { storeParameter(i, new Long(param)); }
    public void setBoolean(int i, boolean param) throws SQLException { storeParameter(i, new Boolean(param)); }
    public void setByte(int i, byte param) throws SQLException { storeParameter(i, new Byte(param)); }
    public void setFloat(int i, float param) throws SQLException { storeParameter(i, new Float(param)); }
    public void setDouble(int i, double param) throws SQLException { storeParameter(i, new Double(param)); }


    public void setBigDecimal(int i, BigDecimal param) throws SQLException {
        if (null == param) storeParameter(i, nullBigDecimal); else storeParameter(i, param);
    }

    public void setString(int i, String param) throws SQLException {
        if (null == param) storeParameter(i, nullString); else storeParameter(i, param);
    }


    public void setBytes(int i, byte[] param) throws SQLException {
        if (null == param) storeParameter(i, nullBytes); else storeParameter(i, param);
    }

    public void setDate(int i, Date param) throws SQLException {
        if (null == param) storeParameter(i, nullDate); else storeParameter(i, param);
    }

    public void setTime(int i, Time param) throws SQLException {
        if (null == param) storeParameter(i, nullTime); else storeParameter(i, param);
    }

    public void setTimestamp(int i, Timestamp param) throws SQLException {
        if (null == param) storeParameter(i, nullTimestamp); else storeParameter(i, param);
    }

    public void setURL(int i, URL param) throws SQLException {
        if (null == param) storeParameter(i, nullUrl); else storeParameter(i, param);
    }

    public void setObject(int i, Object param) throws SQLException {
        if (null == param) storeParameter(i, nullObject); else storeParameter(i, param);
    }


    /** Clears all stored parameters and invokes
     * super.clearParameters for convenience
     */
    public void clearParameters() throws SQLException {
        parameters.clear();
        super.clearParameters();
    }


    /**
     * Inserts in the java.sql.PreparedStatement all
     * parameters already set in the wrapper and executes
     * the java.sql.PreparedStatement.execute() method,
     * after which clears the parameters from the
     * java.sql.PreparedStatement so that a future execution
     * will not work using the same parameters.
     *
     * @see java.sql.PreparedStatement.execute
     */
    public boolean execute() throws SQLException {
        bindParameters();
        boolean result = super.execute();
        clearParameters();
        return result;
    }


    private static final String[] messages = new String[] {
        decodeChars(encodeChars("")), //0
        decodeChars(encodeChars("")), //1
        decodeChars(encodeChars("")), //2
        decodeChars(encodeChars("")), //3
        decodeChars(encodeChars("")), //4
        decodeChars(encodeChars("")), //5
        decodeChars(encodeChars("")), //6
        decodeChars(encodeChars("")), //7
        decodeChars(encodeChars("")), //8
        decodeChars(encodeChars("")), //9
        decodeChars(encodeChars("")), //10
        decodeChars(encodeChars("")), //11
        decodeChars(encodeChars("")), //12
        decodeChars(encodeChars("")), //13
        decodeChars(encodeChars("")), //14
        decodeChars(encodeChars("")), //15
        decodeChars(encodeChars("")), //16
        decodeChars(encodeChars("")), //17
        decodeChars(encodeChars("")), //18
        };



    public ResultSet executeQuery(String sql) throws SQLException {
        bindParameters();
        ResultSet result = super.executeQuery(sql);
        clearParameters();
        return result;
    }

    public int executeUpdate(String sql) throws SQLException {
        bindParameters();
        int updateCount = super.executeUpdate(sql);
        clearParameters();
        return updateCount;
    }

    public void setShort(int index, short value) throws SQLException { throw new UnsupportedOperationException(messages[6]); }
    public void setNull(int index, int sqlType) throws SQLException { throw new UnsupportedOperationException(messages[16]); }
    public void setAsciiStream(int index, InputStream stream, int length) throws SQLException { throw new UnsupportedOperationException(messages[2]); }
    public void setUnicodeStream(int index, InputStream stream, int length) throws SQLException { throw new UnsupportedOperationException(messages[3]); }
    public void setBinaryStream(int index, InputStream stream, int length) throws SQLException { throw new UnsupportedOperationException(messages[9]); }
    public void setObject(int index, Object value, int targetSqlType, int scale) throws SQLException { throw new UnsupportedOperationException(messages[13]); }
    public void setObject(int index, Object value, int targetSqlType) throws SQLException { throw new UnsupportedOperationException(messages[13]); }


    public boolean execute(String sql) throws SQLException {
    bindParameters();
    boolean result = super.execute(sql);
    clearParameters();
    return result;
                                    }
    public void addBatch() throws SQLException { throw new UnsupportedOperationException(messages[1]); }
    public void setCharacterStream(int index, Reader reader, int length) throws SQLException { throw new UnsupportedOperationException(messages[0]); }
    public void setRef(int index, Ref ref) throws SQLException { throw new UnsupportedOperationException(messages[17]); }
    public void setBlob(int index, Blob blob) throws SQLException { throw new UnsupportedOperationException(messages[7]); }
    public void setClob(int index, Clob clob) throws SQLException { throw new UnsupportedOperationException(messages[8]); }
    public void setArray(int index, Array array) throws SQLException { throw new UnsupportedOperationException(messages[11]); }
    public void setDate(int index, Date date, Calendar calendar) throws SQLException { throw new UnsupportedOperationException(messages[5]); }
    public void setTime(int index, Time time, Calendar calendar) throws SQLException { throw new UnsupportedOperationException(messages[18]); }
    public void setTimestamp(int index, Timestamp timestamp, Calendar calendar) throws SQLException { throw new UnsupportedOperationException(messages[15]); }
    public void setNull(int index, int sqlType, String typeName) throws SQLException { throw new UnsupportedOperationException(messages[16]); }
    public void addBatch(String sql) throws SQLException { throw new UnsupportedOperationException(messages[1]); }  
    public void clearBatch() throws SQLException { throw new UnsupportedOperationException(messages[12]); }
    public int[] executeBatch() throws SQLException { throw new UnsupportedOperationException(messages[14]); }
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { throw new UnsupportedOperationException(messages[4]); }
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw new UnsupportedOperationException(messages[4]); }
    public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw new UnsupportedOperationException(messages[4]); }
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { throw new UnsupportedOperationException(messages[10]); }  
    public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw new UnsupportedOperationException(messages[10]); }
    public boolean execute(String sql, String[] columnNames) throws SQLException { throw new UnsupportedOperationException(messages[10]); }
    private static char[] encodeChars(String msg) {
        char[] cmsg = msg.toCharArray();
        if (cmsg.length<2) cmsg[0]=(char)(cmsg[0]^'\u0007');
        return cmsg;
    }
    private static String decodeChars(char[] cmsg) {
        int j = cmsg.length;
        for (int i=0; j>i; i++) {
            cmsg[i]=(char)(cmsg[i]^(i%5==0?'\u006A':i%5==1?'\u0037':i%5==2?'\u006C':i%5==3?'\u0034':'\u0007'));
        }
        return new String(cmsg).intern();
    }
}
