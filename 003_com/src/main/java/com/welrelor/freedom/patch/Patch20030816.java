/*
 * Writes default installation files under the server's base directory, which is the directory two
 * levels above the file that backs the server properties. It acts only when the properties are
 * file-backed, that file exists and its name equals a table string; otherwise it returns without
 * writing. Any Throwable raised inside the try is logged as a message followed by the error and is
 * not rethrown.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.FileInstaller;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileProperties;
import com.welrelor.util.TypedProperties;

import java.io.File;

public class Patch20030816 implements Patch {

	public void apply(final ServerContext serverContext) throws Exception {
		final AbstractLogger logger = serverContext.getErrorLogger();
		logger.logMessageAt(1, strings[2]);
		try {
			final TypedProperties properties = serverContext.getProperties();
			if(properties instanceof FileProperties) {
				final String path = ((FileProperties) properties).getPath();
				final File conf = new File(path);
				if(!conf.exists() || !conf.getName().equals(strings[0])) {
					return;
				}
				final File etcDir = conf.getParentFile();
				// For a config at base/etc/file, etcDir is base/etc and baseDir is base. If the
				// path has fewer than two parent levels, getParentFile returns null, and the
				// NullPointerException that follows lands in the catch below.
				final File baseDir = etcDir.getParentFile();
				FileInstaller installer = new FileInstaller(baseDir.getAbsolutePath(), properties);
				installer.writeDefaults();
			}
		} catch (Throwable throwable) {
			logger.logTwo(0, 1, strings[1]);
			logger.logErrorTwo(0, 1, throwable);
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
			chars[0] ^= 0x55;
		}
		return chars;
	}
	
	
	// Undoes the repeating five-key XOR applied to the string table.
	private static String decrypt(char[] cs) {
		final char[] keys = new char[]{(char) 38,(char) 55,(char) 86,(char) 12,(char) 85};
		final int len = cs.length;
		char[] chars = cs;
		int i = 0;
		while (len > i) {
			chars[i] = (char) (chars[i] ^ keys[i % 5]);
			i++;
		}
		return new String(chars).intern();
	}
	
}
