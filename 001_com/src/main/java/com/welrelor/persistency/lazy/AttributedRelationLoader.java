/*
 * Reads and writes a link table whose rows carry parent id, child id and an attribute string, and
 * loads an owner's children as a map from attribute to child. SQL strings are built on first use
 * from tableName() and keyColumn() and kept for the life of the loader, so both must return fixed
 * values. Only map loading is supported; loadList throws.
 */
package com.welrelor.persistency.lazy;

import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.SqlPersistentObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AttributedRelationLoader extends BaseLoader {
	String findSql;
	String deleteSql;
	String insertSql;
	String linkSql;
	String mapSql;
	private String countSql;
	
	/**
	 * This is cached from the first result set read, so every mapSql result is taken to have the
	 * same column count.
	 */
	int columnCount  = -1;

	protected boolean shouldRefresh() throws Exception {
		return false;
	}
	
	protected abstract Connection connection() throws Exception;
	protected abstract RecordStore getCache() throws Exception ;

	protected abstract String keyColumn() ;
	protected abstract String tableName() ;
	
	String getTableName() {
		return tableName();
	}

		void unlink(PersistentObject owner, SqlPersistentObject child) throws Exception {
			if (deleteSql == null) {
			   deleteSql = "DELETE FROM " + tableName() + " WHERE IDparent=? AND IDchild=?";
			}
		    PreparedStatement st = connection().prepareStatement(deleteSql);
		    st.setLong(1, owner.getId());
			st.setLong(2, child.getId());
			st.execute();
			// shouldRefresh is false here, so by default only the link row is deleted.
			if (shouldRefresh()) child.delete();
		}
		
		void linkWithAttr(PersistentObject owner, SqlPersistentObject child, String attr) throws Exception {
			if (insertSql == null) {
			   // Values bind by position (parent id, child id, attribute), so the table's columns
			   // must be in that order.
			   insertSql = "INSERT INTO " + tableName() + " VALUES (?,?,?)";
			}
			PreparedStatement st = connection().prepareStatement(insertSql);
		    st.setLong(1, owner.getId());
		    st.setLong(2, child.getId());
		    st.setString(3, attr);
			 st.execute();
		}

		private int getColumnCount2(ResultSet rs) throws SQLException {
			if (columnCount == -1) {
				columnCount = rs.getMetaData().getColumnCount();
			}
			return columnCount;
		}
		public Map loadMap(PersistentObject owner) throws Exception {
			HashMap items = new HashMap();
			ResultSet rs;
		    Connection c = connection();
			try {
			    PreparedStatement st = c.prepareStatement(mapSql());
			    st.setLong(1, owner.getId());
				rs = st.executeQuery();
				
			} catch (SQLException e) {
				// The SQL text is printed before the exception is passed on, to show which query
				// failed.
				System.out.println("Failed SQL query:" + mapSql());
				throw e;
			}
			try {
			while (rs.next()) {
				// readObject takes the child id from the first column.
				SqlPersistentObject child = readObject(rs);

				// the attribute is the last column of the row
				items.put(rs.getString(getColumnCount2(rs)), child);
				 
		    }
			} finally {
				rs.close();
			}
			return items;
			
		}
		public List loadList(PersistentObject owner) throws Exception {
			throw new Exception("Not implemented");
		}
		
		String countSql() throws Exception {
			if (countSql == null) {
				countSql = "SELECT COUNT(*) FROM " + tableName() + " WHERE IDparent= ?";
			}
			return countSql;
		}
		
		String mapSql() throws Exception {
			if (mapSql == null) {
				String key = keyColumn();
				String table = tableName();
				// keyColumn() serves as the child table name. With keyColumn() "Item" and
				// tableName() "ItemAttr" this gives SELECT Item.*, ItemAttr.attr FROM Item,
				// ItemAttr WHERE Item.ID=ItemAttr.IDchild AND ItemAttr.IDparent= ?, which puts
				// attr last.
				mapSql = "SELECT " + key + ".*," + " " + table + ".attr FROM " + key + ", " + table +
				" WHERE " + key + ".ID=" + table + ".IDchild AND " + table + ".IDparent= ?";
			}
			return mapSql;
		}
		
		String findSql() throws Exception {
			if (findSql == null) {
				String key = keyColumn();
				String table = tableName();
				// The child id binds first and the parent id second, the order findChild uses.
				findSql = "SELECT " + key + ".*," + " " + table + ".attr FROM " + key + ", " + table +
				" WHERE " + key + ".ID= ? AND " + key + ".ID=" + table + ".IDchild AND " + table + ".IDparent= ?";
			}
			return findSql;
		}
	}
