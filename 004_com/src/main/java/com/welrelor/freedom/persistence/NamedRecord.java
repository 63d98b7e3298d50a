/*
 * Defines a record that holds one text value attached to another persistent object, whose id is
 * kept as key. Columns come in the order owner id (from AbstractRecord), key, text, for both
 * writing and reading. The table name and metadata come from the NamedSource that created the
 * record, so every instance needs that source set. NamedSource treats the key as the record's page
 * id, and clearing it to zero makes requiresDelete true.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.PersistentObject;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.util.ThrowingSupplier;

class NamedRecord extends AbstractRecord implements ThrowingSupplier {
	
	private String labelText;
	/**
	 * Id of the object this text is attached to. Zero makes requiresDelete return true.
	 */
	private long key;
	/**
	 * Source that supplies the table name and metadata. Both constructors set it.
	 */
	private NamedSource owner;
	private static String[] strings = { decode(prepare("")), decode(prepare("")) };

	/**
	 * Key and text follow the owner id written by AbstractRecord. readColumns must keep this
	 * order.
	 */
	protected void bindValues(ParamSetter paramSetter) throws Exception {
		super.bindValues(paramSetter);
		paramSetter.setLong(key);
		paramSetter.setString(labelText);
	}

	protected void readColumns(RowReader rowReader) throws Exception {
		super.readColumns(rowReader);
		this.key = rowReader.readLong();
		this.labelText = rowReader.readString();
	}
	
	protected void describe(MessageSink messageSink) {
		super.describe(messageSink);
		messageSink.log(strings[1]);
		messageSink.log(strings[0]);
	}

	public long getKey2() {
		ensureLoaded();
		return key;
	}
	
	public String getText() {
		ensureLoaded();
		return labelText;
	}

	public void setKey(long key) {
		this.key = key;
		markDirty();
	}
	
	public void setText(String text) {
		this.labelText = text;
		markDirty();
	}
	
	/**
	 * Setting the key to zero, as NamedSource.assignPage(record, 0) does, makes a record due for
	 * deletion.
	 */
	protected boolean requiresDelete() throws Exception {
		return super.requiresDelete() || getKey2() == 0;
	}

	/**
	 * Supplies the text. LabeledRecord overrides this to supply its label.
	 */
	public Object get() throws Exception {
		return getText();
	}
	
	/**
	 * Empty record for a row about to be read through the given source.
	 */
	public NamedRecord(NamedSource source) {
		super();
		this.owner = source;
	}

	/**
	 * pageOwner must implement Fetchable, or the cast throws. Its user becomes this record's owner
	 * and its id becomes the key.
	 */
	public NamedRecord(String text, PersistentObject pageOwner, NamedSource creator) throws Exception {
		super(((Fetchable)pageOwner).fetch());
		setKey(pageOwner.getId());
		setText(text);
		this.owner = creator;
	}
	
	/**
	 * The table name is the creating source's name, so sources with different names map to
	 * different tables.
	 */
	public String getTableName() {
		return owner.describeName();
	}

	protected TableMetadata createPlan() {
		return owner.getTableMetadata();
	}

	private static char[] prepare(String text) {
		char[] cs = text.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x70;
		}
		return cs;
	}

	// Unmasks an encoded string constant.
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 94; break;
			case 1: mask = 68; break;
			case 2: mask = 29; break;
			case 3: mask = 19; break;
			default: mask = 112; break;
			}
			cs[i] = (char) (cs[i] ^ mask);
		}
		return new String(cs).intern();
	}
}
