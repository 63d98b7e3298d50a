/*
 * Exposes per-user file operations as a Service: init captures the store, the user manager and the
 * folder tree provider from the ServerContext and RuntimeState. It registers a tree populator and
 * itself as a context attribute, schedules a daily temp-file cleanup, and adds an expiry listener
 * that prunes one user folder. Nearly every public method turns the caller's UserKey into a
 * UserAccount and delegates to FileStore; the read and write paths rewrap IOException as
 * FreedomIOException. Because context is static and is assigned in init, init must run before
 * cleanupTempFiles, mkdirs or any other method that touches it.
 */
package com.welrelor.freedom.context2;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ExpiryListener;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.CommonUtil;
import com.welrelor.freedom.common.DescriptedFileFolderDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.FileFolderGroupDatum;
import com.welrelor.freedom.common.FileRead;
import com.welrelor.freedom.common.FileSystemDatum;
import com.welrelor.freedom.common.FreedomFileEntry;
import com.welrelor.freedom.common.FreedomIOException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.SessionService;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.TimerTask;

public class FileSystemService implements Service {
	private FileStore store;
	private FolderTreeProvider folders;
	private ShareStore pathIndex;
	private AbstractLogger settings;
	private CommunityManager sessions;
	/**
	 * Static, so every instance shares the context from the most recent init.
	 */
	private static ServerContext context;
	public final static int ROOT_INDEX = 0;
	/**
	 * Type passed to getBaseFolder when convertNamedPathToVpath builds the top-level tree.
	 */
	public final static int BASE_TYPE = 1;
	public final static int MODE_SHARED = 2;
	/**
	 * Points at the most recently initialised instance.
	 */
	public static FileSystemService instance;
	/**
	 * Index use: 0 is the prefix joined to base-folder names, 1 is the service name and attribute
	 * key, 2 is the tree populator key, 3 is the temp-directory property key, 4 is the required
	 * permission and 5 is the new folder description.
	 */
	private final static String[] encoded = {decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars(""))
	};

	public String getServiceName() {
		return encoded[1];
	}

	public void cleanupTempFiles() throws Exception {
		String tmp = context.getTypedProperties().getProperty(encoded[3]);
		// 0x5265c00 is 86,400,000 ms, one day, so files older than 24 hours are pruned.
		FileUtils.pruneOlderThan(new File(tmp), System.currentTimeMillis() - 0x5265c00);
	}

	public void init(ServerContext context) throws Exception {
		instance = this;
		settings = context.getErrorLogger();
		store = (FileStore) context.getFileStore();
		// This local shadows the field; this provider goes only to registerTreePopulator, while
		// the field gets its value from RuntimeState further down.
		FolderTreeProvider folders = new FolderTreeProvider(this,
				context.getTypedProperties(), context, store.context);
		context.getDatumProvider().registerTreePopulator(encoded[2], folders);
		sessions = context.getSettings();
		context.setAttribute(encoded[1], this);
		this.folders = RuntimeState.getIdentity();
		pathIndex = RuntimeState.getSession();
		FileSystemService.context = context;
		// The first run comes 10 hours after init, then one run every 24 hours; catching Throwable
		// keeps an exception from ending the Timer thread and the runs that follow it.
		context.getTimer().schedule(new TimerTask() {
			private final static String tag = decodeString(decodeChars(""));

			@Override
			public void run() {
				try {
					cleanupTempFiles();
				} catch (Throwable ex) {
					Log.logMessageAndError(0, tag, ex);
				}
			}

			// Same scheme as the outer helpers, with this class's own keys, used only for the log
			// tag.
			private static char[] decodeChars(String enc) {
				char[] decChar = enc.toCharArray();
				if (decChar.length < 2)
					decChar[0] ^= 110;
				return decChar;
			}

			private static String decodeString(char[] decChar) {
				int len = decChar.length;

				for (int i = 0; i < len; i++) {
					switch (i % 5) {
					case 0:
						decChar[i] ^= 'm';
						break;

					case 1:
						decChar[i] ^= '\023';
						break;

					case 2:
						decChar[i] ^= ';';
						break;

					case 3:
						decChar[i] ^= '.';
						break;

					default:
						decChar[i] ^= 'n';
						break;
					}
				}

				return new String(decChar).intern();
			}
		}, 1000 * 60 * 60 * 10, 1000 * 60 * 60 * 24);
		// Runs at most once per account: bit 32 marks an account as handled, and it is set even
		// when the folder is absent.
		SessionService.instance.addLoginListener(new ExpiryListener() {
			private final static String folderName = decodeString(decodeChars(""));

			public void onExpiry(long userId) throws Exception {
				UserAccount user = sessions.loadUserClassById(userId);
				if (!user.hasFlag(32L)) {
					if (store.exists2(user, folderName)) {
						File folder = store.localizeFile(user, folderName, 2);
						// Prunes entries older than one day (24*60*60*1000 ms) from that user's
						// folder.
						FileUtils.pruneOlderThan(folder, System
								.currentTimeMillis() - (1000 * 60 * 60 * 24));
					}
					user.addFlags(32L);
				}
			}

			// Same scheme as the outer helpers, with keys of its own, used only for folderName.
			private static char[] decodeChars(String enc) {
				char[] decChar = enc.toCharArray();
				if (decChar.length < 2)
					decChar[0] ^= 74;
				return decChar;
			}

			private static String decodeString(char[] decChar) {
				int len = decChar.length;

				for (int i = 0; i < len; i++) {
					switch (i % 5) {
					case 0:
						decChar[i] ^= 37;
						break;

					case 1:
						decChar[i] ^= 35;
						break;

					case 2:
						decChar[i] ^= 63;
						break;

					case 3:
						decChar[i] ^= 104;
						break;

					default:
						decChar[i] ^= 74;
						break;
					}
				}

				return new String(decChar).intern();
			}
		});
	}

	/**
	 * Shared by most operations, so an unknown key fails here before the store is touched.
	 */
	protected UserAccount getSession(UserKey key) throws Exception {
		return sessions.getUserClassByKey(key);
	}

	/**
	 * Compares length first and then each byte in order; key plays no part in the result.
	 */
	boolean sameBytes(UserKey key, byte[] arr1, byte[] arr2) {
		if (arr1.length != arr2.length) {
			return false;
		} else {
			for (int i = 0; i < arr1.length; i++) {
				if (arr1[i] != arr2[i])
					return false;
			}
			return true;
		}
	}

	public long mkdirs(UserKey key, String fn) throws Exception {
		// Sets the context state to 1 before the folder is created.
		context.setState(1);
		UserAccount session = getSession(key);
		return store.touchFolder(session, fn);
	}

	public FreedomFileEntry[] list(UserKey key, String fn) throws Exception {
		return store.listEntries(getSession(key), fn);
	}

	public FreedomFileEntry getFileEntry(UserKey key, String fn)
			throws Exception {
		return store.getFileEntry(getSession(key), fn);
	}

	/**
	 * Both overloads default permanent to false.
	 */
	public void delete(UserKey key, String fn) throws Exception {
		delete(key, fn, false);
	}

	public void delete(UserKey key, String[] file) throws Exception {
		delete(key, file, false);
	}

	public void delete(UserKey key, String fn, boolean permanent)
			throws Exception {
		store.setWritable(getSession(key), fn, permanent);
	}

	public void delete(UserKey key, String[] files, boolean permanent)
			throws Exception {
		store.setWritableAll(getSession(key), files, permanent);
	}

	public void copy(UserKey key, String[] src, String[] dst) throws Exception {
		store.renameAll(getSession(key), src, dst);
	}

	public void copy(UserKey key, String src, String dst) throws Exception {
		store.renameFile(getSession(key), src, dst);
	}

	public void move(UserKey key, String src, String dst) throws Exception {
		store.moveFile(getSession(key), src, dst);
	}

	public void move(UserKey key, String[] src, String[] dst) throws Exception {
		store.moveAll(getSession(key), src, dst);
	}

	public int getType(UserKey key, String src) throws Exception {
		return store.getAttributes(getSession(key), src);
	}

	public boolean exists(UserKey key, String src) throws Exception {
		return store.exists2(getSession(key), src);
	}

	public long getLastModifiedDate(UserKey key, String src) throws Exception {
		return store.getLastModified(getSession(key), src);
	}

	/**
	 * Takes an account directly, so no key lookup happens.
	 */
	public long getLastModifiedDateOrZero(UserAccount userClass, String fullPath)
			throws Exception {
		return store.getModifiedTime(userClass, fullPath);
	}

	public long getLength(UserKey key, String src) throws Exception {
		return store.getLength(getSession(key), src);
	}

	/**
	 * Only IOException is rewrapped; other exceptions from lookup or the store pass through
	 * unchanged.
	 */
	public FileRead read(UserKey key, String fn, long offset, int maxSize,
			long startTime) throws Exception {
		try {
			return store.readChunk(getSession(key), fn, offset, maxSize,
					startTime);
		} catch (IOException ex) {
			throw new FreedomIOException(ex);
		}
	}

	public int available(UserKey key, String fn, long startTime)
			throws Exception {
		try {
			return store.getAvailableBytes(getSession(key), fn, startTime);
		} catch (IOException ex) {
			throw new FreedomIOException(ex);
		}
	}

	public void checkRead(UserKey key, String fn) throws Exception {
		try {
			store.checkReadable(getSession(key), fn);
		} catch (IOException ex) {
			throw new FreedomIOException(ex);
		}
	}

	public String beginWrite(UserKey key, String fn, byte[] buf,
			boolean shouldCreate, long size) throws Exception, IOException {
		
		try {
			return store.writeFile(getSession(key), fn, buf, shouldCreate, size);
		} catch (IOException ex) {
			throw new FreedomIOException(ex);
		}
	}

	public void write(UserKey key, String fn, byte[] buf, long size)
			throws Exception {
		try {
			store.writeBytes(getSession(key), fn, buf, size);
		} catch (IOException ex) {
			throw new FreedomIOException(ex);
		}
	}

	public long endWrite(UserKey key, String fn, byte[] buf, long size)
			throws Exception {

		try {
			return store.writeAndCommit(getSession(key), fn, buf, size);
		} catch (IOException ex) {
			throw new FreedomIOException(ex);
		}
	}

	/**
	 * Unlike the other write methods, this one passes IOException through unwrapped.
	 */
	public void cancelWrite(UserKey key, String fn) throws Exception {
		store.rollbackWrite(getSession(key), fn);
	}

	public long spotWrite(UserKey key, String fn, byte[] buf,
			boolean shouldCreate, long size) throws Exception {
		try {
			return store.writeFileLocked(getSession(key), fn, buf, shouldCreate, size);
		} catch (IOException ex) {
			throw new FreedomIOException(ex);
		}
	}

	/**
	 * Returns one lock id per path, in input order; if createLock throws partway, the locks
	 * already created by this call stay in place.
	 */
	public long[] lock(UserKey key, String[] fn) throws Exception {
		UserAccount session = getSession(key);
		long locks[];
		locks = new long[fn.length];
		for (int i = 0; i < fn.length; i++)
			locks[i] = store.createLock(session, fn[i]);

		return locks;
	}

	public void unlock(UserKey key, String[] locks) throws Exception {
		UserAccount session = getSession(key);
		for (int i = 0; i < locks.length; i++) {
			store.deleteLock(session, locks[i]);
		}

	}

	public void destroy() throws Exception {
	}

	/**
	 * Builds an empty folder datum named after the last component of mbox, lets the identity
	 * provider fill it, then copies its children into an array in enumeration order; an empty
	 * array means the folder has no children.
	 */
	public FileSystemDatum[] reloadFolder(UserKey key, String mbox)
			throws Exception {
		UserAccount session = getSession(key);
		String folderName = CommonUtil.extractFileName(mbox);
		FileFolderDatum ffd = new FileFolderDatum(folderName, mbox, System.currentTimeMillis());
		RuntimeState.getIdentity().addEntries(session, ffd);
		FileSystemDatum[] folders = new FileSystemDatum[ffd.numChildren()];
		int i = 0;
		for (Enumeration children = ffd.children(); children.hasMoreElements(); i++)
			folders[i] = (FileSystemDatum) children.nextElement();

		return folders;
	}
	
	/**
	 * Goes through the folders field, set from RuntimeState in init.
	 */
	public FileFolderDatum getFolder(UserKey k, String string, int type, boolean includeChildren)
	throws Exception {
		UserAccount accessor = sessions.getUserClassByKey(k);
		return folders.loadFolder(accessor, string, type, includeChildren);
	}
	
	public FileFolderGroupDatum getBaseFolder(UserKey k, int type, boolean includeChildren) throws Exception {
		UserAccount accessor = sessions.getUserClassByKey(k);
		return folders.buildTree(accessor, type, includeChildren);
	}
	
	/**
	 * Checks the permission before creating anything, then reads the datum back so the result
	 * carries the stored name and date, marked writable.
	 */
	public FileFolderDatum createFolderInBase(UserKey k, String newName) throws Exception {
		UserAccount user = sessions.getUserClassByKey(k);
		user.requirePermission(encoded[4]);
		String path = encoded[0] + newName;
		store.createFolder(user, path);
		FileFolderDatum out = (FileFolderDatum) store.getDatum(user, path);
		DescriptedFileFolderDatum d = new DescriptedFileFolderDatum(out.getName(), path, out.getDate());
		d.description = encoded[5];
		d.setWriteFlag(true);
		return d;
	}
	
	/**
	 * Uses the same permission and prefix as createFolderInBase and calls setWritable with
	 * permanent set to false.
	 */
	public void removeFolderFromBase(UserKey k, String name) throws Exception {
		UserAccount user = sessions.getUserClassByKey(k);
		user.requirePermission(encoded[4]);
		String absolutePath = encoded[0] + name;
		store.setWritable(user, absolutePath, false);
	}
	
	/**
	 * For example, "Top/Docs/a.txt" splits at the first slash into "Top", which must match the
	 * base tree's display name in the user's locale. Then "Docs" is matched against a child's
	 * translated name, and the result is that child's file path plus "/a.txt". A path with no
	 * slash gives the prefix alone, and a mismatch at either level gives null.
	 */
	public String convertNamedPathToVpath(UserKey k, String namedPath) throws Exception {
		String locale;
		FileFolderGroupDatum topShared;
		String subPath, topLevel;
		int splitIndex;
		int indexOfSlash = namedPath.indexOf('/');
		if (indexOfSlash == -1) {
			return encoded[0];
		}
		
		topShared = this.getBaseFolder(k, BASE_TYPE, true);
		
		topLevel = namedPath.substring(0, indexOfSlash);
		
		locale = MessageCatalog.getUserLocaleName(k);
		
		if (!topLevel.equals(topShared.getDisplayName(locale))) {
			return null;
		}
		
		splitIndex = namedPath.indexOf('/', indexOfSlash + 1);
		// With no second slash, everything after the first slash names the child, and its path is
		// returned as-is.
		if (splitIndex == -1) {
			subPath = namedPath.substring(indexOfSlash + 1);
		} else {
			subPath = namedPath.substring(indexOfSlash + 1, splitIndex);
		}
		FileFolderDatum ffd = (FileFolderDatum) topShared.getChildByTranslatedName(subPath, false, locale);
		if (ffd == null) {
			return null;
		}
		
		if (splitIndex == -1) {
			return ffd.getFilePath();
		} else {
			return ffd.getFilePath() + namedPath.substring(splitIndex);
		}
	}
	
	public void scan(UserKey k, String pathName) throws Exception {
		final UserAccount user = sessions.getUserClassByKey(k);
		store.deleteFile(user, pathName);
	}

	/**
	 * XORs each char with one of five keys chosen by index mod 5 and interns the result, so equal
	 * constants share one instance.
	 */
	private static String decodeString(char[] decChar) {
		int len = decChar.length;

		for (int i = 0; i < len; i++) {
			switch (i % 5) {
			case 0:
				decChar[i] ^= 32;
				break;

			case 1:
				decChar[i] ^= 117;
				break;

			case 2:
				decChar[i] ^= 91;
				break;

			case 3:
				decChar[i] ^= 2;
				break;

			default:
				decChar[i] ^= 68;
				break;
			}
		}

		return new String(decChar).intern();
	}

	/**
	 * An array shorter than two chars also has its first char XORed with 68 before decodeString
	 * runs.
	 */
	private static char[] decodeChars(String enc) {
		char[] decChar = enc.toCharArray();
		if (decChar.length < 2)
			decChar[0] ^= 68;
		return decChar;
	}

}
