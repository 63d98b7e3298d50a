/*
 * Base class that exposes one folder through the DataFolderConnection interface and keeps id
 * mappings, sync anchors and change lists in back-end services keyed by the caller's UserKey and a
 * folder key built in the constructor. Most calls log at level 154, call SyncMetaService or the
 * runtime service, and hand any Throwable to handleError; if handleError returns, they return
 * null. Subclasses supply element creation, loading, listing and removal through the abstract
 * hooks. DatumElementIterator turns datum lists into elements and skips those the folder filters.
 * close shuts the registered elements and queries, then detaches the connection from its folder.
 */
package com.welrelor.freedom.element;

import com.calmezo.SyncAnchor;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataFolderException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataSetQuery;
import com.calmezo.io.datastore.InvalidElementIDException;
import com.calmezo.io.datastore.OperationNotSupportedException;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.mail2.SyncMetaService;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.WrappedIOException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.syncml.ext.devinf.dom.DEVINFCTTypeElement;

public abstract class FolderConnection implements DataFolderConnection {
	/**
	 * Owning folder; it supplies the data store connection, the id groups, the last ids and the
	 * datum filter used below.
	 */
	private BaseFolder folder;
	/**
	 * Elements registered by subclasses; close() keeps closing the first entry, so each element's
	 * close must remove it through unregisterElement or that loop never ends.
	 */
	private Vector elements;
	/**
	 * Queries registered through registerQuery; close() empties this vector the same way, so a
	 * query's close must reach unregisterQuery.
	 */
	private Vector queries;
	/**
	 * Key built once in the constructor; it is sent with the user key on every mapping, anchor and
	 * map-drop call.
	 */
	private String folderKey;
	private HashMap mapCache;
	private DEVINFCTTypeElement remoteContentType;
	private static final String STORE_NAME;
	/**
	 * Runtime service fetched at construction; calls go to it by STORE_NAME and an operation name
	 * from the strings table.
	 */
	private ServerContext dataStore;
	private static String[] strings;
	
	static {
		final String[] strs = new String[43];
		STORE_NAME = decode(toChars(""));
		strs[0] = decode(toChars(""));
		strs[1] = decode(toChars(""));
		strs[2] = decode(toChars(""));
		strs[3] = decode(toChars(""));
		strs[4] = decode(toChars(""));
		strs[5] = decode(toChars(""));
		strs[6] = decode(toChars(""));
		strs[7] = decode(toChars(""));
		strs[8] = decode(toChars(""));
		strs[9] = decode(toChars(""));
		strs[10] = decode(toChars(""));
		strs[11] = decode(toChars(""));
		strs[12] = decode(toChars(""));
		strs[13] = decode(toChars(""));
		strs[14] = decode(toChars(""));
		strs[15] = decode(toChars(""));
		strs[16] = decode(toChars(""));
		strs[17] = decode(toChars(""));
		strs[18] = decode(toChars(""));
		strs[19] = decode(toChars(""));
		strs[20] = decode(toChars(""));
		strs[21] = decode(toChars(""));
		strs[22] = decode(toChars(""));
		strs[23] = decode(toChars(""));
		strs[24] = decode(toChars(""));
		strs[25] = decode(toChars(""));
		strs[26] = decode(toChars(""));
		strs[27] = decode(toChars(""));
		strs[28] = decode(toChars(""));
		strs[29] = decode(toChars(""));
		strs[30] = decode(toChars(""));
		strs[31] = decode(toChars(""));
		strs[32] = decode(toChars(""));
		strs[33] = decode(toChars(""));
		strs[34] = decode(toChars(""));
		strs[35] = decode(toChars(""));
		strs[36] = decode(toChars(""));
		strs[37] = decode(toChars(""));
		strs[38] = decode(toChars(""));
		strs[39] = decode(toChars(""));
		strs[40] = decode(toChars(""));
		strs[41] = decode(toChars(""));
		strs[42] = decode(toChars(""));
		FolderConnection.strings = strs;
	}

