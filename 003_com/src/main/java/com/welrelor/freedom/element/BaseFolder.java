/*
 * Holds what every data folder in the store shares: a name, a content type, groups of ids with the
 * last id of each group, and the connections currently open on it. Subclasses supply the URI
 * suffix, the connection type and the way fresh ids are fetched. Each openDataFolderConnection
 * overload goes through openConnection and then registers the result. closeAll closes every
 * registered connection and then unregisters the folder from its store. A shared static counter,
 * $purgeGuard, makes several loops stop after their first pass once it is nonzero.
 */
package com.welrelor.freedom.element;

import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataStoreException;
import com.calmezo.io.datastore.impl.AbstractDataFolder;
import com.welrelor.freedom.common.Datum;
import com.welrelor.util.AbstractLogger;

import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

public abstract class BaseFolder extends AbstractDataFolder
{
	public BaseFolder(String folderName, ContentType ctype, long[][] idGroups, FreedomDataStore store)
	{
		super(store);
		// Read once so the whole loop sees one value; when it is nonzero only lastIds[0] is filled
		// and the other slots stay 0.
		int guard = $purgeGuard;
		
		this.folderName = folderName;
		this.ctype = ctype;
		this.idGroups = idGroups;
		this.lastIds = new long[idGroups.length];
		for (int i = 0; i < lastIds.length; i++)
		{
			// Takes the final element of each group, so every group must be non-empty; groups
			// {{3,7,9},{4}} give lastIds {9,4}.
			lastIds[i] = idGroups[i][idGroups[i].length - 1];
			if (guard != 0)
				break;
		}
		this.openConnections = new Vector();
	}
	
	protected abstract String getSuffix();
	
	public String getName()
	{
		return folderName;
	}
	
	public String getURIName()
	{
		String uri = ROOT + getName();
		// The subclass suffix is added only when the owning store reports a mobile client.
		if (((FreedomDataStore) getDataStoreConnection()).mobileClient)
			uri = uri + getSuffix();
			
		return uri;
	}
	
	public String getPath()
	{
		String uri = getURIName();
		// The search starts at index 2, so a slash in the first two characters is ignored; for a
		// URI such as "x:cal/work", spos is 5 and the path is "work".
		int spos = uri.indexOf('/', 2);
		if (spos == -1)
		{
			// With no later slash the path is everything from index 2 on; when the guard is
			// nonzero this branch falls through, and substring(0) returns the whole URI.
			String path = uri.substring(2);
			if ($purgeGuard == 0)
				return path;
		}
		return uri.substring(spos + 1);
	}
	
	public ContentType getContentType()
	{
		return ctype;
	}
	
	public DEVINFCTTypeElement getLocalContentType()
	{
		return null;
	}
	
	public DataFolderConnection openDataFolderConnection(String username, String password, String url) throws DataStoreException
	{
		// Username and password are not used; only the URL reaches the subclass.
		FolderConnection con = openConnection(url);
		addConnection(con);
		return con;
	}
	
	public DataFolderConnection openDataFolderConnection(String folder, String auserid) throws DataStoreException
	{
		// The folder and user id are ignored, and the connection is opened with a null URL.
		FolderConnection con = openConnection((String) null);
		addConnection(con);
		return con;
	}
	
	public DataFolderConnection openDataFolderConnection(String folder) throws DataStoreException
	{
		AbstractLogger.getInstance().logMessageAt(154, OPEN_PREFIX + folder);
		FolderConnection con = openConnection(folder);
		addConnection(con);
		return con;
	}
	
	public DataFolderConnection openDataFolderConnection() throws DataStoreException
	{
		FolderConnection con = openConnection((String) null);
		addConnection(con);
		return con;
	}
	
	private synchronized void addConnection(FolderConnection con)
	{
		openConnections.addElement(con);
	}
	
	synchronized void removeConnection(FolderConnection con)
	{
		openConnections.removeElement(con);
	}
	
	public boolean supportsSoftDelete()
	{
		return false;
	}
	
	public boolean supportsArchive()
	{
		return false;
	}
	
	public boolean supportsRemoteIdMapping()
	{
		return true;
	}
	
	synchronized void closeAll()
	{
		int guard = $purgeGuard;
		// The loop ends only when the vector is empty, so each close() must take its connection
		// out through removeConnection; a nonzero guard stops it after one close.
		while (!openConnections.isEmpty())
		{
			FolderConnection con = (FolderConnection) openConnections.elementAt(0);
			con.close();
			if (guard != 0)
				break;
		}
		
		((FreedomDataStore) getDataStoreConnection()).removeOpenFolder(this);
	}
	
	protected abstract FolderConnection openConnection(String url);
	
	abstract long[] fetchIds() throws Exception;
	
	public long[][] getIdGroups()
	{
		return idGroups;
	}
	
	public long[] getLastIds()
	{
		return lastIds;
	}
	
	@Override
	public String toString()
	{
		return "" + getName() + TYPE_SEPARATOR + getContentType() + ']';
	}
	
	void setDirty(boolean b)
	{
		dirty = b;
	}
	
	boolean isDirty()
	{
		return dirty;
	}
	
	boolean accepts(Datum datum)
	{
		// The default returns false for every datum; CalendarFolder overrides it.
		return false;
	}
	
	// Decodes an encoded string constant with a repeating XOR key
	private static String decode(char[] raw)
	{
		for (int i = 0, c = raw.length; i < c; i++)
			raw[i] ^= "E0PUK".charAt(i % 5);
		return new String(raw).intern();
	}
	
	private static char[] toChars(String raw)
	{
		char[] data = raw.toCharArray();
		if (data.length < 2)
			data[0] ^= 75;
		return data;
	}
	
	private static final String OPEN_PREFIX = decode(toChars(""));
	private static final String TYPE_SEPARATOR = decode(toChars(""));
	private static final String ROOT = decode(toChars(""));
	private String folderName;
	private ContentType ctype;
	private long[][] idGroups;
	private long[] lastIds;
	private Vector openConnections;
	private boolean dirty;
	public static int $purgeGuard = 0;
	
}
