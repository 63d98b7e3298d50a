/*
 * Holds the row reading and counting shared by the loaders. Subclasses supply the connection, the
 * cache and the SQL; this class runs the count and find queries and turns rows into objects. link
 * and unlink throw unless a subclass overrides them.
 */
package com.welrelor.persistency.lazy;

import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.RecordLoader;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.SqlPersistentObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

public abstract class BaseLoader implements ListLoader {

	public abstract List loadList(PersistentObject owner) throws Exception;

	protected abstract Connection connection() throws Exception;
	/**
	 * Returning null sends readObject down the cache and createObject path.
	 */
	protected RecordLoader polymorphicLoader() throws Exception {
		return null;
	}

	/**
	 * Gives package access to the protected cache, used when a list registers itself as a
	 * listener.
	 */
	RecordStore getCacheInternal() throws Exception {
		return getCache();
	}
protected abstract RecordStore getCache() throws Exception ;
	
	void unlink(PersistentObject owner, SqlPersistentObject child) throws Exception {
		throw new Exception("Not implemented");
	}
	void link(PersistentObject owner, SqlPersistentObject child) throws Exception {
		throw new Exception("Not implemented");
	}
		// reuses a cached instance when there is no polymorphic loader
		SqlPersistentObject readObject(ResultSet rs) throws Exception {
			SqlPersistentObject object;
			RecordLoader recordLoader = polymorphicLoader();
			
			if (recordLoader == null) {
			long id = rs.getLong(1);
			// The first column must hold the id. A cache hit returns that instance without reading
			// the rest of the row.
			object = (SqlPersistentObject) getCache().load(id);
				if (object == null) {
					object = createObject();	
					object.readRow(rs);
				}
			}
			else 
			{object = (SqlPersistentObject)recordLoader.loadFromRow(rs);}
			
			return object;
		}
		
		/**
		 * Subclasses with no polymorphic loader must override this, since readObject calls it on
		 * each cache miss.
		 */
		protected SqlPersistentObject createObject() throws Exception {
			throw new Exception("[" + getClass().getName() + "]: no PolymorphicLoader specified, and no createChild() overridden: don't know how to create a child!");
		}

		public int countChildren(PersistentObject owner) throws Exception {
			PreparedStatement st = connection().prepareStatement(countSql());
			st.setLong(1, owner.getId());

			ResultSet rs = st.executeQuery();
			try {
			// COUNT(*) always yields one row, so the first row is read without checking.
			rs.next();
			int count = rs.getInt(1);
			return count;
			} finally {
				rs.close();
			}
		}

		abstract String countSql() throws Exception;
		abstract String findSql() throws Exception;
		
		public SqlPersistentObject findChild(PersistentObject owner, long id) throws Exception {
			PreparedStatement st = connection().prepareStatement(findSql());
			// Both findSql versions put the child id first and the owner id second.
			st.setLong(1, id);
			st.setLong(2, owner.getId());

			ResultSet rs = st.executeQuery();
			try {
			if (rs.next()) 
				return readObject(rs);
			else return null;
			} finally {
				rs.close();
			}
		}

}
