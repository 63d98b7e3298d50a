/*
 * Defines a NamedRecord with one extra string column, written and read after the key and text that
 * NamedRecord handles. get returns this label instead of the text. LabeledSource creates empty
 * instances for rows being read.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.PersistentObject;
import com.welrelor.db.RowReader;

class LabeledRecord extends NamedRecord {

	/**
	 * Extra column, bound after NamedRecord's columns and read back in the same position.
	 */
	private String iconLabel;
	private static String describeLine = decode(prepare(""));

	protected void bindValues(ParamSetter paramSetter) throws Exception {
		super.bindValues(paramSetter);
		paramSetter.setString(iconLabel);
	}

	protected void readColumns(RowReader rowReader) throws Exception {
		super.readColumns(rowReader);
		this.iconLabel = rowReader.readString();
	}
	
	protected void describe(MessageSink messageSink) {
		super.describe(messageSink);
		messageSink.log(describeLine);
	}

	/**
	 * Empty record for a row about to be read. The source supplies the table name and metadata.
	 */
	public LabeledRecord(NamedSource source) {
		super(source);
	}
	
	/**
	 * The label is stored as the extra column. The text, page owner and creator go to NamedRecord,
	 * which takes the owning user from pageOwner.
	 */
	public LabeledRecord(String label, String text, PersistentObject pageOwner, NamedSource creator) throws Exception {
		super(text, pageOwner, creator);
		this.iconLabel = label;
	}

	/**
	 * Overrides NamedRecord.get, so callers of the supplier receive the label rather than the
	 * text.
	 */
	public Object get() throws Exception {
		ensureLoaded();
		return iconLabel;
	}

	private static char[] prepare(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x1a;
		}
		return cs;
	}

	// Unmasks an encoded string constant.
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 104; break;
			case 1: mask = 31; break;
			case 2: mask = 14; break;
			case 3: mask = 113; break;
			default: mask = 26; break;
			}
			cs[i] = (char) (cs[i] ^ mask);
		}
		return new String(cs).intern();
	}
}
