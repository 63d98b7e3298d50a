/*
 * Query definition over the LINKDATA table, configured with the IDlinkDatum field, that turns rows
 * into LinkData; ShareableDatum binds a datum id to its first parameter.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.SqlPersistentObject;

class LinkDatumTable extends SqlStatementBase
{
    protected void configure(FieldNameVisitor visitor){
        visitor.addFieldName("IDlinkDatum");
    }

    protected String getTableName(){
        return "LINKDATA";
    }
    protected SqlPersistentObject createChild2()throws Exception{
        return new LinkData();
    }
}
