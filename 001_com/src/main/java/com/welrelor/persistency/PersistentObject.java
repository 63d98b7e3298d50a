package com.welrelor.persistency;

import com.welrelor.util.WrappedRuntimeException;
import java.sql.Connection;

/**
 * This abstract class represents a custom object that is mapped to a row in some
 * database table.
 */
public abstract class PersistentObject implements Persistable, Cloneable {
	/**
	 * Public state codes. NEW, MODIFIED and DELETED equal the STATE_ constants, and PERSISTENT is
	 * set after a row is loaded.
	 */
	public static final int DELETED = 4;
	public static final int MODIFIED = 3;
	public static final int NEW = 2;
	public static final int PERSISTENT = 1;
	public static final int CLEAN = 0;

	protected final static int STATE_DELETED = 4;
	protected final static int STATE_MODIFIED = 3;
	protected final static int STATE_NEW = 2;

	private final static int STATE_CLEAN=0;

    /**
     * Equal when both are PersistentObjects with the same id. getId() assigns and registers an id
     * if there is none yet, so comparing an unsaved object gives it one.
     */
    public boolean equals(Object obj) {
		try{
			return
				((obj instanceof PersistentObject) && ((PersistentObject)obj).getId()==this.getId())
				? true : false;
		} catch(Exception ex){
			throw new WrappedRuntimeException(ex);
		}

    }

    public int hashCode() {
		try{
			return Long.hashCode(this.getId());
		} catch(Exception ex){
			throw new WrappedRuntimeException(ex);
		}
    }

	/**
	 * Creates a copy of this object with a new id, registered as a new object.
	 */
	public Object clone() throws CloneNotSupportedException {
		// The shallow copy is taken while this object holds a freshly generated id and CLEAN
		// state, so the copy inherits both. The old id and state are put back before returning.
		try{
			this.ensureId();
		} catch(Exception ex){
			throw new WrappedRuntimeException(ex);
		}
		long oldId = this.id;
		try{
			this.id = generateId();
		} catch(Exception ex){
			throw new WrappedRuntimeException(ex);
		}
		int oldState = this.state;
		// A CLEAN copy makes setState(STATE_NEW) take the insert branch, so the copy is added to
		// the session as new.
		this.state = STATE_CLEAN;
		PersistentObject copy = (PersistentObject) super.clone();
		copy.setState(STATE_NEW);
		try{
			copy.getSession().save(copy);
		} catch(Exception ex){
			throw new WrappedRuntimeException(ex);
		}
		this.id = oldId;
		this.state = oldState;
		return copy;
	}

	protected boolean hasPendingWork()throws Exception{
        return false;
    }

	public long getId() throws Exception{
		this.ensureId();
        return id;
    }

	protected abstract long generateId() throws Exception;

	/**
	 * Applies the pending change, records it in pendingState for syncState(), and leaves the
	 * object CLEAN. CLEAN and PERSISTENT objects just become CLEAN.
	 */
	@Override
	public void save(Connection conn) throws Exception{
		this.ensureId();
		switch (state) {
			case STATE_NEW:
				// With pending work, a new object runs the delete hook and reports DELETED without
				// issuing any SQL.
				if (this.hasPendingWork()){
					this.beforeDelete();
					this.pendingState=STATE_DELETED;
				} else{
					this.beforeInsert();
					this.pendingState=STATE_NEW;
					insertRow(conn);
				}
				break;
			case STATE_DELETED:
				this.beforeDelete();
				this.pendingState=STATE_DELETED;
				this.deleteRow(conn);
				break;
			case STATE_MODIFIED:
				if (this.hasPendingWork()){
					this.beforeDelete();
					this.pendingState=STATE_DELETED;
					this.deleteRow(conn);
				} else{
					this.beforeUpdate();
					this.pendingState=STATE_MODIFIED;
					updateRow(conn);
				}
				break;
		}
		this.state = STATE_CLEAN;
	}

