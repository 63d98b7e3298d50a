package com.welrelor.sql;

import com.welrelor.data.EntityRecord;
import com.welrelor.data.RecordLoader;
import com.welrelor.persistency.SqlPersistentObject;

/**
 * <p>
 * Base class for statements returning zero or more EntityRecord instances which
 * can be added into the current unit of work.
 * </p>
 */
public abstract class EntityStatement extends BaseStatement {
	private static String message = decodeString(decodeChars(""));

	protected EntityRecord createEntity() throws Exception {
		throw new Exception(message);
	}

	protected RecordLoader getMapper() throws Exception {
		return null;
	}

	/**
	 * Statements whose rows are 001's records (SqlPersistentObject) give a new one here instead of
	 * createEntity.
	 */
	protected SqlPersistentObject createRow() throws Exception {
		return null;
	}

	// Decode string
	private static char[] decodeChars(String str) {
		char buf[] = str.toCharArray();
		if (buf.length < 2) {
			buf[0] = (char) ((int) buf[0] ^ 16);
		}
		return buf;
	}

	private static String decodeString(char[] buf) {
		int limit = buf.length;
		for (int i = 0; i < limit; i++) {
			buf[i] = (char) ((int) buf[i] ^ ((i % 5) == 0 ? 84 // 84=T
					: ((i % 5) == 1 ? 116 // 116=t
							: ((i % 5) == 2 ? 34 // 34="
									: ((i % 5) == 3 ? 3
											: 16)))));
		}
		return new String(buf).intern();
	}
}
