package com.welrelor.persistency;

import com.welrelor.persistency.lists.StringList;
import com.welrelor.util.ChainedException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps the object to one table whose first column is ID. Column names come from
 * collectFieldNames(), and the SQL built from them is kept in the TableInfo.
 */
public abstract class SqlPersistentObject extends PersistentObject {

	protected abstract TableInfo getTableInfo();

	/**
	 * Collects the names of all the fields that are persisted for this object.
	 * The ID field is always collected first.
	 * This is basically a list of all the fields in the DB table.
	 * <b>Note </b>that you have to keep the field list consistent with your
	 * read(), write() methods, otherwise you're likely to get empty or even
	 * invalid data.  <br>
	 * @param v Holds the list of collected field names.
	 */
	protected void collectFieldNames(FieldNameVisitor v) {
		// Overrides must call this first so ID stays at index 0, then add the remaining columns in
		// table order.
		v.addFieldName("ID");
    }

	/**
	 * Returns table name associated with this object.
	 */
	protected abstract String getTableName();

	/**
	 * Reads the fields of this object that follow the ID.
	 * The baseclass registers the object and sets its state.
	 */
	protected void readFields(PersistentReader reader) throws Exception {
		//do nothing
    }

	/**
	 * Writes this object's data to the specified writer, prior to
	 * inserting or updating the row.
	 * <b>Note:</b> The values should be serialized in the same order
	 * returned by collectFieldNames().
	 * @param writer receives the field values
	 */
	protected void writeFields(PersistentWriter writer) throws Exception {
		//do nothing
    }


	protected void deleteRow(Connection conn) throws Exception {
		TableInfo info = this.ensureTableInfo();
		PreparedStatement ps = conn.prepareStatement(info.deleteSql);
		long id = this.getId();
		ps.setLong(1, id);
		try{
			// Exactly one row must be removed. Zero or several rows are reported together with the
			// class name and the SQL.
			if (ps.executeUpdate() != 1)
				throw new SQLException("Couldn't find the row to delete, ID=" + id);
		} catch (SQLException ex) {
			throw new ChainedException("[" + this.getClass().getName() + "]["
				+ info.deleteSql + ']',
				ex);
		}

    }

    public void readRowAt(ResultSet rs, int indexNoID) throws Exception {
		this.readRecord(new ResultSetReader(rs, indexNoID), indexNoID);
    }

    /**
     * noIDIndex is the column holding the ID. Each read advances one column, so the index must
     * move by fieldCount. For example, starting at 1 with ID, NAME, AGE it ends at 4, and 4 - 1 =
     * 3.
     */
    public void readRecord(PersistentReader p, int noIDIndex) throws Exception {
		this.setId(p.readLong());
        this.readFields(p);

        if (p.getColumnIndex() - noIDIndex != this.ensureTableInfo().fieldCount)
            throw new Exception("The number of fields read by read() does not match the length" +
                                " of the getFieldNames() array\n" +
                                "Make sure you call super.read(reader)");

		// Once loaded, the object is registered in the session and marked PERSISTENT.
		getSession().save(this);
		this.setState(PERSISTENT);
    }

    public void readRow(ResultSet rs) throws Exception {
        this.readRowAt(rs,1);
    }

    /**
     * The object of a row that a query outside this framework reads (003's statements): the one
     * the session already holds under the row's id, else this one, read from the row.
     */
    public SqlPersistentObject loadFromRow(ResultSet rs) throws Exception {
        SqlPersistentObject held = (SqlPersistentObject) getSession().load(rs.getLong(1));
        if (held != null)
            return held;
        this.readRow(rs);
        return this;
    }

    protected void loadRow(Connection conn, long idv) throws Exception {
        // SELECT * returns columns in table order, so ID must be the first table column for
        // readRow().
        PreparedStatement st = conn.prepareStatement(this.ensureTableInfo().selectSql);
        st.setLong(1, idv);
		ResultSet rs = st.executeQuery();
        try {
        if (!rs.next())
            throw new ObjectNotFoundException(getTableName(),idv);

        this.readRow(rs);
        } finally {
        rs.close();
        }
    }

