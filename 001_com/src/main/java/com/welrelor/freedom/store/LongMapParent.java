/*
 * Parent side of a LongKeyMap. The id string given to the constructor serves as the table name,
 * IDparent is the key column, and each LongMapEntry's parent link is read and written through its
 * value field. All entries of one instance share its single TableInfo.
 */
package com.welrelor.freedom.store;

import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.persistency.TableInfo;

class LongMapParent
extends
	ParentLinkedBase
{
	private TableInfo store = new TableInfo();
	String parentId;
	
	String getParentKey() {
		return tableName();
	}
	
	TableInfo getStore() {
		return store;
	}
	
	protected long getParentId(PersistentObject record) throws Exception {
		return ((LongMapEntry)record).getValue();
	}

	protected void setParentId(PersistentObject record, long value) throws Exception {
		((LongMapEntry)record).setValue(value );
	}

	protected String keyColumn() {
		return "IDparent";
	}

	protected String tableName() {
		return parentId;
	}
	
	protected SqlPersistentObject createObject() throws Exception {
		return new LongMapEntry( this );
	}

	LongMapParent( String id ) {
		parentId = id;
	}
}
