/*
 * Configures a SQL statement over the DATUM table, loading rows through the DatumFactory instance
 * and registering three filter fragments, each of which already carries its comparison operator.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.datum.DatumFactory;
import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.RecordLoader;

class DocumentQuery extends SqlStatementBase {

    protected RecordLoader getLoader() throws Exception {
        return DatumFactory.getInstance();
    }

    protected void configure(FieldNameVisitor fieldNameVisitor) {
        fieldNameVisitor.addFieldName("TYPE = ");
        fieldNameVisitor.addFieldName("IDOwnerUser = ");
        // Strict greater-than, so a row whose creation date equals the bound is excluded.
        fieldNameVisitor.addFieldName("creationDate > ");
    }

    public boolean alwaysUseEquals() {
        return false;
    }

    protected String getTableName() throws Exception {
        return "DATUM";
    }
}