	/**
	 * Moving from CLEAN or PERSISTENT to another state calls insert on the session, and moving
	 * from any other state to CLEAN calls update. For example, CLEAN to MODIFIED inserts and
	 * MODIFIED to CLEAN updates. A DELETED object never changes state.
	 */
	void setState(int statev) {
		this.ensureSession();
		if (this.state==STATE_DELETED){
			//there must be no changes to a deleted object
			return ;
		}
		if (
			this.state!=PERSISTENT && this.state!=CLEAN ||
			statev==PERSISTENT || statev==CLEAN
		){
			if (this.state!=CLEAN && statev==CLEAN){
				this.session.update(this);
			}
		} else {
			this.session.insert(this);
		}
		if (this.state==STATE_NEW){
			if (statev==STATE_DELETED){
				//a new object that gets deleted is dropped instead of being saved
				this.session.update(this);
				statev=STATE_CLEAN;
			} else if (statev==STATE_MODIFIED){
				//a modified new object is still new
				statev=STATE_NEW;
			}
		}
		this.state = statev;
	}

	RecordStore getSession(){
		this.ensureSession();
		return this.session;
	}

	/**
	 * Detach this object from its current session.
	 */
	public void detach() {
		this.session = null;
	}

	void ensureSession() {
		if (session == null)
			this.session = createSession();
	}


	public void delete()throws Exception{
		this.setState(STATE_DELETED);
	}

	/**
	 * An id of 0 means unassigned. The first call generates one, marks the object NEW and saves it
	 * in the session.
	 */
	private void ensureId() throws Exception{
		if (id==0){
			id=generateId();
			this.setState(STATE_NEW);
			this.getSession().save(this);
		}
    }

	public boolean isDeleted() {
		return this.getState() == STATE_DELETED;
	}

	/**
	 * PERSISTENT counts as tracked; only CLEAN does not.
	 */
	boolean isTracked() {
		return state != STATE_CLEAN;
	}

	protected int getState() {
		return state;
	}

	void setId(long i) {
		id=i;
	}

	/**
	 * Initializes this object from a row that is in the database.
	 * @param conn database connection
	 * @param id of the row to load
	 * @throws Exception if some error happened
	 */
	protected abstract void loadRow(Connection conn, long id) throws Exception;

	/**
	 * Saves the fields of this object to its existing database row.
	 * @param con open database connection
	 * @throws Exception if something went wrong
	 */
	protected abstract void updateRow(Connection con) throws Exception;

	/**
	 * Saves the fields of this object to a new database row.
	 * @param con open database connection
	 * @throws Exception if something went wrong
	 */
	protected abstract void insertRow(Connection con) throws Exception;

	/**
	 * Deletes this object's associated row from the database.
	 * @param con open database connection
	 * @throws Exception if something went wrong
	 */
	protected abstract void deleteRow(Connection con) throws Exception;

	protected void onStateChange(int state) throws Exception {
		//do nothing
	}

	/**
	 * Initializes this object from a database row.
	 *
	 * @param conn database connecton
	 * @param newId id of the record to load
	 * @throws Exception if something went wrong
	 */
	public void create(Connection conn, long newId) throws Exception {
		// The session must already be set, and an id already present in the session is rejected.
		if (this.session.load(newId)!=null)
			throw new Exception("There is already an object with this ID in the session");
		this.setId(newId);

		this.loadRow(conn, newId);
		session.save(this);
		// From CLEAN, moving to PERSISTENT calls neither insert nor update on the session.
		this.setState(PERSISTENT);
	}

	public void checkSession() throws Exception {
		if (this.session==null)
			throw new Exception("This Persistent Object is no longer part of a session, and" +
				" therefore it is no longer accessible.");
	}

	/**
	 * Unlike setState(), this throws instead of silently ignoring a deleted object.
	 */
	public void markModified() {
		if (this.state==STATE_DELETED)
			throw new RuntimeException("This PersistentObject was already deleted, and it is" +
				" no longer accessible.");
		this.setState(STATE_MODIFIED);
	}

	protected abstract RecordStore createSession();

	/**
	 * Reports the state that was last saved to onStateChange().
	 */
	public void syncState() throws Exception {
		// 0 means no save() has recorded an action yet, so the current state is reported instead.
		// pendingState is not reset afterwards.
		if (pendingState == 0)
			pendingState = this.state;
		this.onStateChange(pendingState);
	}

	protected void beforeUpdate() throws Exception{
        //do nothing
    }

	protected void beforeInsert() throws Exception{
        //do nothing
    }

	protected void beforeDelete() throws Exception{
        //do nothing
    }

	private RecordStore session;
	private long id;
	private int state=STATE_CLEAN;
	private int pendingState = CLEAN;
}
