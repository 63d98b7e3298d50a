/*
 * Query definition over BASESHAREDATA, configured with the IDshareddatum field, whose rows are
 * built through SharedDataFactory, so each row becomes a ShareEntry or a FileShareData according
 * to its type.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.RecordLoader;

class SharedDatumTable extends SqlStatementBase
{

    protected void configure(FieldNameVisitor visitor){
        visitor.addFieldName("IDshareddatum");
    }

    protected String getTableName(){
        return "BASESHAREDATA";
    }
    protected RecordLoader getLoader()throws Exception{
        return SharedDataFactory.getInstance();
    }
}
