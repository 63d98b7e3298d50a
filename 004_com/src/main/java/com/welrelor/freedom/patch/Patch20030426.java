/*
 * Runs only when the context's config store is file-backed. It resolves the file path and checks
 * that the file exists and is named strings[0]. When both hold, it hands the directory two levels
 * above the file, together with the config store, to a SiteInstaller that writes its default
 * config. Any Throwable raised inside the try is logged and not rethrown, so a failed install does
 * not abort apply.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.SiteInstaller;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.FileProperties;
import com.welrelor.util.AbstractLogger;

import java.io.File;

/**
 * If the configuration is file based, runs the site installer on the
 * directory two levels above the configuration file.
 * 
 */
public class Patch20030426 implements Patch {

	private static String[] strings = {
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")) };

	/**
	 * 
	 * @see com.welrelor.freedom.patch.Patch#apply(com.welrelor.freedom.cache.ServerContext)
	 */
	public void apply(ServerContext cx) throws Exception {
		AbstractLogger log = cx.getRegistry();
		log.logMessage(1, strings[1]);
		try {
			TypedProperties cfg = cx.getConfigStore();
			// Other kinds of TypedProperties skip the install silently.
			if (cfg instanceof FileProperties) {
				String path = ((FileProperties) cfg).getPath();
				File f = new File(path);
				// The existence test runs first, and the name must match exactly, case included.
				if (f.exists() && f.getName().equals(strings[0])) {
					// Climbs two directories from the file: for /srv/site/conf/<name> the
					// installer gets /srv/site.
					f = f.getParentFile().getParentFile();
					new SiteInstaller(f.getAbsolutePath(), cfg)
							.writeDefaultConfig();
				}
			}
		} catch (Throwable err) {
			// The message is logged first and then the exception itself, so the cause is kept
			// while apply returns normally.
			log
					.logToTwoLevels(0, 1,	strings[2]);
			log.logExceptionToTwoLevels(0,
					1, err);
		}
	}

	/**
	 * A text shorter than two chars gets its first char XORed with 0x4 before decode runs.
	 */
	private static char[] toChars(String s) {
		char[] cArr = s.toCharArray();
		if (cArr.length < 2) {
			cArr[0] ^= 0x4;
		}
		return cArr;
	}

	/**
	 * The mask cycles every five chars by index mod 5; each char is XORed in place, and the result
	 * is interned.
	 */
	private static String decode(char[] cArr) {
		int len = cArr.length;
		for (int i = 0; i < len; i++) {
			char c = cArr[i];
			int mask;
			switch (i % 5) {
			case 0:
				mask = 115;
				break;
			case 1:
				mask = 106;
				break;
			case 2:
				mask = 53;
				break;
			case 3:
				mask = 111;
				break;
			default:
				mask = 4;
			}
			cArr[i] = (char) (c ^ mask);
		}
		String s = new String(cArr);
		return s.intern();
	}
}
