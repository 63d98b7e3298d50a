/*
 * Persistent record owned by a user. It stores the owner's id in column IDowneruser after the
 * inherited fields and refuses to be written while that id is 0. Records built with the
 * no-argument constructor therefore need setOwnerId, or a read, before any write. Ids are
 * generated through ServiceRegistry's digest, and sessions come from EmbeddedDatabase.
 */
package com.welrelor.freedom.store;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.util.WrappedRuntimeException;

public abstract class
    UserOwnedEntity
    extends SqlPersistentObject
    implements UserAware
{
    private long ownerId;

    public UserOwnedEntity( UserAccount ownerUser ) throws Exception {
        setOwnerId( ownerUser.getId() );
    }

    public UserOwnedEntity() {    }

    public long getRecordId() throws Exception {
        return getId();
    }

    /**
     * Wraps the inherited check's checked exception in WrappedRuntimeException, so getters here
     * and in subclasses need no throws clause.
     */
    public void checkSession() {
        try {
            super.checkSession();
        }
        catch ( Exception ex ) {
            throw new WrappedRuntimeException( ex );
        }
    }

    /**
     * Looks the owner up by id on every call, with no caching.
     */
    public UserAccount getUserContext() throws Exception {
        return
            EmbeddedDatabase.getSessionManager().findUserByKey( getOwnerId() );
    }

    public void setOwnerId( long owner ) {
        ownerId = owner;
        markModified();
    }

    public long getOwnerId() {
        checkSession();
        return ownerId;
    }

    protected RecordStore createSession() {
        return EmbeddedDatabase.getPersistencyFactory();
    }

    protected long generateId() throws Exception {
        return ServiceRegistry.getDigest().nextId();
    }

    protected void collectFieldNames( FieldNameVisitor visitor ) {
        super.collectFieldNames( visitor );
        visitor.addFieldName( "IDowneruser" );
    }

    protected void readFields( PersistentReader reader ) throws Exception {
        super.readFields( reader );
        ownerId = reader.readLong();
    }

    protected void writeFields( PersistentWriter writer ) throws Exception {
        super.writeFields( writer );
        // Zero means no owner was ever set, for example a record made by the no-argument
        // constructor and never read, so the write fails.
        if ( ownerId == 0 ) {
            throw new Exception( "The owner was not set. Use the appropriate constructor!!!!" );
        }
        writer.writeLong( ownerId );
    }
}
