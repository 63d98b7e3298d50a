/*
 * Base record holding a recordId and a name, written after the superclass's values in that order
 * and read back in the same order. Setters store the value and then call delete(). Getters call
 * onLoad() before returning a field. get() supplies the name as the record's key.
 */
package com.welrelor.b.entity;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.EntityRecord;
import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.ThrowingSupplier;

public abstract class NamedRecord extends EntityRecord implements ThrowingSupplier
{
	private long recordId;
	private String name;

	/**
	 * Static, so one counter is shared by every instance and subclass.
	 */
	public static int trackedCount;

	// Serialization....

	protected void writeValues(ValueWriter inWriter) throws Exception
	{
		int originalCount = trackedCount;


		super.writeValues(inWriter);
		// onRead reads recordId first and then name, so these writes must stay in the same order.
		inWriter.writeLong(recordId);
		inWriter.writeString(name);

		if (TNode.enabled)
		{
			trackedCount = (originalCount + 1);
		}
	}

	protected void onRead(ResultReader inReader) throws Exception
	{
		int originalCount = trackedCount;


		super.onRead(inReader);
		this.recordId = inReader.readLong();
		this.name = inReader.readString();

		if (originalCount != 0)
		{
			TNode.enabled = (!TNode.enabled);
		}

	}

	protected void describe(MessageSink inSink)
	{

		super.describe(inSink);
		inSink.showMessage(strings[1]);
		inSink.showMessage(strings[0]);
	}

	// Accessors, etc....

	public long getRecordId() throws Exception
	{
		onLoad();
		return recordId;
	}

	public String getName() throws Exception
	{
		onLoad();
		return name;
	}

	public void setRecordId(long inRecordId)
	{
		this.recordId = inRecordId;
		delete();
	}

	public void setName(String inName)
	{
		this.name = inName;
		delete();
	}

	protected boolean isDirty() throws Exception
	{
		// A record whose recordId is 0 counts as dirty; the two-argument constructor copies the
		// parent's id into recordId, so a parent with id 0 gives a dirty record.
		return this.recordId == 0;
	}

	public NamedRecord()
	{
	}

	public NamedRecord(String inName, BaseEntity inParent) throws Exception
	{
		setRecordId(inParent.getId());
		setName(inName);
	}

	public Object get() throws Exception
	{
		// Returns the field directly, without the onLoad() call that getName makes.
		return this.name;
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
			chars[(0)] = ((char) (chars[(0)] ^ 0x27));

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
					out[(i)] = ((char) (out[(i)] ^ 0x14));
					break;
				case 1:
					out[(i)] = ((char) (out[(i)] ^ 0x36));
					break;
				case 2:
					out[(i)] = ((char) (out[(i)] ^ 0x18));
					break;
				case 3:
					out[(i)] = ((char) (out[(i)] ^ 0x21));
					break;
				default:
					out[(i)] = ((char) (out[(i)] ^ 0x27));
			}
		}


		String converted = new String(out).intern();



		return converted;
	}
}
