/*
 * Wraps a MessageBoardFolder as a Datum with type code 5 and no fields beyond the base record;
 * createView rebuilds the folder from the stored name and id.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.MessageBoardFolder;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.persistency.TableInfo;

public class MessageReference extends Datum {   
    public TreeNode createView(UserAccount ua, ServerContext server) throws Exception {
        TreeNode f = new MessageBoardFolder(getName6());
        f.setNodeId(getId());
        return f;
    }    
    public MessageReference(UserAccount ua, MessageBoardFolder f) throws Exception {
        super(f, ua);
    }    
    
    public MessageReference() {
    }
    protected int getType() {
        return 5;
    }
    public String getTableName2() {
        // Returns null rather than a table name, matching the null from getMetadata.
        return null;
    }
    protected TableInfo getMetadata() {
        return null;
    }    
}
