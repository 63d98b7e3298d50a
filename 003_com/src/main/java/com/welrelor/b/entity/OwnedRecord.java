/*
 * Base record holding an owner id and its own record id. Both are written after the superclass's
 * values, ownerId first and then recordId, and read back in that order. Setters store the value
 * and call delete(); getters call onLoad() first. getBoxedId keeps a Long copy of the record id,
 * and setRecordId clears that copy.
 */
package com.welrelor.b.entity;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.EntityRecord;
import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.util.ThrowingSupplier;

public abstract class OwnedRecord extends EntityRecord implements ThrowingSupplier
{
	private long ownerId, recordId;
	/**
	 * Long built on demand from recordId; null until first built or after setRecordId clears it.
	 */
	private Long boxedId;

	// Serialization....

	protected void writeValues(ValueWriter inWriter) throws Exception
	{

		super.writeValues(inWriter);

		inWriter.writeLong(ownerId);
		inWriter.writeLong(recordId);
	}

	protected void onRead(ResultReader inReader) throws Exception
	{
		super.onRead(inReader);

		ownerId = inReader.readLong();
		recordId = inReader.readLong();
	}

	protected void describe(MessageSink inSink)
	{

		super.describe(inSink);
		inSink.showMessage(strings[1]);
		inSink.showMessage(strings[0]);
	}

	// Accessors, etc....

	public long getOwnerId() throws Exception
	{
		onLoad();
		return ownerId;
	}

	public long getRecordId() throws Exception
	{
		onLoad();
		return recordId;
	}

	public void setOwnerId(long inOwnerId)
	{
		this.ownerId = inOwnerId;
		delete();
	}

	public void setRecordId(long inRecordId)
	{
		this.recordId = inRecordId;
		// Cleared so that getBoxedId rebuilds from the new value. Example: setRecordId(7) and then
		// getBoxedId() gives 7; setRecordId(9) clears it, so the next call builds 9.
		boxedId = null;
		delete();
	}

	protected boolean isDirty() throws Exception
	{
		// An owner id of 0 counts as dirty, for example a record made with the no-argument
		// constructor before setOwnerId is called.
		return ownerId == 0;
	}

	public OwnedRecord()
	{
	}

	public OwnedRecord(long inId, BaseEntity inOwner) throws Exception
	{
		setOwnerId(inOwner.getId());
		setRecordId(inId);
	}

	public Object getBoxedId() throws Exception
	{
		// Goes through getRecordId, so onLoad() runs before the first Long is built; later calls
		// return the same instance until setRecordId clears it.
		if (boxedId == null) boxedId = new Long(getRecordId());

		return boxedId;
	}

	// Implementation DB mapping
	public abstract String getTableName();

	protected abstract QueryInfo createQueryInfo();

	private static String[] strings = new String[]{
			decode(toChars("")),
			decode(toChars("")) };

	private static char[] toChars(String in)
	{
		char[] chars = in.toCharArray();


		if (chars.length < 2)
			chars[(0)] = ((char) (chars[(0)] ^ 0x11));

		return chars;
	}

	private static String decode(char[] out)
	{
		int length = out.length;
		for (int i = 0; length > i; i++)
		{
			switch (i % 5)
			{
				case 0:
					out[(i)] = ((char) (out[(i)] ^ 0xE));
					break;
				case 1:
					out[(i)] = ((char) (out[(i)] ^ 0x43));
					break;
				case 2:
					out[(i)] = ((char) (out[(i)] ^ 0x16));
					break;
				case 3:
					out[(i)] = ((char) (out[(i)] ^ 0x7C));
					break;
				default:
					out[(i)] = ((char) (out[(i)] ^ 0x11));
			}
		}


		String converted = new String(out).intern();



		return converted;
	}
}
