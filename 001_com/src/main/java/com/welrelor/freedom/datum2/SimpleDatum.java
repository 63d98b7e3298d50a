/*
 * Datum of type 0xC with no fields of its own, and null for both its table name and its metadata.
 * Its view is an ApplicationFolder carrying the name and the node id, not the record id that other
 * datums use.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.ApplicationFolder;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.persistency.TableInfo;

public class SimpleDatum extends Datum {

    public TreeNode createView(UserAccount session, ServerContext softDb) throws Exception{
        TreeNode view = new ApplicationFolder(getName());
        view.setNodeId(getNodeId());
        return view;
    }
    
    public SimpleDatum() throws Exception{
        super();
    }
    
    public SimpleDatum(ApplicationFolder sfolder, UserAccount session) throws Exception{
        super(sfolder, session);
    }
    
    protected int getType(){
        return 0xC;
    }
    
    public String getTableName2(){
        return null;
    }
    
    protected TableInfo getMetadata() {
        return null;
    }
    
}
