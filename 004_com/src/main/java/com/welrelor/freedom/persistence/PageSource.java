/*
 * Defines a page store for PageRecord rows. The store's name doubles as the table name of its
 * records, and it shares one TableMetadata among all of them. assignPage and readPage map the page
 * id onto a record's blockId. RecordMap calls assignPage with zero to detach records it drops.
 */
package com.welrelor.freedom.persistence;

import com.welrelor.db.DbRecord;
import com.welrelor.db.PersistentObject;
import com.welrelor.db.TableMetadata;

class PageSource extends PageStoreBase {
	
	String name;
	/**
	 * One metadata object per source, returned to every record through createPlan.
	 */
	private TableMetadata tableMetadata = new TableMetadata();
	
	PageSource(String name) {
		super();
		this.name = name;
	}
	
	/**
	 * Produces the empty record that a row is read into.
	 */
	protected DbRecord newRecord() throws Exception {
		return new PageRecord(this);
	}
	
	protected String getName() {
		return name;
	}
	
	protected String getKind() {
		return kindLabel;
	}
	
	/**
	 * The owner must be a PageRecord. RecordMap passes 0 for a replaced or removed entry, which
	 * makes that record's requiresDelete true.
	 */
	protected void assignPage(PersistentObject owner, long pid) throws Exception {
		((PageRecord) owner).setBlockId(pid);
	}
	
	/**
	 * Reads the page id from blockId, loading the record first.
	 */
	protected long readPage(PersistentObject owner)  throws Exception{
		return ((PageRecord) owner).getBlockId();
	}
	
	TableMetadata getTableMetadata() {
		return tableMetadata;
	}

	private static String kindLabel = decode(prepare(""));
	
	/**
	 * Used by PageRecord.getTableName, so the name given to the constructor is the table name.
	 */
	String describeName() {
		return getName();
	}

	private static char[] prepare(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x14;
		}
		return cs;
	}

	// Unmasks an encoded string constant.
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int mask;
			switch (i % 5) {
			case 0: mask = 19; break;
			case 1: mask = 82; break;
			case 2: mask = 76; break;
			case 3: mask = 8; break;
			default: mask = 20; break;
			}
			cs[i] = (char) (cs[i] ^ mask);
		}
		return new String(cs).intern();
	}
}
