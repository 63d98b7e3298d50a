/*
 * Parent whose children are KeyedChildRecord instances, so each row also carries its own pkey
 * string.
 */
package com.welrelor.freedom.store;

import com.welrelor.persistency.SqlPersistentObject;

class DefaultParentRecord
extends
	ParentRecord
{
	protected SqlPersistentObject createObject() throws Exception {
		return new KeyedChildRecord( this );
	}

	DefaultParentRecord( String id ) {
		super( id );
	}
}
