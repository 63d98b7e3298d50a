/*
 * Extends NamedRecord with a label. The label is written after the inherited fields and read back
 * in the same place, describe reports it, and get() returns it as the record's key. Reads and
 * writes must keep the superclass order and put the label last.
 */
package com.welrelor.b.entity;

import com.welrelor.data.BaseEntity;
import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;

public abstract class LabeledRecord extends NamedRecord
{
	private String label;

	// Serialization....

	protected void writeValues(ValueWriter inWriter) throws Exception
	{
		super.writeValues(inWriter);
		inWriter.writeString(label);
	}

	protected void onRead(ResultReader inReader) throws Exception
	{
		super.onRead(inReader);
		label = inReader.readString();
	}

	protected void describe(MessageSink inSink)
	{
		super.describe(inSink);
		// Adds one fixed message after all of NamedRecord's messages.
		inSink.showMessage(kindKey);
	}

	// Accessors, etc....

	public String getLabel() throws Exception
	{
		onLoad();
		return label;
	}

	public void setLabel(String inLabel)
	{
		this.label = inLabel;
		delete();
	}

	public LabeledRecord() {}

	public LabeledRecord(String inLabel, String inName, BaseEntity inParent) throws Exception
	{
		super(inName, inParent);
		// super stores the parent's id in recordId and sets the name; the label is set last,
		// through setLabel, so that delete() also runs for it.
		setLabel(inLabel);
	}

	public Object get() throws Exception
	{
		// Overrides NamedRecord.get(), so a ValidatingRecordMap holding these records is keyed by
		// label rather than name; unlike NamedRecord.get(), this goes through onLoad() by way of
		// getLabel.
		return getLabel();
	}

	// Implementation DB mapping
	public abstract String getTableName();

	protected abstract QueryInfo createQueryInfo();

	private static String kindKey = decode(toChars(""));

	private static char[] toChars(String in)
	{
		char[] chars = in.toCharArray();


		if (chars.length < 2)
			chars[(0)] = ((char) (chars[(0)] ^ 0x67));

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
					out[(i)] = ((char) (out[(i)] ^ 0x67));
					break;
				case 1:
					out[(i)] = ((char) (out[(i)] ^ 0x45));
					break;
				case 2:
					out[(i)] = ((char) (out[(i)] ^ 0x12));
					break;
				case 3:
					out[(i)] = ((char) (out[(i)] ^ 0x6C));
					break;
				default:
					out[(i)] = ((char) (out[(i)] ^ 0x67));
			}
		}


		String converted = new String(out).intern();



		return converted;
	}
}
