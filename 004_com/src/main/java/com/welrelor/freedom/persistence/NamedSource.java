/*
 * Defines a page store for NamedRecord rows. The store's name is also the table name of its
 * records, and it keeps one TableMetadata that all its records share through createPlan.
 * assignPage and readPage map the store's page id onto a record's key.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.db.DbRecord;
import com.welrelor.db.PersistentObject;
import com.welrelor.db.TableMetadata;

class NamedSource extends PageStoreBase {
	
	String name;
	/**
	 * One metadata object per source, handed to every record it creates.
	 */
	private TableMetadata tableMetadata = new TableMetadata();
	
	NamedSource(String name) {
		super();
		this.name = name;
	}
	
	/**
	 * Produces the empty record that a row is read into.
	 */
	protected DbRecord newRecord() throws Exception {
		return new NamedRecord(this);
	}
	
	protected String getName() {
		return name;
	}
	
	protected String getKind() {
		return kindLabel;
	}
	
	/**
	 * The owner must be a NamedRecord. Passing 0 clears the key, which marks the record for
	 * deletion.
	 */
	protected void assignPage(PersistentObject owner, long pid) throws Exception {
		((NamedRecord) owner).setKey(pid);
	}
	
	/**
	 * Reads the page id back from the record's key, loading the record first.
	 */
	protected long readPage(PersistentObject owner)  throws Exception{
		return ((NamedRecord) owner).getKey2();
	}

	TableMetadata getTableMetadata() {
		return tableMetadata;
	}
	
	private static String kindLabel = decode(prepare(""));
	
	/**
	 * Used by NamedRecord.getTableName, so the name given to the constructor is the table name.
	 */
	String describeName() {
		return getName();
	}

	private static char[] prepare(String text) {
		char[] cs = text.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x34;
		}
		return cs;
	}

	// Unmasks an encoded string constant.
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 30; break;
			case 1: mask = 63; break;
			case 2: mask = 127; break;
			case 3: mask = 89; break;
			default: mask = 52; break;
			}
			cs[i] = (char) (cs[i] ^ mask);
		}
		return new String(cs).intern();
	}
}
