/*
 * Datum of type 0x11 with no table or metadata of its own. Its view is always a fresh
 * MailFilterFolder with no name or node id set, whatever the datum holds.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.MailFilterFolder;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.persistency.TableInfo;

public class ViewDatum extends Datum {

    public TreeNode createView(UserAccount session, ServerContext softDb) throws Exception{
        return new MailFilterFolder();
    }
    
    public ViewDatum(){
        super();
    }
    
    /**
     * Passes the folder only to the base constructor; no fields are copied.
     */
    public ViewDatum(com.welrelor.freedom.model.MailFilterFolder sfolder, UserAccount session) throws Exception{
        super(sfolder, session);
    }
    
    protected int getType(){
        
        return 0x11;
    }
    
    public String getTableName2(){
        return null;
    }
    
    protected TableInfo getMetadata() {
        return null;
    }
    
}
