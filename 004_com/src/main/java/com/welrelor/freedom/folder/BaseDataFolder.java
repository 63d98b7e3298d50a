/*
 * Represents one named folder of a data store with a content type and a table of version numbers,
 * and hands out connections to it. Subclasses decide which connection class openConnection builds
 * and which sub-path goes on the URI name. Every public open overload goes through openConnection
 * and then records the result in a synchronized vector. untrack removes entries, and closeAll
 * closes connections until the vector is empty, then removes the folder from its owning store. The
 * owner passed to the constructor is read back through getDataStoreConnection and cast to
 * FreedomDataStore.
 */
package com.welrelor.freedom.folder;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataStoreException;
import com.calmezo.io.datastore.impl.AbstractDataFolder;
import com.welrelor.util.AbstractLogger;

import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

public abstract class BaseDataFolder extends AbstractDataFolder {
	private String name;
	private ContentType contentType;
	/**
	 * Holds the last entry of each versionTable row, at the same index as that row.
	 */
	private long[] latestVersions;
	private long[][] versionTable;
	private boolean dirty;

	/**
	 * Built once at class load by passing each literal through toChars and then decode. Index 0
	 * prefixes URI names, index 1 prefixes the log line when opening by URI, and index 2 separates
	 * name and content type in toString.
	 */
	private static String[] labels = new String[] { decode(toChars("")), decode(toChars("")),
			decode(toChars("")) };

	public BaseDataFolder(String name, ContentType contentType, long[][] versionTable,
			FreedomDataStore owner) {
		super(owner);
		this.name = name;
		this.contentType = contentType;
		this.versionTable = versionTable;
		this.latestVersions = new long[versionTable.length];

		// the last entry of each row is the latest version
		for (int i = 0; i < latestVersions.length; i++) {
			// Each row must hold at least one entry; for a row {3, 7, 9} the latest version is 9.
			latestVersions[i] = versionTable[i][versionTable[i].length - 1];
			if (breakFlag != 0) break;
		}

		connections = new Vector();
	}

	public String getName() {
		return name;
	}

	protected abstract String getSubPath();

	public String getURIName() {
		// The URI name is the prefix plus the folder name; getSubPath is appended only when the
		// owning store's restricted flag is set.
		String result = labels[0] + getName();
		if (((FreedomDataStore) getDataStoreConnection()).restricted) {
			result += getSubPath();
		}
		return result;
	}

	public String getRelativePath() {
		String name = getURIName();
		// The search starts at index 2, so the first two characters are skipped. For "//host/path"
		// it finds the slash at 6 and returns "path"; "//host" has no later slash and yields
		// "host".
		int firstSlash = name.indexOf('/', 2);
		if (firstSlash == -1) {
			name = name.substring(2);
			if (breakFlag == 0) return name;
		}
		name = name.substring(firstSlash + 1);
		return name;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public DEVINFCTTypeElement getLocalContentType() {
		return null;
	}

	public DataFolderConnection openDataFolderConnection(String uri, String userName, String password) throws DataStoreException {
		// The password, not the URI, is handed to openConnection as its id.
		BaseDataFolder2 con = openConnection(password);
		track(con);

		return con;
	}

	public DataFolderConnection openDataFolderConnection(String uri) throws DataStoreException {
		AbstractLogger.getInstance().logMessage(154, labels[1] + uri + "");
		BaseDataFolder2 con = openConnection(uri);

		track(con);
		return con;
	}

	public DataFolderConnection openDataFolderConnection(String uri, String id) throws DataStoreException {
		// This overload and the no-argument one both open with a null id.
		BaseDataFolder2 con = openConnection((String) null);
		track(con);
		return con;
	}

	public DataFolderConnection openDataFolderConnection() throws DataStoreException {
		BaseDataFolder2 con = openConnection((String) null);
		track(con);
		return con;
	}

	protected abstract BaseDataFolder2 openConnection(String id);

	/**
	 * Connections opened by this folder and not yet untracked, guarded by this folder's monitor
	 * through the synchronized methods.
	 */
	private Vector connections;

	private synchronized void track(BaseDataFolder2 con) {
		connections.addElement(con);
	}

	synchronized void untrack(BaseDataFolder2 con) {
		connections.removeElement(con);
	}

	public boolean supportsSoftDelete() {
		return false;
	}

	public boolean supportsArchive() {
		return false;
	}

	public boolean supportsRemoteIdMapping() {
		return true;
	}

	synchronized void closeAll() {
		// The loop takes element 0 each time and stops only when the vector is empty, so each
		// close must lead to untrack for that connection. Java monitors are reentrant, so untrack
		// can run on this thread while the lock is held.
		while (!connections.isEmpty()) {
			BaseDataFolder2 con = (BaseDataFolder2) connections.elementAt(0);
			con.close();
			if (breakFlag != 0) break;
		}
		((FreedomDataStore) getDataStoreConnection()).removeOpenFolder(this);
	}

	abstract long[] getRemoteIds() throws Exception;

	/**
	 * version table
	 * 
	 * @return long[]
	 */
	public long[][] getVersionTable() {
		// Returns the array itself, so writes by callers change this folder's table;
		// getLatestVersions does the same.
		return versionTable;
	}

	public long[] getLatestVersions() {
		return latestVersions;
	}

	public String toString() {
		// Produces the name, the separator label, the content type and then a closing bracket.
		return "" + getName() + labels[2] + getContentType() + ']';
	}

	void setDirty(boolean dirt) {
		this.dirty = dirt;
	}

	boolean isDirty() {
		return dirty;
	}

	private static char[] toChars(String s) {
		char[] result = s.toCharArray();
		if (result.length < 2) {
			result[0] ^= (char) 95;
		}

		return result;
	}

	private static String decode(char[] protect) {
		// Each char is changed in place by an operation chosen by its index modulo 5, so the input
		// array is consumed; the result is interned.
		for (int i = 0, z = protect.length; z > i; i++) {
			switch (i % 5) {
			case 0:
				protect[i] ^= (char) 12;
				break;
			case 1:
				protect[i] ^= (char) 103;
				break;
			case 2:
				protect[i] ^= (char) 87;
				break;
			case 3:
				protect[i] ^= (char) 33;
				break;
			default:
				protect[i] ^= (char) 95;
			}
		}

		return new String(protect).intern();
	}

	public static int breakFlag;

}
