/*
 * Persistent filter datum of type 0x12 that adds a priority and a stop flag to the base datum.
 * load copies both from a MailFilterGroup, and createView copies them back into a new group, with
 * the stop flag going through setEnabled. The extra columns are named, written and read in the
 * same order: priority, then stop.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.MailFilterGroup;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;

public class MailFilter extends Datum 
{
	/**
     * Class MetaData instance
	 */
	private static TableInfo META = new TableInfo();
	
	private boolean stop;
	private int priority;

    /**
     * Priority is passed through setPriority and the stop flag through setEnabled.
     */
    public TreeNode createView(UserAccount session, ServerContext softDb) throws Exception{
        MailFilterGroup view = new MailFilterGroup(getName());
        view.setNodeId(getRecordId());
        view.setPriority(getPriority());
        view.setEnabled(isStop());
        return view;
    }
    
    /**
     * stop ends up holding folder.isStop(), because the direct assignment runs after setStop.
     * priority comes from getPriority().
     */
    public void load(MailFilterGroup folder){
    	this.setStop(folder.isStop());
    	this.priority = folder.getPriority();
    	this.stop = folder.isStop();
    	markModified();
    }
    
    
    public MailFilter(){
        super();
    }
    
    /**
     * The base constructor runs first; load then fills priority and stop from the same group and
     * marks the datum modified.
     */
    public MailFilter(MailFilterGroup sfolder, UserAccount session) throws Exception{
        super(sfolder, session);
        load(sfolder);
    }

    
   private void setStop(boolean stop){
    	this.stop = stop;
    	markModified();
    }
    
    public void setPriority(int value){
    	this.priority = value;
    	markModified();
    }
    
    /**
     * checkSession runs before each read of a stored field.
     */
    public boolean isStop(){
    	checkSession();
        return stop;
    }

    public int getPriority(){
    	checkSession();
    	return this.priority;
    }
    
    protected int getType(){
        return 0x12;
    }
    
    public String getTableName2(){
        return "MAILFILTERDATUM";
    }

    protected TableInfo getMetadata() {
        return META;
    }

    /**
     * Reads priority and then stop after the base fields. This order must match writeExtraFields,
     * or the values land in the wrong fields.
     */
    protected void checkIdMatches(PersistentReader r) throws Exception {
    	super.checkIdMatches(r);

    	this.priority = r.readInt();
    	this.stop = r.readBoolean();
    }
    
    protected void writeExtraFields(PersistentWriter w) throws Exception {
    	super.writeExtraFields(w);
    	w.writeInt(priority);
    	w.writeBoolean(stop);
    }
    
    /**
     * The column names follow the same priority-then-stop order as the read and write methods.
     */
    protected void declareIdField(FieldNameVisitor stm){
		super.declareIdField(stm);
		stm.addFieldName("priority");
		stm.addFieldName("stop");
    }

}
