/*
 * Persistent filter-match datum of type 0x13 holding a match type and a pattern string. load takes
 * both from a RuleMatcher and normalizes the pattern. createView builds a new RuleMatcher from
 * them with this record's id. The type column comes first, and the pattern is stored in the column
 * named fmatch.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.RuleMatcher;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;
import com.welrelor.util.TextUtil;

public class MailFilterMatch extends Datum 
{
	private static TableInfo META = new TableInfo();
	
	private int type;
	private String match;

    public TreeNode createView(UserAccount session, ServerContext softDb) throws Exception{
        TreeNode view = new RuleMatcher(getMatch(), getMatchType());
        view.setNodeId(getRecordId());
        return view;
    }
    
    /**
     * type comes from getMatchType() and match from the normalized getPattern(). The fields are assigned
     * directly and marked modified once.
     */
    public void load(RuleMatcher folder){
    	this.type = folder.getMatchType();
    	this.match = TextUtil.normalize(folder.getPattern());
    	markModified();
    }
    
    
    public MailFilterMatch(){
        super();
    }
    
    public MailFilterMatch(RuleMatcher sfolder, UserAccount session) throws Exception{
        super(sfolder, session);
        load(sfolder);
    }

    private void setType(int type){
    	this.type = type;
    	markModified();
    }
    
    private void setMatch(String match){
    	this.match = match;
    	markModified();
    }
    
    
    /**
     * Returns the stored match type; getType returns the datum type code 0x13 instead.
     */
    public int getMatchType() {
    	checkSession();
        return this.type;
    }

    public String getMatch(){
    	checkSession();
    	return this.match;
    }

    
    protected int getType(){
        return 0x13;
    }
    
    public String getTableName2(){
        return "MAILFILTERMATCHDATUM";
    }

    protected TableInfo getMetadata() {
        return META;
    }

    /**
     * Reads type and then match, in the order writeExtraFields writes them.
     */
    protected void checkIdMatches(PersistentReader r) throws Exception {
    	super.checkIdMatches(r);

    	this.type = r.readInt();
    	this.match = r.readString();
    }
    
    protected void writeExtraFields(PersistentWriter w) throws Exception {
    	super.writeExtraFields(w);
    	w.writeInt(type);
    	w.writeString(match);
    	
    }
    
    /**
     * The match field maps to the column fmatch, not to a column named match.
     */
    protected void declareIdField(FieldNameVisitor stm){
		super.declareIdField(stm);
		stm.addFieldName("type");
		stm.addFieldName("fmatch");
    }

}
