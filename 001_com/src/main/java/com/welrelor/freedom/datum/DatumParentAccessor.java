/*
 * Tells the shared parent-child handling how Datum children point at their parent: through the
 * IDparent column of the DATUM table, read and written with Datum's parent id accessors, with
 * DatumFactory turning rows into objects.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.store.ParentLinkedBase;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.RecordLoader;

class DatumParentAccessor extends ParentLinkedBase {

    protected RecordLoader polymorphicLoader() throws Exception {
        return DatumFactory.getInstance();

    }

    protected long getParentId(PersistentObject persistentObject) throws Exception {
        return ((Datum)persistentObject).getParentId();

    }

    protected void setParentId(PersistentObject persistentObject, long l) throws Exception {
        ((Datum)persistentObject).setParentId( l );

    }


    protected String keyColumn() {
        return "IDparent";
    }
    protected boolean shouldRefresh() throws Exception {
        return false;

    }


    protected String tableName() {
        return Datum.TABLE_NAME;

    }

}
