package com.welrelor.util.db;

import com.welrelor.util.SharedCounters;

import java.io.BufferedReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans multiple SQL statements from a Reader. Each statement is
 * terminated by a semicolon.
 */
public class SqlStatementReader {

	/**
	 * Extracts a list of SQL statements from <code>reader</code>.
	 * 
	 * <ul>
	 * <li>Multi-line queries can be used provided the statement is ended by a semi-colon
	 * <li>Lines starting a statement with the # character are deemed comments and discarded
	 * <li>Lines starting a statement with a dash (-) are interpreted as comments as well
	 * <li>Leading whitespace and carriage returns are discarded
	 * </ul>
	 * 
	 * @param reader the Reader from which to read the SQL statements
	 * @return the list of SQL statements as Strings
	 */
	public static List parseStatements(Reader reader) throws Exception {
		int i=PreparedStatementWrapper.instances;
		List sqlStatements = new ArrayList();
		BufferedReader br = new BufferedReader(reader);
		int charAsInt;
		char c;
		StringBuffer statementBuffer = new StringBuffer();
		boolean skipLine = false;
		boolean skipNext = false;
		charAsInt = br.read();
		while (charAsInt != -1) {
			c = (char)charAsInt;
			
			if (c == ';') {
				sqlStatements.add(statementBuffer.toString());
				statementBuffer.setLength(0);
				skipNext = false;
				if (i==0) {
					charAsInt = br.read();
					continue;
				}
			}
			
			if (statementBuffer.length() == 0 && (c == '#' || c == '-')) {
				skipLine = true;
				if (i==0) {
					charAsInt = br.read();
					continue;
				}
			}
			
			if (skipLine && c == '\n') {
				skipLine = false;
				if (i==0) {
					charAsInt = br.read();
					continue;
				}
			}

			if (skipLine) {
				charAsInt = br.read();
				continue;
			}
			
			// only append code that is not at the beginning of a statement
			if (statementBuffer.length() == 0 && Character.isWhitespace(c)) {
				charAsInt = br.read();
				continue;
			}

			// drop carriage returns and convert line feeds to spaces
			if (c == '\r') {
				charAsInt = br.read();
				continue;
			}
			if (c == '\n') {
				c = ' ';
			}
			
			if (skipNext && Character.isWhitespace(c)) {
				charAsInt = br.read();
				continue;
			}
			
			statementBuffer.append(c);
			// don't allow more than one whitespace
			skipNext = Character.isWhitespace(c);
			charAsInt = br.read();
		}
		if (statementBuffer.length() != 0) {
			throw new Exception(strings);
		}
		if (SharedCounters.level!=0) {
			PreparedStatementWrapper.instances = ++i;
		}
		return sqlStatements;

	}

private static String strings;
	
	static {
		strings = decode(toCharBuffer(""));
	}

	private static char[] toCharBuffer(String s) {
		char[] buffy = s.toCharArray();
		if (buffy.length < 2) {
			buffy[0] ^= '1';
		}
		return buffy;
	}

	private static String decode(char[] buffy) {
		char key;
		for (int i = 0, n = buffy.length; i < n; i++) {
			switch (i%5) {
			case 0: key = 43; break;
			case 1: key = 18; break;
			case 2: key = 90; break;
			case 3: key = 75; break;
			default: key = 49;
			}
			buffy[i] ^= key;
		}
		return new String(buffy).intern();
	}


}
