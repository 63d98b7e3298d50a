/*
 * Persistent filter-action datum of type 0x14 holding an action code and three strings. load fills
 * them from a FolderDescriptor and normalizes each string. createView builds a FolderDescriptor
 * back, passing the action to its constructor and dest, param1 and param2 through title, address
 * and path. The four fields are named, written and read in one order: action, dest, param1,
 * param2.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.FolderDescriptor;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;
import com.welrelor.util.TextUtil;

public class MailFilterAction extends Datum 
{
	private static TableInfo META = new TableInfo();
	
	private int action;
	private String dest;
	private String param1;
	private String param2;


    public TreeNode createView(UserAccount session, ServerContext softDb) throws Exception{
        FolderDescriptor view = new FolderDescriptor(getName(), getAction());
        view.setNodeId(getRecordId());
        view.setTitle(getDest());
        view.setAddress(getParam1());
        view.setPath(getParam2());
        return view;
    }
    
    /**
     * The name comes from getName() and the action from getType(). dest, param1 and param2 are
     * normalized from getTitle(), getAddress() and getPath(), as createView gives them back.
     */
    public void load(FolderDescriptor folder){
    	this.setName(folder.getName());
    	this.action = folder.getType();
    	this.dest = TextUtil.normalize(folder.getTitle());
    	this.param1 = TextUtil.normalize(folder.getAddress());
    	this.param2 = TextUtil.normalize(folder.getPath());
    	markModified();
    }
    
    
    public MailFilterAction(){
        super();
    }
    
    /**
     * The base constructor runs first; load then sets the name again from the descriptor, along
     * with the four fields.
     */
    public MailFilterAction(FolderDescriptor sfolder, UserAccount session) throws Exception{
        super(sfolder, session);
        load(sfolder);
    }

    private void setAction(int action){
    	this.action = action;
    	markModified();
    }
    
    private void setParam2(String param2){
    	this.param2 = param2;
    	markModified();
    }
    
    private void setParam1(String param1){
    	this.param1 = param1;
    	markModified();
    }

    private void setDest(String dest){
    	this.dest = dest;
    	markModified();
    }
    
    
    public String getParam2(){
    	checkSession();
        return this.param2;
    }

    public String getParam1(){
    	checkSession();
    	return this.param1;
    }
    
    /**
     * Returns the stored action code, not the datum type code that getType gives.
     */
    public int getAction(){
    	checkSession();
        return action;
    }
    
    public String getDest(){
    	checkSession();
    	return this.dest;
    }
    

    
    /**
     * Datum type code for filter actions, distinct from 0x12 for filters and 0x13 for filter
     * matches.
     */
    protected int getType(){
        return 0x14;
    }
    
    public String getTableName2(){
        return "MAILFILTERACTIONDATUM";
    }

    protected TableInfo getMetadata() {
        return META;
    }

    /**
     * Reads action, dest, param1 and param2 after the base fields, in the order writeExtraFields
     * writes them. Changing one order without the other shifts values between fields.
     */
    protected void checkIdMatches(PersistentReader r) throws Exception {
    	super.checkIdMatches(r);

    	this.action = r.readInt();
    	this.dest = r.readString();
    	this.param1 = r.readString();
    	this.param2 = r.readString();
    	    }
    
    
    protected void writeExtraFields(PersistentWriter w) throws Exception {
    	super.writeExtraFields(w);
    	w.writeInt(action);
    	w.writeString(dest);
    	w.writeString(param1);
    	w.writeString(param2);
    }
    
    protected void declareIdField(FieldNameVisitor stm){
		super.declareIdField(stm);
		stm.addFieldName("action");
		stm.addFieldName("dest");
		stm.addFieldName("param1");
		stm.addFieldName("param2");
    }

}
