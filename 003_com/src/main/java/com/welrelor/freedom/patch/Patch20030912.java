/*
 * Writes a readme into the server's base directory, found as the grandparent of the file that
 * backs the server properties. Nothing happens unless the properties are file-backed, that file
 * exists and its name equals a table string. Any Throwable from this work is caught and logged as
 * a message followed by the error, and is not rethrown.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.FileInstaller;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileProperties;
import com.welrelor.util.TypedProperties;

import java.io.File;

public class Patch20030912 implements Patch {

	public void apply(final ServerContext serverContext) throws Exception {
		final AbstractLogger logger = serverContext.getErrorLogger();
		logger.logMessageAt(1, strings[0]);
		try {
			final TypedProperties properties = serverContext.getProperties();
			if(properties instanceof FileProperties) {
				final String path = ((FileProperties) properties).getPath();
				final File conf = new File(path);
				if(!conf.exists() || !conf.getName().equals(strings[1])) {
					return;
				}
				final File etcDir = conf.getParentFile();
				final File baseDir = etcDir.getParentFile();
				// FileInstaller gets the absolute base path and the same properties object. Only
				// writeReadme runs here, whereas Patch20030816 calls writeDefaults.
				new FileInstaller(baseDir.getAbsolutePath(), properties).writeReadme();
			}
		} catch (Throwable thrown) {
			logger.logTwo(0, 1, strings[2]);
			logger.logErrorTwo(0, 1, thrown);
		}
	}
	
	
	private static String[] strings = {
		decrypt(xorChars(""))
		,decrypt(xorChars(""))
		,decrypt(xorChars(""))
		};
	
	
	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length < 2) {
			chars[0] ^= 0x09;
		}
		return chars;
	}
	
	
	// Undoes the repeating five-key XOR applied to the string table.
	private static String decrypt(char[] cs) {
		final char[] keys = new char[]{(char) 78,(char) 70,(char) 17,(char) 125,(char) 9};
		final int length = cs.length;
		char[] chars = cs;
		int i = 0;
		while (length > i) {
			chars[i] = (char) (chars[i] ^ keys[i % 5]);
			i++;
		}
		return new String(chars).intern();
	}
	
}
