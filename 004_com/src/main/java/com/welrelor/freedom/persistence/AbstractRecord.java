/*
 * Defines the base for database records that carry an owning user's id as one extra column after
 * the parent record's columns. bindValues writes the parent's values and then the owner id, and
 * readColumns reads them back in that same order, so subclasses must bind and read their own
 * columns after calling these. New row ids come from the runtime provider and the session comes
 * from the connection manager. fetch turns the stored owner id into a UserAccount through the
 * connection handler.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.db.DbRecord;
import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RecordSession;
import com.welrelor.db.RowReader;
import com.welrelor.util.WrappedThrowable;

abstract public class AbstractRecord extends DbRecord implements Fetchable {
	
	/**
	 * Owner user id. Zero means unset, and bindValues refuses to write a record in that state.
	 */
	private long ownerId;
	private static String[] strings = { decode(prepare("")), decode(prepare("")) };
	
	/**
	 * Subclasses call this before binding their own values, so the owner id always sits right
	 * after the parent's columns and before any subclass column.
	 */
	protected void bindValues(ParamSetter paramSetter) throws Exception {
		super.bindValues(paramSetter);
		// A zero owner id stops the write with an exception instead of storing a row that has no
		// owner.
		if (ownerId == 0)
			throw new Exception(strings[0]);
		paramSetter.setLong(ownerId);
	}
	
	/**
	 * Reads in exactly the order that bindValues writes: the parent's columns first, then the
	 * owner id.
	 */
	protected void readColumns(RowReader rowReader) throws Exception {
		super.readColumns(rowReader);
		this.ownerId = rowReader.readLong();
	}
	
	protected void describe(MessageSink messageSink) {
		super.describe(messageSink);
		messageSink.log(strings[1]);
	}
	
	protected long generateId() throws Exception {
		return RuntimeContext.getProvider().nextId();
	}

	protected RecordSession createCache() {
		return ConnectionManager.getEngineSettings();
	}

	/**
	 * Calls ensureLoaded first, so the owner id reflects the stored row and not just the field's
	 * default.
	 */
	public long getId3() {
		ensureLoaded();
		return ownerId;
	}

	/**
	 * Marks the record dirty as well as storing the new owner id.
	 */
	public void setId(long id) {
		this.ownerId = id;
		markDirty();
	}
	
	public UserAccount fetch() throws Exception {
		return ConnectionManager.getHandler().findUser(getId3());
	}

	/**
	 * Rewraps the parent's checked exception in WrappedThrowable, so getters such as getId3 can
	 * call this without declaring Exception.
	 */
	public void ensureLoaded() {
		try {
			super.ensureLoaded();
		} catch (Exception e) {
			throw new WrappedThrowable(e);
		}
	}
	
	/**
	 * Returns the record's own id from the parent class, not the owner id held here.
	 */
	public long getKey() throws Exception {
		return getId();
	}

	public AbstractRecord() {
		super();
	}
	
	/**
	 * Ties a new record to the given user by copying that user's id as the owner.
	 */
	public AbstractRecord(UserAccount userAccount) throws Exception {
		super();
		setId(userAccount.getId());
	}

	private static char[] prepare(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x3c;
		}
		return cs;
	}

	// Unmasks an encoded string constant.
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 30; break;
			case 1: mask = 61; break;
			case 2: mask = 91; break;
			case 3: mask = 109; break;
			default: mask = 60; break;
			}
			cs[i] = (char) (cs[i] ^ mask);
		}
		return new String(cs).intern();
	}
}
