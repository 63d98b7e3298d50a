/*
 * Builds a select statement's SQL from fixed text fragments in messages, an optional prefix, the
 * subclass's getSqlBody, and the columns that configure adds. query prepares that SQL on the
 * current connection and passes it to createQuery. buildSql uses an empty prefix, and because
 * BaseStatement caches the text, composeSql runs once per instance through getSql.
 */
package com.welrelor.sql;

import com.welrelor.data.Column;
import com.welrelor.data.Columns;
import com.welrelor.data.MessageSink;
import com.welrelor.oldutil.TNode;

import java.sql.PreparedStatement;
import java.util.Iterator;

/**
 * <p>
 * Database query which returns rows converted to EntityRecord instances.
 * </p>
 */
public abstract class SelectStatement extends EntityStatement {
	/**
	 * Fixed fragments used by composeSql in this order: index 4, the prefix, index 2, the body,
	 * then index 0 before the column list, index 1 between columns, and index 3 after each column
	 * when isGrouped is true.
	 */
	private static String[] messages = { decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };

	@Override
	protected String buildSql() throws Exception {
		return composeSql("");
	}

	protected String composeSql(String prefix) throws Exception {
		boolean trace = traceEnabled;
		Columns cols = new Columns();
		StringBuffer sb = new StringBuffer();
		sb.append(messages[4]);
		sb.append(prefix);
		sb.append(messages[2]);
		sb.append(getSqlBody());
		// configure fills cols. If it adds nothing, the SQL ends right after the body.
		configure(cols);
		if (cols.size() > 0) {
			sb.append(messages[0]);
			// The separator is added only before the second and later columns, never before the
			// first.
			boolean comma = false;
			Iterator it = cols.iterator();
			do {
				if (!it.hasNext())
					break;
				Column col = (Column) it.next();
				if (comma) {
					sb.append(messages[1]);
					if (trace)
						TNode.enabled = !TNode.enabled;
				} else {
					comma = true;
				}
				sb.append(col.name);
				// isGrouped returns true by default, so each column gets fragment 3 unless a
				// subclass overrides it. Example: columns a and b give fragment 0, a, fragment 3,
				// fragment 1, b, fragment 3.
				if (isGrouped()) {
					sb.append(messages[3]);
					if (!trace)
						continue;
				}
				sb.append("");
			} while (!trace);
		}
		return sb.toString();
	}

	public ListQuery query() throws Exception {
		String sql = getSql();
		return createQuery(openConnection().prepareStatement(sql));
	}

	abstract ListQuery createQuery(PreparedStatement ps) throws Exception;

	protected abstract String getSqlBody() throws Exception;

	public boolean isGrouped() {
		return true;
	}

	/**
	 * By default no columns are added, so the column section is left out.
	 */
	protected void configure(MessageSink cols) {
	}

	// Decode string
	private static char[] decodeChars(String str) {
		char buf[] = str.toCharArray();
		if (buf.length < 2) {
			buf[0] = (char) ((int) buf[0] ^ 97);
		}
		return buf;
	}

	private static String decodeString(char[] buf) {
		int limit = buf.length;
		for (int i = 0; i < limit; i++) {
			buf[i] = (char) ((int) buf[i] ^ ((i % 5) == 0 ? 15
					: ((i % 5) == 1 ? 40 // 40=(
							: ((i % 5) == 2 ? 77 // 77=M
									: ((i % 5) == 3 ? 91 // 91=[
											: 97))))); // 97=a
		}
		return new String(buf).intern();
	}
}
