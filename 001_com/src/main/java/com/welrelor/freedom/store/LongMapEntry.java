/*
 * One row of a LongMapParent table: a long key, an owning user, and the id of the object the row
 * belongs to. That parent id is held in the value field and written to IDparent, while key is
 * written to pvalue. readFields and writeFields keep this order.
 */
package com.welrelor.freedom.store;

import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.TableInfo;
import com.welrelor.util.ThrowingSupplier;

class LongMapEntry
extends
	UserOwnedEntity
implements 
	ThrowingSupplier
{
    private LongMapParent parent;
	private Long keyObject;
    private long key;
    private long value;

    protected TableInfo getTableInfo() {
    	return parent.getStore();
    }
    
    protected String getTableName() {
    	return parent.getParentKey();
    }

    /**
     * Boxes the key once and hands back that same Long on every later call, so get() always
     * returns the same object.
     */
    public Long getKeyObject() {
    	if ( keyObject == null ) {
    		keyObject = new Long( getKey() );
    	}
    	return keyObject;
    }
    
    public Object get() throws Exception {
        return getKeyObject();
    }
    
    /**
     * Owner comes from the session's user, so session must implement UserAware, and the session's
     * id becomes value, the parent link. For example, session id 7 and key 5 give a row with
     * IDparent 7 and pvalue 5.
     */
    public LongMapEntry( long key, PersistentObject session, LongMapParent parent ) throws Exception {
    	super( ((UserAware)session).getUserContext() );
        setValue( session.getId() );
        setKey( key );
        this.parent = parent;
    }

    public LongMapEntry( LongMapParent parent ) {
        this.parent = parent;
    }
    
    /**
     * A row whose parent id is 0, as LongKeyMap leaves it after removal or replacement, still
     * reports pending work.
     */
    protected boolean hasPendingWork() throws Exception {
    	return super.hasPendingWork() || getValue() == 0;
    }
    
    public void setKey( long key ) {
        this.key = key;
        markModified();
    }

    public void setValue( long value ) {
    	this.value = value;
        markModified();
    }

    public long getKey() {
        checkSession();
        return key;
    }

    public long getValue() {
        checkSession();
        return value;
    }

    protected void collectFieldNames( FieldNameVisitor visitor ) {
        super.collectFieldNames( visitor );
        visitor.addFieldName( "IDparent" );
        visitor.addFieldName( "pvalue" );
    }

    protected void readFields( PersistentReader reader ) throws Exception {
        super.readFields( reader );
        value = reader.readLong();
    	key = reader.readLong();
    }

    protected void writeFields( PersistentWriter writer ) throws Exception {
		super.writeFields( writer );
		writer.writeLong( value );
		writer.writeLong( key );
	}
}
