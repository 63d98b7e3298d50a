/*
 * Persistent mail-folder datum of type 6 with a description and a system flag. collectTree walks
 * child folders depth first and attaches each child's view to its parent's, turning a whole
 * subtree into one model tree. createView fills a SystemFolder with the description, the child
 * count and an unread count from the UnreadMailCountUpdate query, and marks the folders named
 * drafts and sent read-only. The system flag travels as the model's subscribed flag in both
 * directions.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.MailFolderNode;
import com.welrelor.freedom.model.SystemFolder;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;
import com.welrelor.persistency.query.ResultSetQuery;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.Map;

public class MailFolder extends Datum 
{
        Map properties;
        
	private static TableInfo metaData = new TableInfo();

        /**
         * One query object per instance; createView prepares it again on each call.
         */
        com.welrelor.freedom.services.UnreadMailCountUpdate query = new com.welrelor.freedom.services.UnreadMailCountUpdate();
	
	protected boolean system;
	protected String description;
    
    public com.welrelor.freedom.model.MailFolder collectTree(UserAccount session, ServerContext softDb) throws Exception{
    	com.welrelor.freedom.model.MailFolder node = (com.welrelor.freedom.model.MailFolder)createView(session, softDb);
    	// Each child's view is built by this same method before it is added, so recursion goes as
    	// deep as the folder subtree.
    	for(Iterator iter=childIterator(); iter.hasNext();){
    		MailFolder subChild = (MailFolder)iter.next();
    		node.addChild(subChild.collectTree(session, softDb));
    	}
    	
    	return node;
    }
    
    public Iterator childIterator() throws Exception {
        return childrenOfType(getType());
    }
    
    /**
     * A lighter view holding only the name and record id, with no counts and no query.
     */
    public TreeNode createView() throws Exception {
        TreeNode view = new MailFolderNode(getName());
        view.setNodeId(getRecordId());
        return view;
    }

    public TreeNode createView(UserAccount session, ServerContext softDb) throws Exception{
        com.welrelor.freedom.model.MailFolder view = createFolderDatum();
        view.setNodeId(getRecordId());
        view.setDescription(getDescription());
        view.setSubscribed(this.isSystem());
        
        // totalCount is the number of child datums reported by countChildren.
        int childCount = countChildren();
        view.totalCount = childCount;
        
        int unreadCount = 0;
        
        ResultSetQuery qry = query.prepare();
        // Parameter 1 is this folder's record id and parameter 2 is false; when no row comes back,
        // the unread count stays 0.
        qry.setLong(1, this.getRecordId());
        qry.setBoolean(2, false);
        ResultSet rs = qry.executeQuery();
        if (rs.next()) {
            unreadCount = rs.getInt(1);
        }
        
        view.unreadCount = unreadCount;
        
        // drafts and sent are shown read-only
        String name = getName();
        // Only these exact lower-case names become read-only; every other name gets false.
        view.setReadOnly(name.equals("drafts") || name.equals("sent"));
        return view;
    }

    private com.welrelor.freedom.model.MailFolder createFolderDatum() {
    	return new SystemFolder(getName());
    }
    
    public boolean isSystem(){
    	checkSession();
        return this.system;
    }
    
    public String getDescription(){
    	checkSession();
    	return this.description;
    }
    
    public void setSystem(boolean value){
    	this.system = value;
    	markModified();
    }
    
    private void setDescription(String desc){
    	this.description = desc;
    	markModified();
    }
    
    public String getTableName2() {
        return "MAILFOLDERDATUM";
    }

    protected TableInfo getMetadata() {
        return MailFolder.metaData;
    }

    protected int getType() {
        return 6;
    }

    /**
     * Reads the description and then the system flag, in the order writeExtraFields writes them.
     */
    protected void checkIdMatches(PersistentReader r) throws Exception {
    	super.checkIdMatches(r); 
    	this.description = r.readString();
    	this.system = r.readBoolean();
    }

    protected void writeExtraFields(PersistentWriter w) throws Exception {
    	super.writeExtraFields(w);
    	
    	w.writeString(description);
    	w.writeBoolean(system);
    }    

    protected void declareIdField(FieldNameVisitor stm){
		super.declareIdField(stm);
		stm.addFieldName("description");
		stm.addFieldName("isSystemFolder");
    }
    
    /**
     * The model's subscribed flag is stored as the system flag, the reverse of the mapping in
     * createView.
     */
    public MailFolder(com.welrelor.freedom.model.MailFolder node, UserAccount session) throws Exception{
    	super(node, session);
    	setDescription(node.getDescription());
    	setSystem(node.isSubscribed());
    }
    
    
    public MailFolder() {
        super();
    }

}
