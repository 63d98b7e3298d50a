/*
 * Persistent application datum of type 0xB holding a display name, a base path and a url. Building
 * one from an ApplicationCollection also creates its folder in the resource store under ROOT. Its
 * file associations live in the WOMBATAPPDATUM_ASSOCIATIONS table and are read lazily through a
 * PersistentList with the shared AssociationAccessor. checkAssociation turns each into a
 * FileAttachment, and the results are cached in a transient list shared by the add, remove,
 * iterate and view methods.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.model.ApplicationCollection;
import com.welrelor.freedom.model.FileAttachment;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.service.ServiceContext;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;
import com.welrelor.persistency.lazy.PersistentList;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WombatAppDatum extends Datum {

    private transient UserAccount session2;
    private transient ServerContext context;
    
    private String basePath;
    private String url;
    private String displayName;
    
    private static AssociationAccessor ASSOCIATION_ACCESSOR = new AssociationAccessor(); 
    private static TableInfo metaData = new TableInfo();
    public static final String ROOT = "/Wombats//";
    /**
     * Cached FileAttachment list. It stays null until it is loaded or until addAssociation creates
     * it, and it is not persisted with the datum.
     */
    private transient ArrayList associations;
    /**
     * Shared zero-length array passed to toArray only so that the result has the type
     * FileAttachment[].
     */
    private static FileAttachment[] EMPTY_ASSOCIATIONS = new FileAttachment[0];

    public WombatAppDatum() throws Exception{
    	super();
    }
    
    public WombatAppDatum(ServerContext context, UserAccount session, ApplicationCollection col) throws Exception{
    	super(col, session);
    	this.context = context;
    	this.session2 = session;
    	
    	this.setDisplayName(col.getName());
    	this.setBasePath(col.resolveName(null));
    	// The url uses the node id set by the base constructor: node id 42 gives
    	// "/Wombats//W_42/". The folder is created only after the field is set.
    	this.setUrl(new StringBuffer(ROOT).append('W').append('_').append(getNodeId()).append('/').toString());
    	context.getResourceStore().createFolder(session, this.url);
    }
    /**
     * Returns the cached list itself, so changes made by the caller show up in later views.
     */
    public List getAssociations(UserAccount session, ServerContext context) throws Exception{
    	loadAssociations(session, context);
    	return associations;
    }
    
    /**
     * Deletes both the url resource and the resource path, freeing their space from the quota and
     * ignoring errors.
     */
    public void removeFiles(UserAccount session, ServerContext context)
			throws Exception {
		context.getResourceStore().setAccess(session, this.url, true, true);
		context.getResourceStore().setAccess(session,
				ServiceContext.toResourcePath(getBasePath()), true, true);
	}
    
    public TreeNode createView(UserAccount session, ServerContext context) throws Exception{
    	loadAssociations(session, context);
    	FileAttachment[] atts;
    	// An empty list yields null for the view rather than an empty array.
    	if(this.associations.isEmpty()){
    		atts = null;
    	}else{
    		atts = (FileAttachment[]) this.associations.toArray(EMPTY_ASSOCIATIONS);
    	}
    	
        TreeNode view = new ApplicationCollection(getName(), getBasePath(), getDisplayName(), getUrl(), atts);
        view.setNodeId(getNodeId());
        return view;
    }
    public void removeAssociation(FileAttachment att) throws Exception{
    	// Nothing is loaded here; if the list was never loaded, the call has no effect.
    	if(this.associations==null) return;
    	boolean contained = this.associations.contains(att);
    	if(contained) {
    		associations.remove(att);
    	}
    }
    
    public void addAssociation(FileAttachment att) throws Exception{
    	// If the list was never loaded, it starts with only this attachment. loadAssociations then
    	// skips the stored rows, because the list is no longer null.
    	if(this.associations==null){
    		this.associations = new ArrayList(1);
    	}
    	
    	// Duplicates are detected through contains, which relies on FileAttachment.equals.
    	if(!associations.contains(att)){
    		associations.add(att);
    	}
    
    }
    
    /**
     * Loads on first use, so the iterator runs over the cached list.
     */
    public Iterator iterateAssociations(UserAccount session, ServerContext context) throws Exception
    {
    	loadAssociations(session, context);
        return associations.iterator();
    }

    
    // Loads the stored associations once and checks each against the resource store.
    private void loadAssociations(UserAccount session, ServerContext context) throws Exception{
    	if(associations==null) {
        	// The accessor picks out rows whose wombatID column links them to this datum.
        	AbstractCollection associations2 = new PersistentList(ASSOCIATION_ACCESSOR, this);
        	try {
        	Object[] arr = associations2.toArray();
        	associations = new ArrayList(arr.length);
        	for(int i=0; i < arr.length; i++) {
        		WombatAppDatumAssociation att = (WombatAppDatumAssociation)arr[i];
        		// Each row triggers its own resource-store existence check inside
        		// checkAssociation.
        		associations.add(att.checkAssociation(session, context));
            }
        }catch(Exception e) {
        	throw e;
        }
        	
        	
    	}
    }
    
    
    public void setUrl(String url){
    	this.url = url;
    	markModified();
    }
    
    public void setBasePath(String basePath){
    	this.basePath = basePath;
    	markModified();
    }
    
    public void setDisplayName(String dispName){
    	this.displayName = dispName;
    	markModified();
    }

    public String getUrl(){
    	checkSession();
    	return this.url;
    }
    
    public String getBasePath(){
    	checkSession();
    	return this.basePath;
    }
    
    public String getDisplayName(){
    	checkSession();
    	return this.displayName;
    }
    
    protected int getType(){
        return 0xB;
    }
    
    public String getTableName2(){
        return "WOMBATAPPDATUM";
    }

	
	protected TableInfo getMetadata(){
		return WombatAppDatum.metaData;
	}
	
    /**
     * Reads displayName, url and basePath after the base fields, in the order writeExtraFields
     * writes them.
     */
    protected void checkIdMatches(PersistentReader r) throws Exception
    {
    	super.checkIdMatches(r);

    	this.displayName = r.readString();
    	this.url = r.readString();
    	this.basePath = r.readString();
    }

    protected void writeExtraFields(PersistentWriter w) throws Exception{
    	super.writeExtraFields(w);
    	w.writeString(displayName);
    	w.writeString(url);
    	w.writeString(basePath);
    }
    
    protected void declareIdField(FieldNameVisitor stm){
		super.declareIdField(stm);
		stm.addFieldName("url");
		stm.addFieldName("basevpath");
		stm.addFieldName("displayName");
    }
    
}
