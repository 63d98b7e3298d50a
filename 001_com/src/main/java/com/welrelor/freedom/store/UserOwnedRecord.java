/*
 * Polymorphic counterpart of UserOwnedEntity: a user-owned record that takes its type code and
 * table metadata from subclasses. It stores the owner id in column IDowneruser and refuses to
 * write while that id is 0. Unlike UserOwnedEntity's, the owner id accessors here are protected,
 * so only subclasses read or change the id directly. Sessions come from EmbeddedDatabase, and new
 * ids come from ServiceRegistry's digest.
 */
package com.welrelor.freedom.store;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.PersistentReader;
import com.welrelor.persistency.PersistentWriter;
import com.welrelor.persistency.PolymorphicRecord;
import com.welrelor.persistency.RecordStore;
import com.welrelor.persistency.TableInfo;
import com.welrelor.util.WrappedRuntimeException;

public abstract class
		UserOwnedRecord
		extends PolymorphicRecord
		implements UserAware
{
	private long ownerId;

	protected abstract int getType();

	public abstract String getTableName2();

    protected abstract TableInfo getMetadata();

    public UserOwnedRecord( UserAccount ownerUser ) throws Exception {
        setOwnerId( ownerUser.getId() );
	}

    public UserOwnedRecord() {	}

    public long getRecordId() throws Exception {
    	return getId();
    }

    /**
     * Converts the inherited check's checked exception to WrappedRuntimeException, so getOwnerId
     * can be called without a throws clause.
     */
    public void checkSession() {
        try {
            super.checkSession();
        }
        catch (Exception e) {
            throw new WrappedRuntimeException( e );
        }
    }

	public com.welrelor.freedom.accounts.UserAccount getUserContext() throws Exception {
		return
            EmbeddedDatabase.getSessionManager().findUserByKey( getOwnerId() );
	}

	/** The owner's account, under the names the records' callers use. */
	public com.welrelor.freedom.accounts.UserAccount getOwner() throws Exception {
		return getUserContext();
	}

	/**
	 * Despite the name, returns the record's owner, found by owner id just as getOwner and
	 * getUserContext do.
	 */
	public com.welrelor.freedom.accounts.UserAccount getCurrentUser() throws Exception {
		return getUserContext();
	}

    protected void setOwnerId(long owner) {
        ownerId = owner;
        markModified();
    }

    protected long getOwnerId() {
        checkSession();
        return ownerId;
    }

	protected RecordStore createSession() {
		return EmbeddedDatabase.getPersistencyFactory();
	}


    protected long generateId() throws Exception {
		return ServiceRegistry.getDigest().nextId();
	}

    protected void collectFieldNames(FieldNameVisitor visitor) {
        super.collectFieldNames(visitor);
        visitor.addFieldName("IDowneruser");
    }

    protected void readFields(PersistentReader reader) throws Exception {
        super.readFields(reader);
        ownerId = reader.readLong();
    }

    protected void writeFields(PersistentWriter writer) throws Exception {
        super.writeFields(writer);
		// An id of 0 means neither the owning constructor nor a read set the owner, so the row is
		// refused before the owner column is written.
		if (ownerId == 0) {
			throw new Exception( "The owner was not set. Use the proper constructor!!!!" );
		}
        writer.writeLong(ownerId);
    }
}