	protected void updateRow(Connection conn) throws Exception {
		TableInfo info = this.ensureTableInfo();
        PreparedStatement ps = conn.prepareStatement(info.updateSql);
        // Fields are bound first and the ID last, matching UPDATE ... SET ... WHERE ID= ?.
        PreparedStatementWriter w = new PreparedStatementWriter(ps,1);
        this.writeFields(w);
        long idv = this.getId();
        w.writeLong(idv);

        // writeFields() must bind fieldCount - 1 values. For ID, NAME, AGE it binds 1 and 2, the
        // ID goes to 3, and the next index is 4.
        if (w.nextIndex() != info.fieldCount + 1)
            throw new Exception("The number of fields written by write() does not match the length" +
                                " of the getFieldNames() array\n" +
                                "Make sure you call super.write(writer)");

        try{
			if (ps.executeUpdate() !=1)
				throw new SQLException("Couldn't find the row to update, ID="+idv);

        } catch (SQLException ex) {
			throw new ChainedException("[" + this.getClass().getName() + "]["
				+ info.updateSql + ']',
				ex);
		}
	}

    protected void insertRow(Connection conn) throws Exception {
        TableInfo info = this.ensureTableInfo();

        PreparedStatement ps = conn.prepareStatement(info.insertSql);
        PreparedStatementWriter w = new PreparedStatementWriter(ps,1);
        // INSERT has no column list, so values go in table column order: ID first, then the
        // fields.
        w.writeLong(this.getId());
        this.writeFields(w);

        if (w.nextIndex() != info.fieldCount + 1)
            throw new Exception("[" + this.getClass().getName() + "]"
								+ " The number of fields written by write() does not match the length" +
                                " of the getFieldNames() array\n" +
                                "Make sure you call super.write(writer)");
        try{
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new ChainedException("[" + this.getClass().getName() + "]["
				+ info.insertSql
				+ "][ID=" + this.getId() + "]["
				+ "Thread=" + Thread.currentThread().getName()
				+ ']',
				ex);
		}
    }

	/**
	 * This empty array only tells toArray() the element type.
	 */
	private static String [] NO_FIELD_NAMES = new String[0];

	private String [] buildFieldNames(){
		StringList l = new StringList();
		this.collectFieldNames(l);
		return (String [])l.toArray(NO_FIELD_NAMES);
	}

	private void buildSelectSql(TableInfo info) {
        info.selectSql=("SELECT * FROM " + this.getTableName() + " WHERE ID= ?");
    }

    private void buildDeleteSql(TableInfo info) {
        info.deleteSql=("DELETE FROM " + this.getTableName() + " WHERE ID= ?");
    }

    private void buildUpdateSql(TableInfo info) {
        StringBuffer b = new StringBuffer();
        b.append("UPDATE ");
        b.append(this.getTableName());
        b.append(" SET ");
        // k starts at 1 to skip ID. For ID, NAME, AGE this gives UPDATE T SET NAME= ? , AGE= ?
        // WHERE ID= ?.
        for (int k=1; k<info.fieldCount; k++){
            if (k!=1)
                b.append(" , ");
            b.append(info.fieldNames[k]);
            b.append("= ?");
        }
        b.append(" WHERE ID= ?");
        info.updateSql=b.toString();
	}

    private void buildInsertSql(TableInfo info) {
        StringBuffer b = new StringBuffer();
        b.append("INSERT INTO ");
        b.append(this.getTableName());
        b.append(" VALUES (");

        // There is one placeholder per field including ID, so three fields give VALUES (?,?,?).
        for (int k=0; k<info.fieldCount; k++){
            b.append('?');
            if (k<info.fieldCount-1)
                b.append(',');
        }

        b.append(')');
        info.insertSql=b.toString();
    }

	private synchronized void initTableInfo(TableInfo info) {
		info.fieldNames = this.buildFieldNames();
        info.fieldCount = info.fieldNames.length;
		this.buildInsertSql(info);
		this.buildUpdateSql(info);
		this.buildDeleteSql(info);
		this.buildSelectSql(info);
	}

	/**
	 * The TableInfo is filled on first use; a null insertSql means it has not been built yet.
	 */
	private TableInfo ensureTableInfo() {
		TableInfo info = this.getTableInfo();
		synchronized (info) {
			if (info.insertSql==null)
				this.initTableInfo(info);
		}
		return info;
	}
}
