/*
 * Singleton record loader for BASESHAREDATA that builds the record class matching each row's type
 * id. Type 1 gives ShareEntry, type 2 gives FileShareData, and any other id throws. The private
 * constructor keeps instance as the only object.
 */
package com.welrelor.freedom.datum;

import com.welrelor.freedom.store.NullableLookupStore;
import com.welrelor.persistency.PolymorphicRecord;

public class SharedDataFactory extends NullableLookupStore{

    public static final int TYPE_SHARE=1;
    public static final int TYPE_LINK=2;

    private static SharedDataFactory instance=new SharedDataFactory();

    public String getTableName(){return "BASESHAREDATA";}

    public PolymorphicRecord createInstance(int id)throws Exception{
        switch(id){
            case TYPE_SHARE:return new ShareEntry();
            case TYPE_LINK:return new FileShareData();
            default:throw new Exception("Unknown ShareDataPSE type:"+id);
        }
    }
    public static SharedDataFactory getInstance(){
        return instance;
    }
    private SharedDataFactory(){}
}
