/*
 * Chooses its SQL once, in the constructor, from a prototype of the requested type. With no second
 * table name it selects plain DATUM rows, and otherwise it joins that table on ID. Either form
 * binds the parent id and then the type.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.store.SqlBatchBase;
import com.welrelor.persistency.RecordLoader;
import com.welrelor.persistency.query.Query;

/**
 * Selects the children of a parent by type, joining the type's own table
 * when it has one.
 */
class JoinedDatumQuery extends SqlBatchBase
{
    String sql;

    protected RecordLoader getLoader() throws Exception {
        return DatumFactory.getInstance();
    }
    
    protected String createStatement() throws Exception {
        return sql;
    }
    
    private boolean hasJoin;
    
    public Query createIndexedQuery(int objectType) throws Exception {
        if (hasJoin) {
            return super.createIndexedQuery(objectType);
        } else {
            return super.createQuery(); // non-join queries dont use indexing
        }
    }
    
    JoinedDatumQuery(
        int type) throws Exception
    {
        // The instance is created only to read getTableName2, and a null result means there is no
        // table to join.
        String joinHead = getLoader().createInstance(type).getTableName2();
        if (joinHead == null) {
            sql = "SELECT * FROM DATUM WHERE IDparent=? AND TYPE=?";
        } else {
            hasJoin = true;
            sql = 
                new StringBuffer("SELECT D.*, P.* FROM DATUM D JOIN ")
                    .append(joinHead).append(" P ON D.ID=P.ID  WHERE D.IDparent=? AND D.TYPE=?")
                    .toString();
        }
    }
}
