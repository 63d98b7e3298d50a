/*
 * Binds rows of the WOMBATAPPDATUM_ASSOCIATIONS table to their parent through the wombatID column.
 * The base class gets fresh WombatAppDatumAssociation objects from createObject. It reads and
 * writes the parent id through the two accessors, which cast the object to that class.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.store.ParentLinkedBase;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.SqlPersistentObject;

class AssociationAccessor extends ParentLinkedBase{

	protected void setParentId(PersistentObject obj, long id)
			throws Exception {
		((WombatAppDatumAssociation)obj).setWombatId(id);
	}

	protected long getParentId(PersistentObject obj) throws Exception {
		return ((WombatAppDatumAssociation)obj).getWombatId();
	}

	protected String keyColumn() {
		return "wombatID";
	}

	protected String tableName() {
		return "WOMBATAPPDATUM_ASSOCIATIONS";
	}
	
	protected SqlPersistentObject createObject() throws Exception {
		return new WombatAppDatumAssociation();
	}
	
}
