/*
 * Defines the base for typed records that store one owning user's id after the parent's columns,
 * working the same way as AbstractRecord but on top of TypedRecord. bindValues and readColumns
 * append and read the owner id in matching order. They reject a zero id on write. The id field is
 * protected, so subclasses can read it without loading. getOwnerKey and fetch expose the owner as
 * text and as a UserAccount. A public static flag is also declared here and is read by RecordMap.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RecordSession;
import com.welrelor.db.RowReader;
import com.welrelor.db.TypedRecord;
import com.welrelor.util.WrappedThrowable;

abstract public class AbstractScalar extends TypedRecord implements Fetchable {
	
	/**
	 * Owner user id. Subclasses can read it directly without triggering a load. A value of zero
	 * blocks writes in bindValues.
	 */
	protected long id;
	private static String[] strings = { decode(prepare("")), decode(prepare("")) };

	/**
	 * The owner id is bound after the parent's values and must stay in step with readColumns.
	 */
	protected void bindValues(ParamSetter paramSetter) throws Exception {
		super.bindValues(paramSetter);
		if (id == 0)
			throw new Exception(strings[0]);
		paramSetter.setLong(id);
	}
	
	/**
	 * Reads the owner id in the same position that bindValues wrote it.
	 */
	protected void readColumns(RowReader rowReader) throws Exception {
		super.readColumns(rowReader);
		this.id = rowReader.readLong();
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
	 * Loads the record if needed before returning the owner id.
	 */
	public long getId2() {
		ensureLoaded();
		return id;
	}

	/**
	 * Marks the record dirty along with changing the owner id.
	 */
	public void setId(long id) {
		this.id = id;
		markDirty();
	}
	
	/** the owner's id as text, the key that the owner's records are filed under */
	public String getOwnerKey() {
		// Goes through getId2, so the record is loaded first. An owner id of 42 yields "42".
		return Long.toString(getId2());
	}

	public UserAccount fetch() throws Exception {
		return ConnectionManager.getHandler().findUser(getId2());
	}

	/**
	 * Wraps the parent's checked exception, so the getters that call this need no throws clause.
	 */
	public void ensureLoaded() {
		try {
			super.ensureLoaded();
		} catch (Exception e) {
			throw new WrappedThrowable(e);
		}
	}
	
	/**
	 * Returns the record's own id from the parent class, not the owner id.
	 */
	public long getKey() throws Exception {
		return getId();
	}

	public AbstractScalar() {
		super();
	}
	
	public AbstractScalar(UserAccount userAccount) throws Exception {
		super();
		setId(userAccount.getId());
	}
	
	/**
	 * Read by RecordMap.load and RecordMap.put. It starts at zero.
	 */
	public static int traceEnabled = 0;

	private static char[] prepare(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x37;
		}
		return cs;
	}

	// Unmasks an encoded string constant.
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 108; break;
			case 1: mask = 41; break;
			case 2: mask = 123; break;
			case 3: mask = 80; break;
			default: mask = 55; break;
			}
			cs[i] = (char) (cs[i] ^ mask);
		}
		return new String(cs).intern();
	}
}
