/*
 * Finds DATUM rows under a parent with a given name, binding the parent id and then the name, and
 * DatumFactory loads each row.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.store.SqlBatchBase;
import com.welrelor.persistency.RecordLoader;

class DatumByNameQuery extends SqlBatchBase
{
    protected String createStatement() throws Exception
    {
        return "SELECT * FROM DATUM WHERE IDparent=? AND NAME=?";
    }
    
    protected RecordLoader getLoader() throws Exception {
        return DatumFactory.getInstance();
    }
}