	/**
	 * Builds the folder key from the folder's state at construction time, so later changes to the
	 * folder's id groups do not change it.
	 */
	protected FolderConnection(final BaseFolder folder, final String s) {
		super();
		this.folder = folder;
		// The folder key is prefixed with the size of the first id group, or 5 for dirty folders
		long n;
		if (folder.isDirty()) {
			n = 5L;
			if (com.welrelor.freedom.element.BaseFolder.$purgeGuard != 0) {
				n = folder.getIdGroups()[0].length - 1;
			}
		}
		else {
			// Example: a clean folder whose first id group holds 3 ids gets n = 2, so s = "abc"
			// yields the key "2 abc"; a dirty folder gives "5 abc" while BaseFolder.$purgeGuard is
			// 0.
			n = folder.getIdGroups()[0].length - 1;
		}
		this.folderKey = Long.toString(n) + ' ' + s;
		this.elements = new Vector();
		this.queries = new Vector();
		this.dataStore = RuntimeState.getService();
	}
	
	/**
	 * Authenticates through the folder's data store connection, which must be a FreedomDataStore
	 * or the cast throws; the UserKey it returns scopes every back-end call.
	 */
	protected UserKey getSuffix() throws Exception {
		return ((FreedomDataStore)this.folder.getDataStoreConnection()).authenticate();
	}
	
	public void setRemoteContentType(final DEVINFCTTypeElement remoteContentType) {
		this.remoteContentType = remoteContentType;
	}
	
	public DEVINFCTTypeElement getRemoteContentType() {
		return this.remoteContentType;
	}
	
	public DataFolder getDataFolder() {
		return this.folder;
	}
	
