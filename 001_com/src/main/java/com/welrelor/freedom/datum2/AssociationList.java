/*
 * Lazily loaded persistent map of associations under a parent, keyed by each association's
 * description; keyOf fails its cast on objects of any other class.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.persistency.lazy.AbstractPersistentMap;
import com.welrelor.persistency.lazy.ListLoader;

public class AssociationList extends AbstractPersistentMap {

	
	protected Object keyOf(SqlPersistentObject obj) throws Exception {
		WombatAppDatumAssociation ass = (WombatAppDatumAssociation)obj;
		return ass.getDescription();
	}

	public AssociationList(ListLoader loader, PersistentObject parent){
		super(loader, parent);
	}

}
