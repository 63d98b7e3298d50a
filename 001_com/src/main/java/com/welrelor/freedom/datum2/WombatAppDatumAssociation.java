/*
 * Owned record in WOMBATAPPDATUM_ASSOCIATIONS tying a parent id to a described resource with an
 * extension and a canCreate flag. The constructor that takes a FileAttachment copies its name,
 * MIME type and hidden flag into description, extension and canCreate. checkAssociation builds a
 * FileAttachment back from these fields, with a status taken from a resource-store check.
 * AssociationAccessor relies on the no-argument constructor and the wombatId accessors to load
 * rows by parent.
 */
package com.welrelor.freedom.datum2;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.model.FileAttachment;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.service.ServiceContext;
import com.welrelor.freedom.store.UserOwnedEntity;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;

/**
 * A stored association of a wombat application datum with a described resource.
 */

public class WombatAppDatumAssociation extends UserOwnedEntity 
{
	private static TableInfo metaData = new TableInfo();
	
	private boolean canCreate;
	private long wombatId;
	private String extension;
	private String description;
	
	public int index = 0;
	
	
	public void setCanCreate(boolean value){
		this.canCreate = value;
		this.markModified();
	}
	
	public void setWombatId(long value){
		this.wombatId = value;
		this.markModified();
	}
	
	public void setExtension(String value){
		this.extension = value;
		this.markModified();
	}
	
	public void setDescription(String value){
		this.description = value;
		this.markModified();
	}
	
	public boolean getCanCreate(){
		checkSession();
		return canCreate;
	}
	
	public long getWombatId(){
		checkSession();
		return this.wombatId;
	}
	
	public String getExtension(){
		checkSession();
		return this.extension;
	}

	public String getDescription(){
		checkSession();
		return this.description;
	}
	
	//////////////////////// Object Persistence //////////////////////////////
	
	protected String getTableName()
	{
		return "WOMBATAPPDATUM_ASSOCIATIONS";
	}
	protected TableInfo getTableInfo()
	{
		return WombatAppDatumAssociation.metaData;
	}
	protected void collectFieldNames(FieldNameVisitor visitor){
		super.collectFieldNames(visitor);
		visitor.addFieldName("wombatID");
		visitor.addFieldName("extension");
		visitor.addFieldName("description");
		
		visitor.addFieldName("cancreate");
	}
	/**
	 * Reads wombatId, description, extension and canCreate after the base fields, in the order
	 * writeFields writes them.
	 */
	protected void readFields(PersistentReader r)
	throws Exception{
		super.readFields(r);
		this.wombatId = r.readLong();
		this.description = r.readString();
		this.extension = r.readString();
		this.canCreate = r.readBoolean();
	}
	
	protected void writeFields(PersistentWriter w)
	throws Exception{
		super.writeFields(w);
		w.writeLong(this.wombatId);
		w.writeString(this.description);
		w.writeString(this.extension);
		w.writeBoolean(this.canCreate);
	}
	
	
	public FileAttachment checkAssociation(UserAccount session, ServerContext context) throws Exception{
		// The key comes straight from the wombatId and description fields, and the store is
		// queried on every call with no caching.
		boolean exists = context.getResourceStore().exists2(session, ServiceContext.resourceKey(this.wombatId, this.description));
		
		// status 2 when the resource exists, else 1
		return new FileAttachment(getDescription(), getExtension(), exists ? 2 : 1, getCanCreate());
	}
	
	
	public WombatAppDatumAssociation(UserAccount session, long wombatId, FileAttachment att) throws Exception{
		super(session);
		setWombatId(wombatId);
		setDescription(att.getName());
		setExtension(att.getMimeType());
		// canCreate takes the attachment's hidden flag, and checkAssociation passes it back as the
		// fourth FileAttachment argument.
		setCanCreate(att.isHidden());
	}
	
	public WombatAppDatumAssociation(UserAccount session) throws Exception{
		super(session);
	}


	/**
	 * Leaves every field at its default; AssociationAccessor.createObject uses this constructor.
	 */
	public WombatAppDatumAssociation(){
		
	}
	
}