	/**
	 * Records local id s for remote id s2. It looks up the current local id for s2, inserts when
	 * there is none, updates when it differs, and sends nothing when it already equals s. If the
	 * lookup failed and getLocalId returned null, an insert is attempted.
	 */
	public void map(final String s, final String s2) throws IOException {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[7] + s + ',' + s2 + ')');
		try {
			final String localId = this.getLocalId(s2);
			boolean b = false;
			boolean b2 = false;
			if (localId != null) {
				b = true;
				if (localId.equals(s)) {
					b2 = true;
				}
			}
			// Example: if s2 maps to "7" and s is "9", an update is sent; if s2 already maps to
			// "9", neither branch runs.
			if (b && !b2) {
				Log.logLevel(154, FolderConnection.strings[5] + s + FolderConnection.strings[8] + s2);
				SyncMetaService.instance.mapUpdate(this.getSuffix(), this.folderKey, s, s2);
			}
			if (!b) {
				Log.logLevel(154, FolderConnection.strings[6] + s + FolderConnection.strings[8] + s2);
				SyncMetaService.instance.mapInsert(this.getSuffix(), this.folderKey, s, s2);
			}
		}
		catch (Throwable t) {
			this.handleError(t);
		}
	}
	
	/**
	 * Deletes the mapping for id s under this user key and folder key; failures go to handleError.
	 */
	public void removeMap(final String s) throws IOException {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[41] + s + ')');
		try {
			this.dataStore.invokeWithThreeArgs(FolderConnection.STORE_NAME, FolderConnection.strings[42], this.getSuffix(), this.folderKey, s);
		}
		catch (Throwable t) {
			this.handleError(t);
		}
	}
	
	/**
	 * Drops the mappings of this folder key with one call that takes only the user key and folder
	 * key.
	 */
	public void dropMap() throws IOException {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[36]);
		try {
			this.dataStore.invokeWithTwoArgs(FolderConnection.STORE_NAME, FolderConnection.strings[35], this.getSuffix(), this.folderKey);
		}
		catch (Throwable t) {
			this.handleError(t);
		}
	}
	
	/**
	 * Returns the local id mapped to remote id str, or null when the call fails and handleError
	 * returns; map and getWithRemote both receive that null.
	 */
	public String getLocalId(final String str) throws IOException {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[28] + str + ')');
		try {
			final String s = (String)this.dataStore.invokeWithThreeArgs(FolderConnection.STORE_NAME, FolderConnection.strings[27], this.getSuffix(), this.folderKey, str);
			AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[28] + str + FolderConnection.strings[11] + s);
			return s;
		}
		catch (Throwable t) {
			this.handleError(t);
			return null;
		}
	}
	
	/**
	 * Reverse lookup of getLocalId with a different operation name; the same null-on-error rule
	 * applies.
	 */
	public String getRemoteId(final String str) throws IOException {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[10] + str + ')');
		try {
			final String s = (String)this.dataStore.invokeWithThreeArgs(FolderConnection.STORE_NAME, FolderConnection.strings[9], this.getSuffix(), this.folderKey, str);
			AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[10] + str + FolderConnection.strings[11] + s);
			return s;
		}
		catch (Throwable t) {
			this.handleError(t);
			return null;
		}
	}
	
	/**
	 * Passes the error to the data store connection's handleError, which may throw IOException. If
	 * it returns instead, the callers here end or return null.
	 */
	protected void handleError(final Throwable t) throws IOException {
		this.closeAll().handleError(t);
	}
	
	/**
	 * Translates a remote id to a local id and loads it; when there is no mapping, null is passed
	 * straight to get.
	 */
	public DataElement getWithRemote(final String s) throws IOException {
		return this.get(this.getLocalId(s));
	}
	
	/**
	 * Only calls with b true are accepted. b false raises OperationNotSupportedException before
	 * the null check, and a null id raises NullPointerException. Any other id goes to the
	 * subclass's openConnection, and its failures go to handleError.
	 */
	public void remove(final String str, final boolean b) throws IOException {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[12] + str + ',' + b + ')');
		if (!b) {
			throw new OperationNotSupportedException(FolderConnection.strings[13]);
		}
		if (str == null) {
			throw new NullPointerException();
		}
		try {
			this.openConnection(str);
		}
		catch (Throwable t) {
			this.handleError(t);
		}
	}
	
	/**
	 * Always throws OperationNotSupportedException; the id is not used.
	 */
	public void archiveElement(final String s) throws IOException {
		throw new OperationNotSupportedException(FolderConnection.strings[4]);
	}
	
	/**
	 * Stores the anchor under this user key and folder key; getLastSyncAnchor reads it back with
	 * the same key pair.
	 */
	public void setLastSyncAnchor(final SyncAnchor obj) throws IOException {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[40] + obj + ')');
		try {
			this.dataStore.invokeWithThreeArgs(FolderConnection.STORE_NAME, FolderConnection.strings[39], this.getSuffix(), this.folderKey, obj);
		}
		catch (Throwable t) {
			this.handleError(t);
		}
	}
	
	/**
	 * Returns the stored anchor, or null when the call fails and handleError returns.
	 */
	public SyncAnchor getLastSyncAnchor() throws IOException {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[16]);
		try {
			final SyncAnchor syncAnchor = (SyncAnchor)this.dataStore.invokeWithTwoArgs(FolderConnection.STORE_NAME, FolderConnection.strings[15], this.getSuffix(), this.folderKey);
			AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[14] + syncAnchor);
			return syncAnchor;
		}
		catch (Throwable t) {
			this.handleError(t);
			return null;
		}
	}
	
	/**
	 * Closes nothing. It returns the folder's data store connection cast to FreedomDataStore,
	 * which is used for authentication and for handleError.
	 */
	protected FreedomDataStore closeAll() {
		return (FreedomDataStore)this.getDataFolder().getDataStoreConnection();
	}
	
	/**
	 * The class argument only changes the log line; a new ContactCalendarQuery over this
	 * connection is returned in every case.
	 */
	public DataSetQuery createDataSetQuery(final Class clazz) throws IOException {
		Log.logLevel(154, FolderConnection.strings[19] + ((clazz == null) ? FolderConnection.strings[17] : clazz.getName()) + "");
		final DataSetQuery dataSetQuery = new ContactCalendarQuery(this);
		Log.logLevel(154, FolderConnection.strings[18]);
		return dataSetQuery;
	}
	
	/**
	 * Converts an anchor to milliseconds. While BaseFolder.$purgeGuard is 0, a null anchor or one
	 * with time 0 gives the current time. For example, an anchor with time 1000 gives 1000, and an
	 * unset end anchor means now.
	 */
	private long toAnchorTime(final SyncAnchor syncAnchor) {
		long n;
		if (syncAnchor == null || syncAnchor.getTime() == 0L) {
			n = System.currentTimeMillis();
			if (com.welrelor.freedom.element.BaseFolder.$purgeGuard == 0) {
				return n;
			}
		}
		n = syncAnchor.getTime();
		return n;
	}
	
	/**
	 * Asks SyncMetaService for datums changed between the two anchor times for this connection's
	 * id group and the folder's id groups. The debug listing is built only when level 154 is
	 * loggable. The datums are wrapped lazily in DatumElementIterator, so filtered ones are
	 * skipped.
	 */
	public DataSetIterator getChanged(final SyncAnchor syncAnchor, final SyncAnchor syncAnchor2) throws IOException {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[23] + syncAnchor + ',' + syncAnchor2 + ')');
		try {
			final List changed = SyncMetaService.instance.getChanged(this.getSuffix(), this.getIdGroups(), this.folder.getIdGroups(), this.toAnchorTime(syncAnchor), this.toAnchorTime(syncAnchor2));
			if (this.dataStore.getErrorLogger().isLoggable(154)) {
				AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[22] + this.describeDatums(changed));
			}
			return new DatumElementIterator(changed.iterator());
		}
		catch (Throwable t) {
			this.handleError(t);
			return null;
		}
	}
	
	/**
	 * Lets subclasses such as CalendarFolderConnection put their own lists through the same
	 * filtering iterator.
	 */
	DataSetIterator wrapIterator(final Iterator iterator) {
		return new DatumElementIterator(iterator);
	}
	
	/**
	 * Builds the debug text with a line of id and name per datum; every entry must be a Datum or
	 * the loop's cast fails.
	 */
	private String describeDatums(final List list) {
		final int b = com.welrelor.freedom.element.BaseFolder.$purgeGuard;
		final StringBuffer sb = new StringBuffer();
		final Iterator<Datum> iterator = list.iterator();
		while (iterator.hasNext()) {
			final Datum datum = iterator.next();
			sb.append(FolderConnection.strings[31] + datum.getId() + FolderConnection.strings[32] + datum.getName() + '\n');
			if (b != 0) {
				break;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Follows the same flow as getChanged, but with the added-datums query and its own log text.
	 */
	public DataSetIterator getAdded(final SyncAnchor syncAnchor, final SyncAnchor syncAnchor2) throws IOException {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[37] + syncAnchor + ',' + syncAnchor2 + ')');
		try {
			final List added = SyncMetaService.instance.getAdded(this.getSuffix(), this.getIdGroups(), this.folder.getIdGroups(), this.toAnchorTime(syncAnchor), this.toAnchorTime(syncAnchor2));
			if (this.dataStore.getErrorLogger().isLoggable(154)) {
				AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[38] + this.describeDatums(added));
			}
			return new DatumElementIterator(added.iterator());
		}
		catch (Throwable t) {
			this.handleError(t);
			return null;
		}
	}
	
	/**
	 * Unlike getChanged and getAdded, it passes the folder's fetchIds() instead of its id groups.
	 * It returns the raw ids through DeletedIdIterator, which neither wraps nor filters them.
	 */
	public DataSetIterator getDeletedIds(final SyncAnchor syncAnchor, final SyncAnchor syncAnchor2) throws IOException {
		final int b = com.welrelor.freedom.element.BaseFolder.$purgeGuard;
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[30] + syncAnchor + ',' + syncAnchor2 + ')');
		try {
			final BaseFolder baseFolder = (BaseFolder)this.getDataFolder();
			final List deletedIds = SyncMetaService.instance.getDeletedIds(this.getSuffix(), this.getIdGroups(), baseFolder.fetchIds(), this.toAnchorTime(syncAnchor), this.toAnchorTime(syncAnchor2));
			if (this.dataStore.getErrorLogger().isLoggable(154)) {
				final StringBuffer sb = new StringBuffer();
				final Iterator<Object> iterator = deletedIds.iterator();
				while (iterator.hasNext()) {
					// Each id is followed by a comma, so ids 3 and 5 are logged as "3,5,".
					sb.append(iterator.next().toString());
					sb.append(',');
					if (b != 0) {
						break;
					}
				}
				AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[29] + sb.toString());
			}
			return new DeletedIdIterator(deletedIds.iterator());
		}
		catch (Throwable t) {
			this.handleError(t);
			return null;
		}
	}
	
	/**
	 * Does nothing; the Enumeration-taking clear methods below it do at most log, and only the
	 * no-argument clearDeleted reaches the back end.
	 */
	public void clearTransactions() throws IOException {
	}
	
	public void clearChanged(final Enumeration enum1) throws DataFolderException {
	}
	
	public void clearAdded(final Enumeration elements) throws IOException {
		
	}
	
	/**
	 * Sends the user key, this connection's id group boxed as Integer and the folder's last ids in
	 * one call; failures go to handleError.
	 */
	public void clearDeleted() throws IOException {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[0]);
		try {
			this.dataStore.invokeWithThreeArgs(FolderConnection.STORE_NAME, FolderConnection.strings[1], this.getSuffix(), new Integer(this.getIdGroups()), this.folder.getLastIds());
		}
		catch (Throwable t) {
			this.handleError(t);
		}
	}
	
	/**
	 * Only logs; the enumeration is not read.
	 */
	public void clearDeleted(final Enumeration enum1) throws DataFolderException {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[3]);
	}
	
	public void clearDeleted(final Enumeration enum1, final boolean b) throws DataFolderException {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[21] + b + ')');
	}
	
	/**
	 * Synchronized like the other register methods and close, so the vectors only change under the
	 * connection's lock.
	 */
	protected synchronized void registerElement(final DataElement element) {
		this.elements.addElement(element);
	}
	
	protected synchronized void unregisterElement(final DataElement element) {
		this.elements.removeElement(element);
	}
	
	protected synchronized void registerQuery(final DataSetQuery dataSetQuery) {
		this.queries.addElement(dataSetQuery);
	}
	
	public synchronized void unregisterQuery(final DataSetQuery dataSetQuery) {
		this.queries.removeElement(dataSetQuery);
	}
	
	/**
	 * While BaseFolder.$purgeGuard is 0, it closes registered elements and queries by their first
	 * entry until each vector is empty, and ignores a query's IOException. It then removes itself
	 * from the folder.
	 */
	public synchronized void close() {
		final int b = com.welrelor.freedom.element.BaseFolder.$purgeGuard;
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[26]);
		while (!this.elements.isEmpty()) {
			((DataElement)this.elements.elementAt(0)).close();
			if (b != 0) {
				break;
			}
		}
		while (!this.queries.isEmpty()) {
			final DataSetQuery dataSetQuery = (DataSetQuery)this.queries.elementAt(0);
			try {
				dataSetQuery.close();
			}
			catch (IOException ex) {}
			if (b != 0) {
				break;
			}
		}
		this.folder.removeConnection(this);
	}
	
	/**
	 * Both overloads return a new subclass element from fetchIds; the id passed to the second
	 * overload is only logged.
	 */
	public DataElement createDataElement() {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[20]);
		return this.fetchIds();
	}
	
	public DataElement createDataElement(final String str) {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[2] + str + ')');
		return this.fetchIds();
	}
	
	/**
	 * Builds an element with no datum for createDataElement.
	 */
	protected abstract DataElement fetchIds();
	
	/**
	 * Wraps a datum that the folder filter let through; DatumElementIterator calls this.
	 */
	protected abstract DataElement accepts(final Datum p0);
	
	/**
	 * Receives the id when remove is called with b true.
	 */
	protected abstract void openConnection(final String p0) throws Exception;
	
	/**
	 * Id group number of the subclass, sent to the change queries and clearDeleted.
	 */
	protected abstract int getIdGroups();
	
	/**
	 * Lists the folder's current elements; elements() returns the result.
	 */
	protected abstract DataSetIterator getLastIds() throws Exception;
	
	/**
	 * Loads one element by local id for get().
	 */
	protected abstract DataElement loadElement(final String p0) throws InvalidElementIDException, Exception;
	
	/**
	 * Returns the subclass listing, or null after a handled error.
	 */
	public DataSetIterator elements() throws IOException {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[34]);
		try {
			final DataSetIterator lastIds = this.getLastIds();
			AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[33] + lastIds);
			return lastIds;
		}
		catch (Throwable t) {
			this.handleError(t);
			return null;
		}
	}
	
	/**
	 * Loads through loadElement and logs the result. InvalidElementIDException is also a
	 * Throwable, so it is caught here and passed to handleError rather than thrown directly.
	 */
	public DataElement get(final String str) throws InvalidElementIDException, IOException {
		AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[25] + str + ')');
		try {
			final DataElement loadElement = this.loadElement(str);
			AbstractLogger.getInstance().logMessageAt(154, FolderConnection.strings[25] + str + FolderConnection.strings[24] + loadElement);
			return loadElement;
		}
		catch (Throwable t) {
			this.handleError(t);
			return null;
		}
	}
	
	/**
	 * Copies the string into a char array; when it has fewer than two characters, the first one is
	 * XORed with a fixed key before decode.
	 */
	private static char[] toChars(final String s) {
		final char[] charArray = s.toCharArray();
		if (charArray.length < 2) {
			final char[] array = charArray;
			array[0] ^= 'J';
		}
		return charArray;
	}
	
	// XORs each character with a key cycling over five values
	private static String decode(final char[] cArray) {
		for (int i = 0; i < cArray.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 91;
					break;
				case 1:
					key = 54;
					break;
				case 2:
					key = 87;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 74;
					break;
			}
			// For example, at index 3 the switch gets 3 % 5 = 3 and uses key 19.
			cArray[i] = (char)(cArray[i] ^ key);
		}
		return new String(cArray).intern();
	}
	
	/**
	 * Passes deleted ids straight through without wrapping them; close does nothing, and next past
	 * the end behaves as the delegate's next does.
	 */
	private class DeletedIdIterator implements DataSetIterator
	{
		private Iterator delegate;
		
		DeletedIdIterator(final Iterator delegate) {
			super();
			this.delegate = delegate;
		}
		
		public Object next() throws IOException {
			return this.delegate.next();
		}
		
		public boolean hasNext() throws IOException {
			return this.delegate.hasNext();
		}
		
		public void close() {
		}
	}
	
	/**
	 * Turns datums into elements lazily, holding one element of look-ahead in nextElement. started
	 * shows that the first advance has not run yet.
	 */
	protected class DatumElementIterator implements DataSetIterator
	{
		private Iterator delegate;
		private DataElement nextElement;
		/**
		 * Stays true until the first hasNext or next call runs advance.
		 */
		private boolean started = true;
		private static String[] strings;
		
		static {
			final String[] strs = new String[2];
			strs[0] = decode(toChars(""));
			strs[1] = decode(toChars(""));
			DatumElementIterator.strings = strs;
		}
		
		DatumElementIterator(final Iterator delegate) {
			super();
			this.delegate = delegate;
		}
		
		// Moves to the next datum the folder does not filter out and wraps it as an element
		private void advance() throws IOException {
			this.nextElement = null;
			while (this.nextElement == null && this.delegate.hasNext()) {
				try {
					final Datum datum = (Datum)this.delegate.next();
					// A true result from the folder's accepts drops the datum; only datums it
					// rejects are wrapped through the connection's accepts.
					if (!FolderConnection.this.folder.accepts(datum)) {
						this.nextElement = FolderConnection.this.accepts(datum);
					}
				}
				catch (Throwable t) {
					Log.logWithCodeAndError(154, 0, FolderConnection.DatumElementIterator.strings[0], t);
					throw new WrappedIOException(t);
				}
			}
		}
		
		/**
		 * Returns the look-ahead element and advances at once. For example, with datums A
		 * (filtered) and B, the first call skips A and returns B's element, and then advance finds
		 * nothing, so hasNext is false. Past the end, it throws IOException.
		 */
		public Object next() throws IOException {
			if (this.started) {
				this.advance();
				this.started = false;
			}
			if (this.nextElement == null) {
				throw new IOException(FolderConnection.DatumElementIterator.strings[1]);
			}
			final DataElement nextElement = this.nextElement;
			this.advance();
			return nextElement;
		}
		
		/**
		 * Repeated calls do not move the cursor; only next and the first call advance.
		 */
		public boolean hasNext() throws IOException {
			if (this.started) {
				this.advance();
				this.started = false;
			}
			return this.nextElement != null;
		}
		
		public void close() {
		}
		
		private static char[] toChars(final String s) {
			final char[] charArray = s.toCharArray();
			if (charArray.length < 2) {
				final char[] array = charArray;
				array[0] ^= '\u001b';
			}
			return charArray;
		}
		
		// XORs each character with a key cycling over five values
		private static String decode(final char[] cArray) {
			for (int i = 0; i < cArray.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 18;
						break;
					case 1:
						key = 52;
						break;
					case 2:
						key = 125;
						break;
					case 3:
						key = 17;
						break;
					default:
						key = 27;
						break;
				}
				// For example, at index 6 the switch gets 6 % 5 = 1 and uses key 52.
				cArray[i] = (char)(cArray[i] ^ key);
			}
			return new String(cArray).intern();
		}
	}
}
