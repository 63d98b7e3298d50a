/*
 * Share record stored in BASESHAREDATA with type 1, which SharedDataFactory maps back to this
 * class on loading. It reports pending work while its shared datum id is still 0.
 */
package com.welrelor.freedom.datum;

import com.welrelor.persistency.TableInfo;

import java.io.Serializable;

public class ShareEntry extends SharedDatum implements Serializable
{

    ShareEntry(){
        super();
    }

    protected int getType(){
        return 1;
    }

    ShareEntry(ShareableDatum paragraph,com.welrelor.freedom.model.ShareEntry entry,String group)throws Exception
    {
        super(paragraph,entry,group);
    }

    protected boolean hasPendingWork() throws Exception{
        return super.hasPendingWork() || getSharedDatumId()==0;
    }
    protected TableInfo getMetadata(){
    	return null;
    }
    public String getTableName2(){
    	return null;
    }

}
