/*
 * Parent side of PersistentStringMap and SelfKeyStringMap. Its id string serves as the table name,
 * IDparent as the key column, and each ChildRecord's index as the parent link. Every record built
 * against it shares its TableInfo, and plain instances create ChildRecord.
 */
package com.welrelor.freedom.store;

import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.persistency.TableInfo;

class ParentRecord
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
		return ( (ChildRecord)record ).getIndex();
	}

	protected void setParentId(PersistentObject record, long value) throws Exception {
		( (ChildRecord)record ).setIndex( value );
	}

	protected String keyColumn() {
		return "IDparent";
	}

	protected String tableName() {
		return parentId;
	}
	
	protected SqlPersistentObject createObject() throws Exception {
		return new ChildRecord( this );
	}

	ParentRecord( String id ) {
		parentId = id;
	}
}
