/*
 * Loads children linked to an owner through a separate link table of parent and child id pairs,
 * with the children's rows in tableName(). link inserts a pair at once, while unlink prepares the
 * delete and passes it to the cache as a StatementRecord. shouldRefresh is false by default, so
 * unlinking leaves the child row in place.
 */
package com.welrelor.persistency.lazy;

import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.persistency.StatementRecord;
import com.welrelor.util.ChainedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class RelationLoader extends BaseLoader implements ListLoader {
	String findSql;
	String deleteSql;
	String insertSql;
	String listSql;
	private String countSql;
	
	protected boolean shouldRefresh() throws Exception {
		return false;
	}
	protected abstract Connection connection() throws Exception;
	protected abstract RecordStore getCache() throws Exception ;

	protected abstract String tableName() ;
	protected abstract String linkTableName() ;

		// the delete is handed to the cache instead of being executed directly
		void unlink(PersistentObject owner, SqlPersistentObject child) throws Exception {
			if (deleteSql == null) {
			   deleteSql = "DELETE FROM " + linkTableName() + " WHERE IDparent=? AND IDchild=?";
			}
		    PreparedStatement st = connection().prepareStatement(deleteSql);
		    st.setLong(1, owner.getId());
			st.setLong(2, child.getId());
			StatementRecord record = new StatementRecord(st, deleteSql, 1);
			getCache().insert(record);
			if (shouldRefresh()) child.delete();
		}
		void link(PersistentObject owner, SqlPersistentObject child) throws Exception {
			if (insertSql == null) {
			   // Values bind by position, so the link table's columns must be parent id then child
			   // id.
			   insertSql = "INSERT INTO " + linkTableName() + " VALUES (?,?)";
			}
			PreparedStatement st = connection().prepareStatement(insertSql);
		    st.setLong(1, owner.getId());
		    st.setLong(2, child.getId());
			 st.executeUpdate();
		}
		
		public List loadList(PersistentObject owner) throws Exception {
			ArrayList items = new ArrayList();
		    PreparedStatement st = connection().prepareStatement(listSql());
		    st.setLong(1, owner.getId());
			ResultSet rs;
			try {
				rs = st.executeQuery();
				
			} catch (SQLException e) {
				throw new ChainedException("[" + listSql() + "]", e);
			}
			try {
			while (rs.next()) {
				// Rows come back in whatever order the database returns them, since the query has
				// no ORDER BY.
				items.add(readObject(rs));
				 
		    }
			} finally {
				rs.close();
			}
			return items;
		}
		
		String countSql() throws Exception {
			if (countSql == null) {
				// This counts link rows, so the result matches the list length only when each pair
				// appears once and each child row exists.
				countSql = "SELECT COUNT(*) FROM " + linkTableName() + " WHERE IDparent= ?";
			}
			return countSql;
		}
		
		String listSql() throws Exception {
			if (listSql == null) {
				String table = tableName();
				// With tableName() "Item" and linkTableName() "ItemLink" this is SELECT * FROM
				// Item WHERE ID IN (SELECT IDchild FROM ItemLink WHERE IDparent= ?).
				listSql = "SELECT * FROM " + table +
				" WHERE ID IN (SELECT IDchild FROM " + linkTableName() + " WHERE IDparent= ?)";
			}
			return listSql;
		}
		
		String findSql() throws Exception {
			if (findSql == null) {
				String table = tableName();
				// findChild binds the child id first and the owner id second.
				findSql = "SELECT * FROM " + table +
				" WHERE ID IN (SELECT IDchild FROM " + linkTableName() + " WHERE ID= ? AND IDparent= ?)";
			}
			return findSql;
		}
	}
