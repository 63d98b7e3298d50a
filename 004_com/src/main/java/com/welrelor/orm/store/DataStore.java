package com.welrelor.orm.store;

import com.welrelor.db.DbRecord;
import com.welrelor.db.PersistentObject;
import com.welrelor.db.RecordSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The records of the table getName() that hang on one owner record: the column getKind() holds
 * the owner's id (the page that readPage reads and assignPage sets). A record that the session
 * already holds is taken from there.
 */
public abstract class DataStore {

	protected abstract RecordSession session() throws Exception;

	protected abstract Connection connection() throws Exception;

	protected abstract DbRecord newRecord() throws Exception;

	protected abstract String getName();

	protected abstract String getKind();

	public List loadRecords(PersistentObject owner) throws Exception {
		PreparedStatement st = connection().prepareStatement(
				"SELECT * FROM " + getName() + " WHERE " + getKind() + " = ?");
		try {
			st.setLong(1, owner.getId());
			ResultSet rs = st.executeQuery();
			List records = new ArrayList();
			while (rs.next()) {
				long id = rs.getLong(1);
				PersistentObject record = session().findRecord(id);
				if (record == null) {
					DbRecord read = newRecord();
					read.readFrom(rs, id);
					record = read;
				}
				records.add(record);
			}
			return records;
		} finally {
			st.close();
		}
	}
}
