/*
 * Stores a string as one row of a table named by its ParentRecord, owned by a user and linked to
 * its parent object through a long index. ParentRecord supplies the table name and a TableInfo
 * shared by its children, and it reads and sets that index. After the inherited fields come index
 * in column IDparent and then value in pvalue, in the same order for listing, reading and writing.
 */
package com.welrelor.freedom.store;

import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;
import com.welrelor.util.ThrowingSupplier;

class ChildRecord
extends
	UserOwnedEntity
implements 
	ThrowingSupplier
{
    private ParentRecord parent;
	private long index;
    private String value;

    protected TableInfo getTableInfo() {
    	return parent.getStore();
    }
    
    protected String getTableName() {
    	return parent.getParentKey();
    }

    public Object get() throws Exception {
        return getValue();
    }
    
    /**
     * Takes the owner from the session's user, so session must implement UserAware, and uses the
     * session's id as the parent index: a session with id 42 gives index 42, which keeps
     * hasPendingWork false.
     */
    public ChildRecord( String adir, PersistentObject session, ParentRecord parent ) throws Exception {
    	super( ((UserAware)session).getUserContext() );
        setIndex( session.getId() );
        setValue( adir );
        this.parent = parent;
    }

    /**
     * Leaves owner, index and value at zero or null, so an owner must be set or read in before
     * writeFields will succeed.
     */
    public ChildRecord( ParentRecord parent ) {
        this.parent = parent;
    }

    // A record without a parent index is not linked yet
    protected boolean hasPendingWork() throws Exception {
    	return super.hasPendingWork() || getIndex() == 0;
    }
    
    public void setValue( String value ) {
        this.value = value;
        markModified();
    }

    public void setIndex( long index ) {
    	this.index = index;
        markModified();
    }

    public String getValue() {
        checkSession();
        return value;
    }

    public long getIndex() {
        checkSession();
        return index;
    }

    protected void collectFieldNames( FieldNameVisitor visitor ) {
        super.collectFieldNames( visitor );
        visitor.addFieldName( "IDparent" );
        visitor.addFieldName( "pvalue" );
    }

    protected void readFields( PersistentReader reader ) throws Exception {
        super.readFields( reader );
        index = reader.readLong();
    	value = reader.readString();
    }

    protected void writeFields( PersistentWriter writer ) throws Exception {
		super.writeFields( writer );
		writer.writeLong( index );
		writer.writeString( value );
	}
}
