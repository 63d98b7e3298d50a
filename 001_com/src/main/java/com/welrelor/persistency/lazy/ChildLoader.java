/*
 * Loads children that point to their parent through a column in their own table, named by
 * keyColumn(). Linking and unlinking change the child's parent id through setParentId rather than
 * running SQL here. Because shouldRefresh is true by default, unlinking also deletes the child.
 */
package com.welrelor.persistency.lazy;

import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.util.ChainedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class ChildLoader extends BaseLoader implements ListLoader {
	private String listSql;
	private String findSql;
	private String cachedSql;
	private String countSql;
	
	protected abstract long getParentId(PersistentObject owner) throws Exception;
	protected abstract void setParentId(PersistentObject owner, long id) throws Exception;
	
	protected abstract Connection connection() throws Exception;
	protected abstract RecordStore getCache() throws Exception ;

	protected abstract String keyColumn() ;
	protected abstract String tableName() ;
	
		public List loadList(PersistentObject owner) throws Exception {
			ArrayList items = new ArrayList();
		    PreparedStatement st = connection().prepareStatement(buildListSql());
		    st.setLong(1, owner.getId());
		    ResultSet rs;
			try {
				rs = st.executeQuery();
				
			} catch (SQLException e) {
				// The failing SQL text goes into the message of the wrapping exception.
				throw new ChainedException("[" + buildListSql() + "]", e);
			}
			try {
			while (rs.next()) {
				SqlPersistentObject child = readObject(rs);
				items.add(child);
				 
		    }
			} finally {
				rs.close();
			}
			return items;
		}
		
		// detaches the child by clearing its parent id
		void unlink(PersistentObject owner, SqlPersistentObject child) throws Exception {
			setParentId(child, 0);
			// shouldRefresh returns true unless overridden, so an unlinked child is deleted as
			// well.
			if (shouldRefresh()) child.delete();
		}
		/**
		 * Subclasses that return false keep unlinked children and only clear their parent id.
		 */
		protected boolean shouldRefresh() throws Exception {
			return true;
		}
			void link(PersistentObject owner, SqlPersistentObject child) throws Exception {
				
			setParentId(child, owner.getId());
		}

		String countSql() throws Exception  {
			if (countSql == null) {
				String key = keyColumn();
			// With tableName() "Item" and keyColumn() "parentId" this is SELECT COUNT(*) FROM Item
			// WHERE parentId= ?.
			countSql = "SELECT COUNT(*) FROM " + tableName() + " WHERE " + key + "= ?";
			}
			return countSql;
		}
		
		String findSql() throws Exception  {
			if (findSql == null) {
				String key = keyColumn();
			// The child id binds first and the parent id second, matching findChild.
			findSql = "SELECT * FROM " + tableName() + " WHERE ID = ? AND " + key + "= ?";
			}
			return findSql;
		}
		
		
	private String buildListSql() throws Exception {
		if (listSql == null) {
			String key = keyColumn();
			// The string is cached on first use, so keyColumn() and tableName() are read once.
			listSql = "SELECT * FROM " + tableName() + " WHERE " + key + "= ?";
			
		}
		return listSql;
	}
}
