/*
 * Defines a record that stores one long value (blockSize) attached to another persistent object,
 * whose id is kept as blockId. Columns come in the order owner id, blockId, blockSize. RecordMap
 * uses these records as its entries. RecordMap files each one under get(), the boxed blockSize,
 * and detaches it by having PageSource set its blockId to zero. The table name and metadata come
 * from the creating PageSource.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.PersistentObject;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.util.ThrowingSupplier;

class PageRecord extends AbstractRecord implements ThrowingSupplier {

	private long blockId;
	private long blockSize;
	/**
	 * Boxed blockSize, built on the first getCachedValue call. Later setBlockSize calls do not
	 * change it once it is built.
	 */
	private Long cachedValue;
	/**
	 * Source that supplies the table name and metadata. Both constructors set it.
	 */
	private PageSource owner;
	private static String[] strings = { decode(prepare("")), decode(prepare("")) };

	/**
	 * blockId and blockSize follow the owner id. readColumns reads them in the same order.
	 */
	protected void bindValues(ParamSetter paramSetter) throws Exception {
		super.bindValues(paramSetter);
		paramSetter.setLong(blockId);
		paramSetter.setLong(blockSize);
	}

	protected void readColumns(RowReader rowReader) throws Exception {
		super.readColumns(rowReader);
		this.blockId = rowReader.readLong();
		this.blockSize = rowReader.readLong();
	}
	
	protected void describe(MessageSink messageSink) {
		super.describe(messageSink);
		messageSink.log(strings[1]);
		messageSink.log(strings[0]);
	}

	public long getBlockId() {
		ensureLoaded();
		return blockId;
	}

	public long getBlockSize() {
		ensureLoaded();
		return blockSize;
	}

	public void setBlockId(long blockId) {
		this.blockId = blockId;
		markDirty();
	}
	
	public void setBlockSize(long blockSize) {
		this.blockSize = blockSize;
		markDirty();
	}
	
	/**
	 * A blockId of zero, set by PageSource.assignPage(record, 0), makes the record due for
	 * deletion.
	 */
	protected boolean requiresDelete() throws Exception {
		return super.requiresDelete() || getBlockId() == 0;
	}

	/**
	 * Returns the boxed blockSize. RecordMap uses this both as the map key and as the value.
	 */
	public Object get() throws Exception {
		return getCachedValue();
	}
	
	public PageRecord(PageSource source) {
		super();
		this.owner = source;
	}

	/**
	 * pageOwner must implement Fetchable. Its user becomes the owner, its id becomes blockId, and
	 * blockSize is the value stored.
	 */
	public PageRecord(long blockSize, PersistentObject pageOwner, PageSource creator) throws Exception {
		super(((Fetchable)pageOwner).fetch());
		setBlockId(pageOwner.getId());
		setBlockSize(blockSize);
		this.owner = creator;
	}

	/**
	 * With blockSize 7, the first call loads the record, boxes 7 and keeps it, and later calls
	 * return that same Long.
	 */
	public Long getCachedValue() {
		if (cachedValue == null)
			cachedValue = new Long(getBlockSize());
		return cachedValue;
	}
	
	/**
	 * The table name is the creating source's name, so each RecordMap key space gets its own
	 * table.
	 */
	public String getTableName() {
		return owner.describeName();
	}

	protected TableMetadata createPlan() {
		return owner.getTableMetadata();
	}

	private static char[] prepare(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x58;
		}
		return cs;
	}

	// Unmasks an encoded string constant.
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 100; break;
			case 1: mask = 17; break;
			case 2: mask = 67; break;
			case 3: mask = 70; break;
			default: mask = 88; break;
			}
			cs[i] = (char) (cs[i] ^ mask);
		}
		return new String(cs).intern();
	}
}
