/*
 * Shared base for the item, list and tree folders, giving all of them one content type. It
 * resolves remote ids with one runtime invocation per latest version and reads each id from the
 * returned SharedCalendarDatum.
 */
package com.welrelor.freedom.folder;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.welrelor.freedom.query.SharedCalendarDatum;
import com.welrelor.freedom.files.RuntimeContext;

abstract class RemoteDataFolder extends BaseDataFolder implements DataFolder {
	private static String[] labels = new String[] { decode(toChars("")), decode(toChars("")) };

	public RemoteDataFolder(String name, long[][] versionTable, FreedomDataStore owner) {
		super(name, contentType2, versionTable, owner);
	}

	/**
	 * Static fields are set up before any constructor runs, so the value handed to super is
	 * already built.
	 */
	private static final ContentType contentType2 = new ContentType(decode(toChars("")));

	long[] getRemoteIds() throws Exception {
		long[] versions = getLatestVersions();
		long[] results = new long[versions.length];
		for (int i = 0; i < results.length; i++) {

			// Each call passes fresh credentials from the owning store, this row's latest version
			// and the integer 1. results[i] matches row i of the version table, and any exception
			// from the call ends the loop and propagates.
			results[i] = ((SharedCalendarDatum) RuntimeContext.getContext().invoke(labels[1],
					labels[0], ((FreedomDataStore) getDataStoreConnection()).authenticate(),
					new Long(versions[i]), new Integer(1))).getId();

			if (breakFlag != 0) break;
		}

		return results;
	}

	private static char[] toChars(String s) {
		char[] result = s.toCharArray();
		if (result.length < 2) {
			result[0] ^= (char) 89;
		}

		return result;
	}

	private static String decode(char[] protect) {
		for (int i = 0, z = protect.length; z > i; i++) {
			switch (i % 5) {
			case 0:
				protect[i] ^= (char) 106;
				break;
			case 1:
				protect[i] ^= (char) 4;
				break;
			case 2:
				protect[i] ^= (char) 80;
				break;
			case 3:
				protect[i] ^= (char) 61;
				break;
			default:
				protect[i] ^= (char) 89;
			}
		}

		return new String(protect).intern();
	}

}
