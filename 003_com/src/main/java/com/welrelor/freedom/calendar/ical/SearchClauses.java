/*
 * Builds dialect-specific database search clauses into a caller's StringBuffer. Each append method
 * escapes its value and, for dialect code 3, prefixes the column with strings[10] and closes it
 * with ')'. It then adds strings[9] when not is set, the prefix from getPrefix, the value between
 * fixed delimiters, and, for every dialect except 3, a closing strings[8]. getPrefix caches its
 * result in a static field, so the dialect is resolved once.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.util.StringUtils;

public class SearchClauses {

	/**
	 * Null until the first successful getPrefix call. After that it is returned without reading
	 * the dialect again, so a later change of dialect code is not seen.
	 */
	private static String prefix;

	public static String getPrefix() {
		boolean testMode = DatabaseType.testMode;
		if (prefix == null) {
			resolve: {
				// Dialect codes 0, 2, 3 and 4 share strings[14] and code 1 uses strings[13]. Any
				// other code leaves the labelled block and reaches the exception, whose message
				// ends with that code.
				switch (DatabaseType.getDialectCode()) {
				case 0:
				case 2:
				case 3:
				case 4:
					prefix = strings[14];
					if (testMode) {
						break;
					}
					return prefix;
				case 1:
					break;
				default:
					break resolve;
				}
				prefix = strings[13];
				if (!testMode) {
					return prefix;
				}
			}
			throw new RuntimeException(strings[12] + DatabaseType.getDialectCode());
		}
		return prefix;
	}

	/**
	 * For dialect code 3 the value is lower-cased and then passed through six nested replaceAll2
	 * calls whose replacements come from strings, innermost first (strings[2] first, strings[1]
	 * last). Every other dialect only has markers removed by StringUtils.removeMarkers.
	 */
	public static String escape(String s) {
		if (DatabaseType.getDialectCode() == 3) {
			return StringUtils.replaceAll2(
					StringUtils.replaceAll2(
							StringUtils.replaceAll2(
									StringUtils.replaceAll2(
											StringUtils.replaceAll2(
													StringUtils.replaceAll2(
															s.toLowerCase(),
															"",
															strings[2]
												),
											"",
											strings[5]
										),
									"",
									strings[4]
								),
							"",
							strings[0]
						),
					"",
					strings[3]
				), "", strings[1]);

		} else {
			return StringUtils.removeMarkers(s);
		}

	}

	/**
	 * Worked case for dialect 1, not false and column c: the buffer gains a space, c, a space,
	 * strings[13], strings[7], the escaped value, strings[6] and strings[8]. For dialect 3 the
	 * column becomes strings[10] + c + ')' and strings[8] is left off.
	 */
	public static void appendClause(String column, String value, boolean not, StringBuffer strb) {
		value = escape(value);
		if (DatabaseType.getDialectCode() == 3) {
			column = strings[10] + column + ')';
		}
		strb.append(' ');
		strb.append(column);
		strb.append(' ');
		if (not) {
			strb.append(strings[9]);
		}
		strb.append(getPrefix());
		strb.append(strings[7]);
		strb.append(value);
		strb.append(strings[6]);
		if (DatabaseType.getDialectCode() != 3) {
			strb.append(strings[8]);
		}
	}

	/**
	 * Same layout as appendClause, but the body is dateFrom, a literal '%', then dateTo. The two
	 * dates are escaped separately before the '%' is added, so escape never touches it.
	 */
	public static void appendRangeClause(String column, String dateFrom, String dateTo, boolean not, StringBuffer strb) {
		dateFrom = escape(dateFrom);
		dateTo = escape(dateTo);
		if (DatabaseType.getDialectCode() == 3) {
			column = strings[10] + column + ')';
		}
		strb.append(' ');
		strb.append(column);
		strb.append(' ');
		if (not) {
			strb.append(strings[9]);
		}
		strb.append(getPrefix());
		strb.append(strings[7]);
		strb.append(dateFrom);
		strb.append('%');
		strb.append(dateTo);
		strb.append(strings[6]);
		if (DatabaseType.getDialectCode() != 3) {
			strb.append(strings[8]);
		}
	}

	/**
	 * Writes strings[11] before the value and nothing after it, so unlike appendClause no
	 * strings[6] closes the value.
	 */
	public static void appendEqualClause(String column, String value, boolean not, StringBuffer strb) {
		value = escape(value);
		if (DatabaseType.getDialectCode() == 3) {
			column = strings[10] + column + ')';
		}
		strb.append(' ');
		strb.append(column);
		strb.append(' ');
		if (not) {
			strb.append(strings[9]);
		}
		strb.append(getPrefix());
		strb.append(strings[11]);
		strb.append(value);
		strb.append("");
		if (DatabaseType.getDialectCode() != 3) {
			strb.append(strings[8]);
		}
	}

	/**
	 * Opens the value with strings[11] like appendEqualClause but closes it with strings[6] like
	 * appendClause.
	 */
	public static void appendLikeClause(String column, String value, boolean not, StringBuffer strb) {
		value = escape(value);
		if (DatabaseType.getDialectCode() == 3) {
			column = strings[10] + column + ')';
		}
		strb.append(' ');
		strb.append(column);
		strb.append(' ');
		if (not) {
			strb.append(strings[9]);
		}
		strb.append(getPrefix());
		strb.append(strings[11]);
		strb.append(value);
		strb.append(strings[6]);
		if (DatabaseType.getDialectCode() != 3) {
			strb.append(strings[8]);
		}
	}

	private static String[] strings;
	static {
		String [] string0=
		{
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
			decode (decodeChars ("")),
		};

		strings=string0;
	}

	final  private static char [] decodeChars (String s)
	{
		char [] charArray=s.toCharArray ();
		int len=charArray.length;
		if (len < 2) charArray[0] = (char)(charArray[0]^12);
		return charArray;
	}

	final  private static String decode (char[] b)
	{
		for (int i0=0,len0=b.length; len0>i0; i0++)
		{
			int index0=0;
			switch (i0%5)
			{
			case 0:
				index0=26;
				break;
			case 1:
				index0=49;
				break;
			case 2:
				index0=30;
				break;
			case 3:
				index0=80;
				break;
			default:
				index0=12;
				break;
			}
			int temp0=b[i0];
			temp0^=index0;
			b[i0]=(char)temp0;
		}

		return new String(b).intern ();
	}
}
