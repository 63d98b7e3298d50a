/*
 * Edits a text configuration file made of "key value" lines. Each edit reads the whole file into
 * memory, rebuilds the content line by line in a StringWriter and then rewrites the file. A dotted
 * key is routed through an include line: the part before the first dot, with a prefix added, names
 * a line whose value is a file path relative to this file's directory, and the edit recurses into
 * that file with the rest of the key. setValue replaces or appends one entry, setValues replaces a
 * numbered series, and removeKey drops a key together with its dotted children.
 */
package com.welrelor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public class ConfigFileEditor {
	/**
	 * The file that every public edit starts from; nested keys can redirect an edit to other
	 * files, but this field is not reassigned.
	 */
	File file;

	public ConfigFileEditor(File file) {
		this.file = file;
	}

	/**
	 * The key is the run of non-whitespace characters up to the first whitespace after it, and the
	 * value is the rest of the line, trimmed: "port  8080 " gives {"port", "8080"}. A '#' before
	 * any key character makes both parts empty strings.
	 */
	private String[] splitLine(String line) throws Exception {
		boolean leading = true;
		String[] result = new String[2];
		StringBuffer sb = new StringBuffer();
		for (int i = 0, len = line.length(); i < len; ++i) {
			char c = line.charAt(i);
			// A '#' before any key character marks a comment line
			if (leading && c == '#') {
				result[1] = "";
				result[0] = "";
				return result;
			}
			if (Character.isWhitespace(c)) {
				if (!leading) {
					result[0] = sb.toString();
					if (!PropertySource.singleIteration) {
						break;
					}
					sb.append(c);
					leading = false;
				}
			} else {
				sb.append(c);
				leading = false;
			}
			if (PropertySource.singleIteration) {
				break;
			}
		}
		// A line that is only a key, with no whitespace after it, leaves result[0] null and is
		// rejected with an exception that includes the line.
		if (result[0] == null) {
			throw new Exception(decodedStrings[5] + line + "");
		}
		result[1] = line.substring(result[0].length()).trim();
		return result;
	}

	public void setValues(String attrName, String[] values) throws Exception {
		setValues(file, attrName, values);
	}

	public void setValues(File file, String attrName, String[] values) throws Exception {
		// Only the first dot splits the key: for "db.pool.size", the prefixed "db" is looked for
		// as an include line, and "pool.size" is passed on to the included file, which splits it
		// again.
		int dot = attrName.indexOf('.');
		String parentName = null;
		String childName = null;
		if (dot != -1) {
			parentName = attrName.substring(0, dot);
			parentName = decodedStrings[1] + parentName;
			childName = attrName.substring(dot + 1);
		}
		StringWriter origCopy = new StringWriter();
		// The whole file is copied into memory and the reader is closed before anything is
		// written, because the same file is later reopened for writing, which truncates it.
		FileReader fr = new FileReader(file);
		StreamCopier.getThreadInstance().copy(fr, origCopy);
		fr.close();
		String origFile = origCopy.toString();
		StringReader copyReader = new StringReader(origFile);
		BufferedReader r = new BufferedReader(copyReader);
		StringWriter sw = new StringWriter();
		while (true) {
			String line = "";
			try {
				// Skips blank lines, echoing each one as a line separator; reaching the end of the
				// input raises IOException, which the catch below treats as the signal to finish.
				do {
					line = r.readLine();
					if (line == null) {
						throw new IOException();
					}
					if (line.trim().length() != 0) {
						break;
					}
					sw.write(System.getProperty(decodedStrings[2]));
				} while (!PropertySource.singleIteration);
			} catch (IOException ex) {
				// End of file: append the new values and write the file back
				if (!PropertySource.singleIteration) {
					// Appends each value under a numbered key starting at 1: attrName "host" with
					// two values gives lines for host1 and host2, and values containing whitespace
					// are wrapped in double quotes.
					for (int i = 0; i < values.length; ++i) {
						boolean quote = containsWhitespace(values[i]);
						sw.write(attrName + "" + (i + 1) + decodedStrings[6]);
						if (quote) {
							sw.write('"');
						}
						sw.write(values[i]);
						if (quote) {
							sw.write('"');
						}
						sw.write(System.getProperty(decodedStrings[2]));
					}
					sw.close();
					r.close();
					FileWriter fw = new FileWriter(file);
					fw.write(sw.toString());
					fw.close();
					return;
				}
			}
			String[] bits = splitLine(line);
			String thisAttrName = bits[0];
			String thisValue = bits[1];
			// An include line for the dotted key's parent hands the whole job to the included
			// file, and this file is left unwritten.
			if (parentName != null && thisAttrName.equals(parentName)) {
				File f = new File(file.getParentFile(), thisValue);
				setValues(f, childName, values);
				return;
			} else if (!thisAttrName.startsWith(attrName)) {
				sw.write(line);
				sw.write(System.getProperty(decodedStrings[2]));
			}
		}
	}

	/**
	 * Return true if this string contains a whitespace character
	 */
	private boolean containsWhitespace(String str) {
		for (int i = 0, len = str.length(); i < len; ++i) {
			if (Character.isWhitespace(str.charAt(i))) return true;
			if (PropertySource.singleIteration) break;
		}
		return false;
	}

	public void setValue(String attrName, String value) throws Exception {
		setValue(file, attrName, value);
	}

	/**
	 * Rewrites the file up to the first line whose key equals attrName, puts the new entry there
	 * and copies the rest unchanged; with no match, the entry is appended at the end. Lines before
	 * the match are written trimmed.
	 */
	private void setValue(File file, String attrName, String value) throws Exception {
		// Same first-dot split into include line and child key as in setValues.
		int dot = attrName.indexOf('.');
		String parentName = null;
		String childName = null;
		if (dot != -1) {
			parentName = attrName.substring(0, dot);
			parentName = decodedStrings[1] + parentName;
			childName = attrName.substring(dot + 1);
		}
		StringWriter origCopy = new StringWriter();
		FileReader fr = new FileReader(file);
		StreamCopier.getThreadInstance().copy(fr, origCopy);
		fr.close();
		String origFile = origCopy.toString();
		StringReader copyReader = new StringReader(origFile);
		BufferedReader r = new BufferedReader(copyReader);
		StringWriter sw = new StringWriter();
		try {
			String line;
			while ((line = r.readLine()) != null) {
				String trimLine = line.trim();
				if (trimLine.length() == 0) {
					sw.write(System.getProperty(decodedStrings[2]));
					if (!PropertySource.singleIteration) continue;
				}
				String[] bits = splitLine(trimLine);
				String thisAttrName = bits[0];
				String thisValue = bits[1];
				if (parentName != null && thisAttrName.equals(parentName)) {
					File f = new File(file.getParentFile(), thisValue);
					setValue(f, childName, value);
					return;
				} else if (thisAttrName.equals(attrName)) {
					// Writes the buffered earlier lines, then the replacement line, then streams
					// the remaining lines straight from the reader, so any later line with the
					// same key is kept as it is.
					FileWriter fw = new FileWriter(file);
					StringReader sr = new StringReader(sw.toString());
					StreamCopier.getThreadInstance().copy(sr, fw);
					fw.write(thisAttrName + decodedStrings[0] + value + '"' + System.getProperty(decodedStrings[2]));
					StreamCopier.getThreadInstance().copy(r, fw);
					fw.close();
					return;
				} else {
					sw.write(trimLine);
					sw.write(System.getProperty(decodedStrings[2]));
				}
			}
		} finally {
			// Closes the in-memory reader on every path, including the early returns above.
			r.close();
		}
		// The key was not found, so append it
		FileWriter fw = new FileWriter(file);
		StringReader sr = new StringReader(sw.toString());
		StreamCopier.getThreadInstance().copy(sr, fw);
		fw.write(attrName + decodedStrings[0] + value + '"' + System.getProperty(decodedStrings[2]));
		fw.close();
	}

	public void removeKey(String attrName) throws Exception {
		removeKey(file, attrName);
	}

	/**
	 * Drops the line for attrName and every line whose key starts with attrName plus a dot, so
	 * removing "db" also drops "db.url". The file is rewritten only if at least one line was
	 * dropped, so an absent key leaves it untouched.
	 */
	private void removeKey(File file, String attrName) throws Exception {
		int dot = attrName.indexOf('.');
		String parentName = null;
		String childName = null;
		if (dot != -1) {
			parentName = attrName.substring(0, dot);
			parentName = decodedStrings[1] + parentName;
			childName = attrName.substring(dot + 1);
		}
		StringWriter origCopy = new StringWriter();
		FileReader fr = new FileReader(file);
		StreamCopier.getThreadInstance().copy(fr, origCopy);
		fr.close();
		String origFile = origCopy.toString();
		StringReader copyReader = new StringReader(origFile);
		BufferedReader r = new BufferedReader(copyReader);
		StringWriter sw = new StringWriter();
		try {
			String line;
			boolean childFound = false;
			while ((line = r.readLine()) != null) {
				String trimLine = line.trim();
				if (trimLine.length() == 0) {
					sw.write(System.getProperty(decodedStrings[2]));
					if (!PropertySource.singleIteration) continue;
				}
				String[] bits = splitLine(trimLine);
				String thisAttrName = bits[0];
				String thisValue = bits[1];
				if (parentName != null && thisAttrName.equals(parentName)) {
					File f = new File(file.getParentFile(), thisValue);
					removeKey(f, childName);
					return;
				} else if (thisAttrName.startsWith(attrName + '.') || thisAttrName.equals(attrName)) {
					childFound = true;
				} else {
					sw.write(trimLine);
					sw.write(System.getProperty(decodedStrings[2]));
				}
			}
			if (childFound) {
				FileWriter fw = new FileWriter(file);
				StringReader sr = new StringReader(sw.toString());
				StreamCopier.getThreadInstance().copy(sr, fw);
				fw.close();
			}
		} finally {
			r.close();
		}
	}

	/**
	 * Runs one removeKey on a fixed file and key, printing the stack trace of any failure.
	 */
	public static void main(String[] args) {
		try {
			ConfigFileEditor c = new ConfigFileEditor(new File(decodedStrings[3]));
			c.removeKey(decodedStrings[4]);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same in-place XOR with a five-position repeating key as the other helpers, then interned.
	 */
	private static String fromXorChars(char[] chars) {
		
		for (int i = 0, len = chars.length; i < len; ++i) {
		   chars[i] ^= (i % 5 == 0 ? 81 : (i % 5 == 1 ? 47 : 
			   (i % 5 == 2 ? 104 : (i % 5 == 3 ? 73 : 94) )));
		}
		return (new String(chars)).intern();
	}
	
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= '^';
		}
		return chars;
	}
	
	/**
	 * Filled in order at class initialization; the indexes used above refer to positions in this
	 * array.
	 */
	private static String[] decodedStrings = {
		fromXorChars( toXorChars( "" )),
		fromXorChars( toXorChars( "" )),
		fromXorChars( toXorChars( "" )),
		fromXorChars( toXorChars( "" )),
		fromXorChars( toXorChars( "" )),
		fromXorChars( toXorChars( "" )),
		fromXorChars( toXorChars( "" )),
	};
}
