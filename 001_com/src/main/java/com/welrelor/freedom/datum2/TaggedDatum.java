/*
 * Datum of type 0x16 with no fields or table of its own; getTableName2 and getMetadata return
 * null. createView wraps the name in a SpecialFolder and sets the node id from getNodeId.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.SpecialFolder;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.persistency.TableInfo;

public class TaggedDatum extends Datum {
    
    public TreeNode createView(UserAccount session, ServerContext softDb) throws Exception{
        TreeNode view = new SpecialFolder(getName());
        view.setNodeId(getNodeId());
        return view;
    }
    
    public String getTableName2() {
        return null;
    }
    
    protected TableInfo getMetadata() {
        return null;
    }
    
    protected int getType() {
        return 0x16;
    }
    
    
    
    /**
     * Only passes the folder and session to the base constructor; nothing else is copied.
     */
    public TaggedDatum(SpecialFolder currentFolder, UserAccount session) throws Exception{
    	super(currentFolder, session);
    }
   
    public TaggedDatum() {
        super();
    }
    
}
