/*
 * Maps virtual paths to physical files through VirtualFileMapper and carries out reads, writes,
 * copies, moves, deletes and listings on them. It keeps per-user used-space counters and lock
 * files in step with those changes. A lock is a small file holding the owner's user id as a long,
 * and checkLockHolder walks from a path up toward the root, throwing when it meets another user's
 * lock. Writes go through FileHandle staging files: openHandle prepares a handle, writeHandle
 * appends bytes after quota and modification-time checks, and commitHandle renames the handle onto
 * the real path. Deletion is handed to a DeleteTask through the service context, with deleteTree
 * doing the recursive removal.
 */
package com.welrelor.freedom.bootstrap;

import app.common.FileUtil;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.datum.FileShareData;
import com.welrelor.freedom.datum.SharedDataFactory;
import com.welrelor.freedom.mail.SmtpDaemon;
import com.welrelor.freedom.model.Attachment;
import com.welrelor.freedom.model.FileFolder2;
import com.welrelor.freedom.model.FileNode;
import com.welrelor.freedom.model.FolderLockedException;
import com.welrelor.freedom.model.InternalServerException;
import com.welrelor.freedom.model.Lease;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.NotAuthorizedException;
import com.welrelor.freedom.model.PathUtils;
import com.welrelor.freedom.model.ResourceException;
import com.welrelor.freedom.model.ShareEntry;
import com.welrelor.freedom.model.FileNotFoundException;
import com.welrelor.freedom.model.TimeRange;
import com.welrelor.freedom.services.ContactService;
import com.welrelor.freedom.services.ServerConstants;
import com.welrelor.freedom.services.ShareService;
import com.welrelor.freedom.services.VirusScanner;
import com.welrelor.freedom.calendar.ical.EncodingOutputStream;
import com.welrelor.persistency.PersistentObject;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.RandomStrings;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

public class FileStore implements ResourceStore  {
	
	/**
	 * Despite the name, nothing is removed unless a virus scan is enabled and reports a hit. In
	 * that case the scanned file is deleted and a LocalizedMessage naming only the file is thrown,
	 * with the login name kept in its detail text. A clean file, or a disabled scanner, returns
	 * without effect.
	 */
	public void removeResource(UserAccount session, String path) throws Exception { 
		if (VirusScanner.getInstance().isScanEnabled()) {
			// getRegularFile throws FileNotFoundException when the path is missing or is a folder,
			// so the scan only ever sees an existing regular file.
			File f = getRegularFile(session, path, MODE_READ); 
			String virus = VirusScanner.getInstance().scan(f.getAbsolutePath());
			if (virus != null) {
				f.delete();
				String fileName = PathUtils.getFileName(path);
				throw new LocalizedMessage("The file {0} contained a virus", new Object[] { fileName },
						"User " + session.getLoginName() + " tried to upload a file infected by a virus: " + fileName);
			}
		}
	}
	/**
	 * Held per instance but not read by any method of this class.
	 */
	private Random random = new Random();
	/**
	 * The store registers itself with ServiceRegistry before anything else runs, and it sets the
	 * static fileFilter, so the latest instance's filter serves every instance. The two sorted
	 * lists must exist before the settings loop below calls insertSorted.
	 */
	public FileStore(VirtualFileMapper mapper) throws Exception {
		pathMapper = mapper;
		userDirectory = EmbeddedDatabase.getSessionManager();
		ServiceRegistry.setFileService(this);
 		 
 		sortedValues = new ArrayList();
 		sortedKeys = new ArrayList();
 		log = ServiceRegistry.getLogger();
 	
 		fileFilter = new TempFileFilter(this); 
 		SmtpDaemon.LICENSEaddKey(24 * 60 * 60);
 		
 		ConfigProperties config =  EmbeddedDatabase.getSettings();
 		Enumeration e = config.keys();
 		for (; e.hasMoreElements();) {
 			String token = (String) e.nextElement();
 			// The mapper's sharing key is left out of the sorted lists, so buildKeyList never
 			// appends its value.
 			if (token.equals(mapper.sharingKey)) {
 				continue; 
 			}
 			// The second argument is passed as false, and the raw string is stored as the value
 			// paired with this key.
 			String sv = config.getRawString(token, false);
 			insertSorted(token, sv);
 		}
	}
 
 
	/**
	 * Access modes passed through to the mapper. They are distinct bit values (1, 2, 4), so they
	 * could be combined with bitwise OR.
	 */
	public static final int MODE_READ = 1;
	public static final int MODE_WRITE = 2;
	public static final int MODE_CREATE = 4;

	public static String basePath;
  
	/**
	 * Every physical path lookup, owner lookup and share-path update in this class goes through
	 * this mapper.
	 */
	VirtualFileMapper pathMapper;
 	private DomainDao userDirectory;
 	/**
 	 * Parallel to sortedKeys: index i of each list holds one settings entry, ordered by key.
 	 */
 	private List sortedValues;
	private List sortedKeys;
 	private LeveledLogger log;

	LeveledLogger getLog() {
		return log;
	}

	/**
	 * A zero-length array that writeHandle uses in place of null data.
	 */
	private static byte[] EMPTY_BYTES;
	private static TempFileFilter fileFilter;
	private static String nativePath; 
	private String licenseKey;
 
	
	/**
	 * Suffixes and markers for the store's own bookkeeping files. Names whose extension starts
	 * with RESERVED_PREFIX are hidden from listings and refused as user file names.
	 */
	static final String NODE_SUFFIX = ".n";
	static final String DIR_SUFFIX = ".a";
	/**
	 * A file with this name inside a folder stops applyQuota from charging changes beneath that
	 * folder.
	 */
	static final String NO_QUOTA_MARKER = "x._DNFSNoQuota";

	static final String LOCK_SUFFIX = "._DNFSLock";
	static final String CHECK_SUFFIX = "._DNFSCheck";
	static final String TEMP_SUFFIX = "._DNFSTemp";
	static final String RESERVED_PREFIX = "_DNFS";

	static int dirTempSuffixLength;
	static String dirTempSuffix;

	static int fileTempSuffixLength; 
	static String fileTempSuffix;

	static { 
		try {
			// The combined suffixes are ".a._DNFSTemp" and ".n._DNFSTemp", each 12 characters long
			// (2 + 10).
			dirTempSuffix = DIR_SUFFIX + TEMP_SUFFIX;
			fileTempSuffix = NODE_SUFFIX + TEMP_SUFFIX;
			dirTempSuffixLength = dirTempSuffix.length();
			fileTempSuffixLength = fileTempSuffix.length();
			// Any exception from the vroot lookup is logged at level 0. Because EMPTY_BYTES is set
			// after the try block, it is assigned even when this line fails.
			nativePath = "/" + VirtualFileMapper.extractVroot("/Native//") + '/';
		} catch(Exception e) {
			LeveledLogger.getInstance().log(0, e);
		}
		EMPTY_BYTES = new byte[0];
	}


	public void setLicenseKey(String key) {
		licenseKey = key;
	}

	/**
	 * Returns quietly when no lock file exists. Otherwise only the lock's owner, or the user the
	 * mapper resolves as the path's owner, may delete it. The lock file's length is then taken
	 * back from the path owner's quota.
	 */
	void unlock(UserAccount session, String path) throws Exception {
		File lockFile = getLockFile(session, path, MODE_WRITE);
		PersistentObject obj = pathMapper.resolveUser(session, path);
		long o = readLockOwner(session, lockFile);
		if (o == 0) {
 			return;
		}
		if (session.getId() != o && session.getId() != obj.getId()) {
			throw new NotAuthorizedException("User '" + session.getName() + "' tried to unlock '" + path + "', but was not the owner.");
		}
		// The length must be read before the delete, because a deleted file reports a length of 0.
		long cs = lockFile.length();
		if (!lockFile.delete()) {
			throw new Exception("Failed to delete file: " + lockFile.getAbsolutePath());
		}
		updateQuota(session, path, -cs);
	}
 
	/**
	 * A lock file is written only when checkLockHolder finds no lock on the path or any ancestor.
	 * If the caller already holds a lock, nothing is written; another user's lock throws. The
	 * result is the lock file's modification time, which java.io.File reports as 0 when no lock
	 * file exists at this exact path.
	 */
	long lock(UserAccount session, String path) throws Exception {
		path = normalizePath(path);
		File lockFile = getLockFile(session, path, MODE_WRITE);
		long o = checkLockHolder(session, path);
		if (o == 0) {
			OutputStream os = null;
			DataOutputStream dos = null;
			try {
				// Writing through the quota stream charges the lock file's bytes to the path's
				// owner. The long written below is the caller's user id, which readLockOwner reads
				// back.
				os = createWriteStream(session, pathMapper.resolveUser(session, path), lockFile, path);
				dos = new DataOutputStream(os);
				dos.writeLong(session.getId());
				dos.flush();
			} catch (Exception e) {
				throw e;
 			} finally {
 				if (dos != null) {
					dos.close();
				}
				if (os != null) {
					os.close();
				}
			}
		}
		return lockFile.lastModified();
	} 

	/**
	 * Walks from the path's file up through its parent folders. At each existing level it reads
	 * that level's lock file. Another user's id throws FolderLockedException, naming "?" when the
	 * user can't be found. The caller's own id is returned, and 0 means no lock was found before
	 * reaching the root.
	 */
	private long checkLockHolder(UserAccount session, String path) throws Exception {
		File f = resolvePath(session, path, MODE_READ);
	 
		do {
			if (f.exists()) {
				File lockFile = lockFileFor(session, f);
				long o = readLockOwner(session, lockFile);
				if (o != 0) { 
					if (o != session.getId()) {
						UserAccount user = userDirectory.findUserByCommunityId(o);
						throw new FolderLockedException(user == null ? "?" : user.getName(), f.getName(), lockFile.lastModified());
					} 
					return o;
				}
			}
			path = PathUtils.parentPath(path);
			// Stops once the virtual path has shrunk to a single character, so no lock is looked
			// for at the root itself.
			if (path.length() == 1) { // root path
				break;
			}
			f =  f.getParentFile();
		} while (f != null);
		return 0;
	}

	/**
	 * Returns null when the path has no lock file. A lock whose owner id no longer matches any
	 * user is deleted as a side effect, and null is returned for it as well. Otherwise the
	 * PendingFile pairs the owning user with the lock file.
	 */
	PendingFile getFileRecord(UserAccount session, String path) throws Exception {
		
		File tempFile = getLockFile(session, path, MODE_READ);
		long o = readLockOwner(session, tempFile);
	 	if (o == 0) {
	 		return null;
	 	}
	 	UserAccount user = userDirectory.findUserByCommunityId(o);
	 	if (user == null) {
	 		tempFile.delete(); 
	 		return null;
	 	}
	 	PendingFile pf = new PendingFile(this);
	 	pf.session = user;
	 	pf.tempFile = tempFile;
	 	return pf;
	}
	
	/**
	 * Returns the owner id stored in the lock file, not a time; 0 when there is no lock.
	 */
	private long getLockTime(UserAccount session, String path) throws Exception {
		File lockFile = getLockFile(session, path, MODE_READ);
		long o = readLockOwner(session, lockFile);
		return o;  
	}
	
	/**
	 * Returns 0 when the lock file does not exist. An existing lock file shorter than 8 bytes
	 * makes readLong throw, and the exception propagates after both streams are closed.
	 */
	private long readLockOwner(UserAccount session, File lockFile) throws Exception {
		long o = 0;
		if (lockFile.exists()) {
			FileInputStream fis = null;
			DataInputStream dis = null;
			try {
				fis = new FileInputStream(lockFile);
				dis = new DataInputStream(fis);
				o = dis.readLong();
			} catch (Exception e) {
				throw e;
			} finally {
				if (dis != null) {
					dis.close();
				}
				if (fis != null) {
					fis.close();
				}
			}
		}	
		return o;
	}
 
	/**
	 * A folder's lock lives inside it under the bare name LOCK_SUFFIX, while a file's lock is a
	 * sibling named file + LOCK_SUFFIX. The choice depends on whether the path is a directory at
	 * call time, so a path that does not exist yet gets the sibling form.
	 */
	private File lockFileFor(UserAccount session, File f) throws Exception {
		String s = f.getAbsolutePath();
		if (f.isDirectory()) {
			return new File(f, LOCK_SUFFIX);
		} 
		return new File(f.getAbsolutePath() + LOCK_SUFFIX);
	}
	
	private File getLockFile(UserAccount session, String path, int mode) throws Exception {
		File f = getExistingFile(session, path, mode);
		return lockFileFor(session, f);
	}
	
	
	/**
	 * Removes the single character right after the last '/'. For example, "/a/.b" becomes "/a/" +
	 * "b" = "/a/b", which undoes insertDotAfterSlash.
	 */
	String stripDotSegment(String path) throws Exception {
		int last = path.lastIndexOf('/');
		
		String left = path.substring(0, last + 1);
		String right = path.substring(last + 2);
		return left + right;
	}

	/**
	 * Inserts a '.' right after the last occurrence of ch. For example, "/a/b" with '/' becomes
	 * "/a/.b". Throws when ch does not occur in the path.
	 */
	private String insertDotAfter(String path, char ch) throws Exception {
		int i = path.lastIndexOf(ch);
		if (i == -1) {
			throw new InternalServerException("Bad file path: " + path + " - does not contain '" + ch+ "'");
		}	
		String left = path.substring(0, i + 1);
		String right = path.substring(i + 1);
		return left + '.' + right;
	}
	
	String insertDotAfterSlash(String path) throws Exception {
		return insertDotAfter(path, '/');
	}
	
	/**
	 * Builds a fresh staging path under "/Temp//": "t", then the current time in hex, then '_',
	 * then 16 random characters. The session argument is not used. openOutputStream writes new
	 * content to such a path first.
	 */
	public String readText(UserAccount session) { 
		return "/Temp//t" + Long.toHexString(System.currentTimeMillis()) + '_' + RandomStrings.randomString(16);
 	}
 	 
	
	/**
	 * Recursively sums sizes from listEntries. Level-0 (folder) entries are recursed into, and
	 * level-1 (file) entries add getDelay. listEntries builds each file's Lease with the file
	 * length in that position. Other levels add nothing.
	 */
	public long sizeOfFolder(UserAccount session, String path) throws LocalizedException {
		long size = 0;
		Lease[] entries = listEntries(session, path);
		for (int i = 0; i < entries.length; i++) {
			switch (entries[i].getLevel()) {
				case 0: {
					String entryName = path + '/' + entries[i].getLabel();
					size += sizeOfFolder(session, entryName);
				}
					break;
				case 1:
					size += entries[i].getDelay();
					break;
				default:
			}
		}
		return size;
	} 

	/**
	 * Sums sizeOfFolder over every vroot of the session except those whose name starts with '$'.
	 * shareFile also treats a leading '$' as marking objects that are not the user's own.
	 */
	public long totalSize(UserAccount session) throws LocalizedException {
		long total = 0;
		Enumeration e = session.getVroots();
		for (; e.hasMoreElements();) { 
			String folder = (String) e.nextElement();
			if (folder.charAt(0) == '$') {
				continue;
			}
			long size = sizeOfFolder(session, '/' + folder + '/');
			total += size;
		}
		return total; 
	}
	
	public String getBasePath() {
		return basePath;
	}
	
	public void shareFile(UserAccount session, String path, ShareEntry share) throws Exception {
		// A '$' right after the leading slash marks a path that belongs to someone else, so
		// sharing it is refused.
		if (path.charAt(1) == '$') {
			throw new LocalizedException("You can't share an object that belongs to someone else");
		}
		EmbeddedDatabase.beginTransaction(2);
		// Run only for its check: it throws unless the path is an existing folder.
		getDirectory(session, path, MODE_READ); 
		String encodedHandle = ServiceRegistry.getFolderTree().resolvePath(session, path);
		// share.expires doubles as the id of an existing share. 0 creates a new FileShareData, and
		// any other value loads that share, checks it belongs to the caller, and updates it.
		if (share.expires == 0) {
            FileShareData entry = new FileShareData(session, share, path, encodedHandle);
			ServiceRegistry.getShareRegistry().saveShare(entry); 
		} else {
			FileShareData entry = (FileShareData) SharedDataFactory.getInstance().loadById(share.expires);
			if (!entry.getOwner().equals(session)) {
				throw new NotAuthorizedException("User tried to update a share that didn't own");
			} 
			entry.applySettings(share);
			ServiceRegistry.getShareRegistry().saveShare(entry);
 		}   
	}
	
	/**
	 * Derives the license key from a digest of the server identifiers and
	 * returns the checksum of its first six characters.
	 */
	public int generateLicenseKey() throws IOException {
		// The MAC is fed the share action and server id joined by '_'. With BouncyCastle's Mac,
		// doFinal writes the result and resets the shared instance for its next use.
		String key = ShareService.shareAction + "_" + ServerConstants.serverId;
		byte[] key2 =  key.getBytes();
		org.bouncycastle.crypto.Mac cipher = ContactService.cipher;
		cipher.update(key2,0,key2.length);
 	 
		byte[] buf = new byte[cipher.getMacSize()];
		cipher.doFinal(buf, 0);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		EncodingOutputStream out = new EncodingOutputStream(baos);
 		out.write(buf);
		out.close();
		String tk = new String(baos.toByteArray());
		// The last two characters of the encoded text are dropped before the first six are kept,
		// so fewer than eight encoded characters would make the substring calls throw.
		tk = tk.substring(0, tk.length() - 2);
		
		tk = tk.substring(0, 6);
		tk = tk.toUpperCase();
  		
		// Adds up the char codes of the six upper-cased characters. For "ABCDEF" that is
		// 65+66+67+68+69+70 = 405. The encoded sum is appended to form the stored key, and the raw
		// sum is returned.
		int i = 0;
		for (int ii = 0; ii < tk.length(); ii++) {
			i += tk.charAt(ii);
		}
		tk = tk + RandomStrings.encodeNumber(i);
		this.setLicenseKey(tk);
		return i;
 	}
	
	/**
	 * Returns a FileFolder2 for a folder and a sized node for a visible regular file.
	 * getLastModified supplies the size, since it returns the file length. Hidden files and other
	 * kinds yield null. Lock details are added only when a lock file with a known owner exists at
	 * this exact path.
	 */
	public FileNode getFileInfo(UserAccount session, String path) throws Exception {
		File target = getExistingFile(session, path, MODE_READ);
		long lastModified = target.lastModified();
		String name = PathUtils.getFileName(path);
		FileNode fi = null;
		if (target.isDirectory()) {
			fi = new FileFolder2(name, lastModified);
		}
		if (  target.isFile() && !target.isHidden()) {
			fi = FolderTree.createSizedFileNode(name, lastModified, getLastModified(session, path));
 		}
		if (fi != null) {
			PendingFile file = getFileRecord(session, path);
			if (file != null) {
				fi.setLock(file.session.getName(), file.tempFile.lastModified());
			}
		}
		return fi;
	}

	/**
	 * Charges the change to the user the mapper resolves as the path's owner. updateQuotaFor below
	 * charges the caller instead; both share applyQuota.
	 */
	void updateQuota(UserAccount session, String path, long delay) throws LocalizedException, QuotaExceededException {
 		UserAccount owner = pathMapper.resolveUser(session, path);
 		File f = resolvePath(session, path, MODE_READ);
 		applyQuota(owner, path, delay, f);
 	}
 	
	void updateQuotaFor(UserAccount session, String path, long delay) throws LocalizedException, QuotaExceededException {
		File f = resolvePath(session, path, MODE_READ);
		applyQuota(session, path, delay, f);
	}

	/**
	 * Paths under "/Native//" are never charged. Otherwise the loop climbs from the file's folder
	 * toward the root, returning without charge when any folder on the way holds NO_QUOTA_MARKER.
	 * When the path reaches a single character, delay is added to the user's used space inside a
	 * transaction. A negative delay frees space.
	 */
	void applyQuota(UserAccount session, String path, long delay, File f) throws QuotaExceededException {
		if (path.startsWith("/Native//")) {
			return;
		}
		while (true) {
			// A file or a not-yet-existing entry cannot hold the marker, so the climb starts from
			// its parent folder.
			if (!f.exists() || f.isFile()) {
				f =  f.getParentFile();
				path = PathUtils.parentPath(path);
			}
			File file = new File(f, NO_QUOTA_MARKER);
			if (file.exists()) {
				return;
			}
			path = PathUtils.parentPath(path);
			if (path.length() == 1) { // root path
				EmbeddedDatabase.beginTransaction(2);
				session.addUsedSpace(delay);
				return;
			}
			f =  f.getParentFile();
		}
	}
	
	/**
	 * Appends every stored settings value, in key order, to the mapper's cachedName. An existing
	 * cachedName is extended rather than replaced, so calling this twice repeats the values. A
	 * null context does nothing.
	 */
	void buildKeyList(AppContext context) {
		if (context == null) {
			return;
		}
		for (int i = 0; i < sortedValues.size(); i++) {
			String key = (String) sortedValues.get(i);
 			if (pathMapper.cachedName == null) {
 				pathMapper.cachedName = key;
			} else {  
 				pathMapper.cachedName = pathMapper.cachedName + key;
 			}
 		}
	} 
	
	/**
	 * Insertion sort into the parallel lists, ascending by key. An equal key goes after the
	 * existing ones. For example, with keys [a, c], inserting b passes a (compare > 0) and stops
	 * at c, so it lands at index 1.
	 */
	private void insertSorted(String k, String v) {
		int i = 0;
		for (; i < sortedValues.size() && k.compareTo((String)sortedKeys.get(i)) >= 0; i++) {}
		sortedKeys.add(i, k);
		sortedValues.add(i, v);
	}
	
 
	/**
	 * Accepts only handles ending in the file or folder temp suffix ".n._DNFSTemp" or
	 * ".a._DNFSTemp".
	 */
	private void checkHandleSuffix(String handle) throws Exception {
		if (!handle.endsWith(fileTempSuffix) && !handle.endsWith(dirTempSuffix)) {
			throw new InternalServerException("Bad file handle: " + handle);
		}
	}
	
	/**
	 * Full write cycle: check locks, open a server-owned handle, append the data, then commit. The
	 * result is what commitHandle returns: 0 when nothing was committed, otherwise the
	 * modification time that getLength reports.
	 */
	long writeFile(UserAccount session, String path, byte[] data, boolean makePublic, long lastModified) throws Exception {
		checkLockHolder(session, path); 
		FileHandle handle = openHandle(session, path, makePublic, true);
 		writeHandle(session, handle, data, lastModified);
 		return commitHandle(session, handle);
	} 
	
	/**
	 * Routes both the check file (unless the handle is locked) and the staging handle through
	 * setVisible, which schedules a recursive DeleteTask for each. Failures are logged at level 2
	 * and not rethrown, so cleanup never aborts the caller.
	 */
	void cleanupHandle(UserAccount session, FileHandle handle) { 
 		try {
 			if (!handle.locked) {
  	 			setVisible(session, handle.checkPath, true); 
			}
  			setVisible(session, handle.handle, true);
 		} catch (Exception e) {
 			log.log(2, e);
 		}
	}
	
	void releaseHandle(UserAccount session, String path) throws Exception {
		path = normalizePath(path); 
		FileHandle handle = new FileHandle(this, path);
		cleanupHandle(session, handle);
	}
	
	/**
	 * An unlocked handle whose check file has disappeared is abandoned and returns 0. Otherwise
	 * the staging file is renamed onto the real path, and the check file is scheduled for removal.
	 */
	private long commitHandle(UserAccount session, FileHandle handle) throws Exception, IOException {
		if (!handle.locked) {
			if (!this.exists2(session, handle.checkPath)) {
				return 0;
			}
		}
		renameResource(session, handle.handle, handle.path);
		if (!handle.locked) {
			setAccess(session, handle.checkPath, false, true); 
		}
		// getLength returns the file's modification time, not its size.
		return getLength(session, handle.path);
	}
	 

	/**
	 * Writes and commits on a fresh FileHandle for the path, without the lock check or openHandle
	 * setup that writeFile does.
	 */
	long writeAndCommit(UserAccount session, String path, byte[] data, long lastModified) throws Exception, IOException {
 		
		path = normalizePath(path); 
		FileHandle handle = new FileHandle(this, path);
		writeHandle(session, handle, data, lastModified);
 		return commitHandle(session, handle);
	}
	
	/**
	 * Bytes are written only when the handle is locked or its check file exists; otherwise the
	 * call does nothing. On any failure a HandleDeleteTask is queued for the handle and the
	 * exception is rethrown.
	 */
	private void writeHandle(UserAccount session, FileHandle handle, byte[] data, long lastModified) throws Exception, IOException {
		if (data == null) {
			data = EMPTY_BYTES;
		}
		try {
			if (handle.locked || exists2(session, handle.checkPath)) {
				if (data.length > 0) {
					// Quota is charged for the appended bytes before writing, so exceeding the
					// quota throws before anything reaches disk.
					updateQuota(session, handle.handle, data.length);
				}
				// Optimistic concurrency: a nonzero lastModified must equal the target's current
				// modification time, or TimeRange is thrown. For example, a client that read at
				// time 1000 fails if the file now shows 1005. A target that does not exist is not
				// checked.
				if (lastModified != 0) {
					File target = resolvePath(session, handle.path, MODE_READ);
					if (target.exists()) {
						long current = target.lastModified();
						if (lastModified != current) {
							throw new TimeRange("File changed since last read", lastModified, current);
						}
					}
				}
				FileOutputStream stream = null;
				
				try {
					// Opened in append mode, so successive writes to the same handle accumulate.
					stream = openFileOutputStream(session, handle.handle, true);		
					if (log.isLevelEnabled(2)) {
						log.log(2, "Writing " + data.length + " bytes to " + handle.handle);
					}
					stream.write(data);
				} finally {
					if (stream != null) {
						stream.close();
					}
				}
			}
		} catch (Exception e) {
			ServiceRegistry.getContext().processRequest(2, new HandleDeleteTask(this, session, handle), false);
			throw e;
		} 
	}
	
	
	
	/**
	 * Appends to the handle for the path without committing it.
	 */
	void writeBytes(UserAccount session, String path, byte[] data, long lastModified) throws Exception, IOException {
 		path = normalizePath(path);   	
 		FileHandle handle = new FileHandle(this, path);
 		writeHandle(session, handle, data, lastModified);
	}
	
	/**
	 * Refuses names with the reserved extension and existing files that can't be written. Without
	 * server ownership, an empty check file is created (or truncated), and its presence later lets
	 * writeHandle and commitHandle proceed. With relaxedLock and an existing target, the current
	 * content is copied into the handle first, so later appends extend it.
	 */
	private FileHandle openHandle(UserAccount session, String handlePath,
			boolean relaxedLock, boolean serverOwned) throws Exception {
		handlePath = normalizePath(handlePath); 
		if (PathUtils.getExtension(handlePath).startsWith(RESERVED_PREFIX)) {
			throwReservedName();
		}
		File outputFile = resolvePath(session, handlePath, MODE_WRITE);
		if (outputFile.isFile() && !outputFile.canWrite()) {
			throw new InternalServerException("Can't write to " + outputFile.getAbsolutePath());
		}
		FileHandle handle  = new FileHandle(this, handlePath, relaxedLock, serverOwned);
		if (!serverOwned) {
 	 		OutputStream os = openFileOutputStream(session, handle.checkPath, false);
 			os.close();
 		}
		if (relaxedLock && outputFile.exists()) {
			 setPermission(session, handle.path, handle.handle);
 		}
		return handle;
	}
	
	/**
	 * Like writeFile but with a handle that is not server-owned, and nothing is committed. The
	 * returned staging path is what a later rename or cleanup needs.
	 */
	String writeFileReturnPath(UserAccount session, String path, byte[] data, boolean makePublic, long lastModified) throws Exception, IOException  {
		checkLockHolder(session, path); 
		FileHandle handle = openHandle(session, path, makePublic, false);
		writeHandle(session, handle, data, lastModified);
		return handle.handle;
	} 
 
 	
	/**
	 * Throws FileNotFoundException for a missing path or a folder, and IOException when the file
	 * exists but cannot be read.
	 */
	public void checkReadable(UserAccount session, String path) throws LocalizedException, IOException {
 		File f = getRegularFile(session, normalizePath(path), MODE_READ);
		 		
		if (f.canRead()) {
			return;
		}
 		throw new IOException("Can't read from " + f.getAbsolutePath());
	}
	
	/**
	 * Returns the bytes FileInputStream.available() reports after skipping to offset, then closes
	 * the stream.
	 */
	public int availableBytes(UserAccount session, String path, long offset) throws LocalizedException, IOException {
 		FileInputStream fis = openInputAt(session, normalizePath(path), offset);
		int value = fis.available();
		fis.close();
		return value;
	}
	
	
	/**
	 * Reads up to size bytes from offset. Attachment.size is the whole file length, and
	 * attachment.offset is set to the bytes still available after the read. For example, a
	 * 100-byte file read at offset 90 with size 50 is clamped to 10, and offset becomes 0. A
	 * nonzero lastModified that differs from the file's time throws TimeRange.
	 */
	public Attachment readChunk(UserAccount session, String path, long offset, int size, long lastModified) throws LocalizedException, IOException {
		path = normalizePath(path);
		if (size <= 0) {
			throw new ResourceException("IO Error", "received a 0-length read request from the client, on file '" + path+ "'");
		}
		File source = getRegularFile(session, path, MODE_READ);
		Attachment attachment = new Attachment();
		attachment.size = source.length();
		FileInputStream fin = new FileInputStream(source); 
		int i;
		try {
		if (offset > 0) {
			fin.skip(offset);
		}
		int availableBytes = fin.available();
		if (size > availableBytes) {
			size = availableBytes;
		}
		long currentTime = source.lastModified();
		if (lastModified != 0 && lastModified != currentTime) {
			throw new TimeRange("File changed while reading. Please retry.", lastModified, currentTime);
		}
		attachment.modified = currentTime;
		attachment.data = new byte[size];
 		i = fin.read(attachment.data, 0, size);
 		attachment.offset = fin.available();
		} finally {
 		fin.close();
		}
		// A short read trims the data array to the bytes actually read. A read that returns zero
		// bytes is reported as an error instead.
		if (i < size) {
			if (i == 0) {
				throw new InternalServerException("Unexpected 0-length read from file: " + path);
			}
			byte[] b2 = new byte[i];
			System.arraycopy(attachment.data, 0, b2, 0, i);
			attachment.data = b2;
		}
		return attachment;
	}
	 
	/**
	 * With append false an existing file is truncated, and with true new bytes are added at its
	 * end.
	 */
	FileOutputStream openFileOutputStream(UserAccount session, String path, boolean append) throws LocalizedException, IOException  { 
		File f = resolvePath(session, path, MODE_WRITE);
		return new FileOutputStream(f.getAbsolutePath(), append);
	}
	
	/**
	 * The writer uses the platform default charset.
	 */
	public Writer openWriter(UserAccount session, String path) throws Exception {
		return new OutputStreamWriter(openOutputStream(session, path));
	}
	
	/**
	 * A null encoding uses the platform default. An unsupported encoding name is logged and also
	 * falls back to the default instead of failing.
	 */
	public Reader openReaderWithEncoding(UserAccount session, String path, String encoding) throws LocalizedException {
		if (encoding == null) {
			return openTextReader(session, path);
		}
		Reader r = null;
		InputStream in = openInputStream(session, path);
		try {
			r = new InputStreamReader(in, encoding);
		} catch (UnsupportedEncodingException e) {
			log.log(2, e);
			r = new InputStreamReader(in);
		}
		return r;
	}
	
	public Reader openTextReader(UserAccount session, String path) throws LocalizedException {
		return new InputStreamReader(openInputStream(session, path));
	}

	/**
	 * Only IOException is wrapped in ResourceException; other failures propagate as they are.
	 */
	private OutputStream createWriteStream(UserAccount session, UserAccount user, File file, String implicitPath) throws LocalizedException {
		try {
			return new QuotaOutputStream(ServiceRegistry.getContext(), this, file, user, file.getAbsolutePath(), implicitPath); 
		} catch (IOException e) {
			throw new ResourceException(e); 
		}	
   	}
   

	/**
	 * Checks the reserved extension and locks against the real destination. The bytes go to a
	 * fresh staging path from readText, resolved for the destination's owner. QuotaOutputStream
	 * receives the staging file, that owner, the destination's absolute path and the virtual path.
	 */
	public OutputStream openOutputStream(UserAccount session, String path) throws Exception {
		if (PathUtils.getExtension(path).startsWith(RESERVED_PREFIX)) {
			throwReservedName();
		}
		checkLockHolder(session, path); 
		File dest =  resolvePath(session, path, MODE_WRITE);
		String destAbs = dest.getAbsolutePath();
   		UserAccount d = pathMapper.resolveUser(session, path);
		try {
			File f = resolvePath(d, readText(d), MODE_WRITE);
   			return new QuotaOutputStream(ServiceRegistry.getContext(), this, f, d, destAbs, path);
		} catch (IOException e) {
			throw new ResourceException(e); 
		}
	} 

	/**
	 * The caller owns the returned stream and must close it.
	 */
	FileInputStream openInputAt(UserAccount session, String path, long offset) throws LocalizedException, IOException { 
		File from = getRegularFile(session, path, MODE_READ);
		FileInputStream fin = new FileInputStream(from);
		fin.skip(offset);
		return fin;
	}
	
	private String getAbsolutePathOf(UserAccount session, String path) throws Exception {
		File src = resolvePath(session, path, MODE_READ);
		return src.getAbsolutePath();
	}
	
	public InputStream openInputStream(UserAccount session, String path) throws LocalizedException {
		try {
			return openInputAt(session, path, 0);
		} catch (IOException e) {
			throw new ResourceException(e); 
		} 
 	}

	/**
	 * The charset of a stored file as jchardet reads it from the bytes; null for plain ASCII or
	 * when it cannot tell.
	 */
	public String detectCharset(UserAccount session, String path) throws Exception {
		InputStream in = openInputStream(session, path);
		try {
			return detectCharset(in);
		} finally {
			in.close();
		}
	}

	/** The charset of the stream's bytes (null when it cannot tell); the 2006 server's store uses it too. */
	public static String detectCharset(InputStream in) throws IOException {
		final String[] found = new String[1];
		org.mozilla.intl.chardet.nsDetector detector = new org.mozilla.intl.chardet.nsDetector();
		detector.Init(new org.mozilla.intl.chardet.nsICharsetDetectionObserver() {
			public void Notify(String charset) {
				found[0] = charset;
			}
		});
		byte[] buf = new byte[4096];
		boolean ascii = true;
		boolean done = false;
		int len;
		while (!done && (len = in.read(buf)) != -1) {
			if (ascii) {
				ascii = detector.isAscii(buf, len);
			}
			if (!ascii) {
				done = detector.DoIt(buf, len, false);
			}
		}
		detector.DataEnd();
		return found[0];
	}
	
	/**
	 * Unlike getLength, a missing path returns 0 instead of throwing.
	 */
	public long getModifiedTime(UserAccount session, String path) throws LocalizedException {
		File src = resolvePath(session, path, MODE_READ);
		if (!src.exists()) {
			return 0;
		}
	 
		return src.lastModified();
	}
	
	/**
	 * Returns the modification time, not the size, and throws FileNotFoundException for a missing
	 * path.
	 */
	public long getLength(UserAccount session, String path) throws LocalizedException { 
		File src = getExistingFile(session, path, MODE_READ);
		return src.lastModified();
	}
	
	public boolean exists2(UserAccount session, String path) throws LocalizedException { 
		return resolvePath(session, path, MODE_READ).exists();
	}
	
	/**
	 * Returns the file's length in bytes. A folder throws "Not a file".
	 */
	public long getLastModified(UserAccount session, String path) throws LocalizedException {
		path = normalizePath(path);
		File src = getExistingFile(session, path, MODE_READ);
		if (src.isFile()) {
			return src.length();
		}
		throw new LocalizedException("Not a file");
  	}

	/**
	 * Returns a kind code matching listEntries' levels: 0 for a folder, 1 for a regular file, 2
	 * for anything else that exists.
	 */
	public int getRevision(UserAccount session, String path) throws LocalizedException {
		path = normalizePath(path);
		File src = getExistingFile(session, path, MODE_READ);
		if (src.isDirectory()) {
			return 0;
		}
		if (src.isFile()) {
			return 1;
		}
		return 2;
	}
	
	
	/**
	 * The length check runs before any rename, so mismatched arrays leave everything untouched. A
	 * failure partway through keeps the renames already done.
	 */
	public void renameResources(UserAccount session, String[] src, String[] dest) throws Exception {
		int from = src.length;
		if (dest.length != from) {
			throw new InternalServerException("src.length != dest.length");
		}
		for (int i = 0; i < from; i++) {
			renameResource(session, src[i], dest[i]);
		}
	}
	public void renameResource(UserAccount session, String src, String dest) throws Exception {
		copyWithinOrAcross(session, src, session, dest);
	}
	
	public void moveResource(UserAccount from, String src, UserAccount to, String dest) throws Exception {
		copyWithinOrAcross(from, src, to, dest);
	}
	

	/**
	 * A plain rename is used only when the destination is absent, both users are the same, and
	 * source and destination share a parent folder. Every other case goes through moveEntry, which
	 * also moves quota between users.
	 */
	private void copyWithinOrAcross(UserAccount user, String src, UserAccount other, String dest) throws Exception {
		src = normalizePath(src);
		dest = normalizePath(dest);
		File srcFile = getExistingFile(user, src, MODE_WRITE);
		File destFile = resolvePath(other, dest, MODE_WRITE);
 		
		if (destFile.exists() || !user.equals(other) || !srcFile.getParentFile().equals(destFile.getParentFile())) {
 			moveEntry(user, srcFile, src, other, destFile, dest);
  			return;
		}
		checkLockHolder(user, src);
		checkLockHolder(other, dest);
		File lock1 = lockFileFor(user, srcFile);
		File lock2 = lockFileFor(other, destFile);
		// A folder keeps its lock inside itself, so that lock travels with the folder.
		boolean isFolder = srcFile.isDirectory();
		if (!srcFile.renameTo(destFile)) {
			throw new InternalServerException("Could not rename file: from " + srcFile.getAbsolutePath() + " to " + destFile.getAbsolutePath());
		}
		// Any lock at the destination is dropped. A file's sibling lock is then renamed to sit
		// beside the renamed file.
		if (lock2 != null) {
			lock2.delete();
		}
 		if (lock1 != null && !isFolder) {
 			lock1.renameTo(lock2);
		}	
		// The share registry is told about the move only when the physical file actually changed.
		if (!srcFile.equals(destFile)) {
			pathMapper.shareLookup.movePath(user, src, dest);
		}
	}
 	
	/**
	 * Moves a file or folder, possibly between users. Vroot base folders are refused, as are
	 * reserved destination names and moves into one's own subfolder. Quota is settled before
	 * anything moves. Folders are moved child by child through recursion, then the emptied source
	 * is removed; a file is moved by rename after clearing any existing destination.
	 */
	private void moveEntry(UserAccount session1, File from, String fromPath, UserAccount session2, File to, String toPath) throws Exception {
		if (VirtualFileMapper.validateVirtualName(fromPath)) { 
			throw new LocalizedException("Cannot move this base folder");
  		}
		String fromName = from.getName();
		String fromAbs = from.getAbsolutePath();
		String toAbs = to.getAbsolutePath(); 
		checkReservedName(fromAbs, toAbs);
  		int fromPathLen = fromAbs.length();
		int toPathLen = toAbs.length();
 	 
		if (fromPathLen == toPathLen && fromAbs.equals(toAbs)) {
			return;
		} 
		// The separator check stops siblings with a shared prefix from matching. For example,
		// "/a/b" to "/a/b/c" is refused, while "/a/b" to "/a/bc" is allowed.
		if ((toPathLen > fromPathLen && toAbs.startsWith(fromAbs)
				&& (toAbs.charAt(fromPathLen) == File.separatorChar) )) {
			throw new LocalizedException("The destination is a subfolder of the origin");
		}
		checkLockHolder(session2, toPath);
  		File lock = null;
		// A nonzero result means the mover holds a lock on the source or an ancestor. Only a lock
		// file at the source itself is carried, and a missing one is dropped below.
		long o = checkLockHolder(session1, fromPath);
		if (o != 0) { 	
	 		lock = lockFileFor(session1, from);
		}
		if (lock != null && !lock.exists()) {
			lock = null;
		}
		// An overwritten destination file frees its length for the receiver, and a file moving
		// between users shifts its length from sender to receiver. For example, a 100-byte file
		// replacing a 30-byte one for another user gives the receiver +70 and the sender -100. The
		// source's own lock file is credited back to the sender.
		long toQuotaChange = 0;
		long fromQuotaChange = 0;
		if (to.isFile()) {
			toQuotaChange -= to.length();
		}
		if (!session1.equals(session2) && from.isFile()) {
			long l = from.length();
 			fromQuotaChange -= l;
			toQuotaChange += l;
		}
		if (lock != null) {
			fromQuotaChange -= lock.length();
		}
		if (toQuotaChange != 0) {
			updateQuotaFor(session2, toPath, toQuotaChange);
		}
		if (fromQuotaChange != 0) {
			updateQuotaFor(session1, fromPath, fromQuotaChange);
		}

		if (from.isDirectory()) {
			if (!from.equals(to)) {
				pathMapper.shareLookup.movePath(session1, fromPath, toPath);
			}
			to.mkdirs();	 
   			// Children are moved one by one with the recursive call, so each file's quota and lock
   			// handling runs at its own level.
   			File[] files = from.listFiles(fileFilter); 
  			String currPrefix1 = fromPath + '/';
  			String currPrefix2 = toPath + '/';
  			for (int i = 0; i < files.length; i++) {
   				String currFileName = files[i].getName();
				File currTo = new File(to, currFileName);
				String currPath1 = currPrefix1 + currFileName;
  				String currPath2 = currPrefix2 + currFileName;
				moveEntry(session1, files[i], currPath1, session2, currTo, currPath2);
			}
		}  
		if (lock != null && !lock.delete()) {
			throw new InternalServerException("Could not delete lock file, path=" + lock.getAbsolutePath());
 		}
		// Whatever remains of the source folder after the children moved is deleted recursively.
		// The result is ignored.
		if (from.isDirectory() && from.exists()) {
			if (!FileUtil.deleteRecursive(from)) {
  			}
  		}
		if (from.isFile()) {
			// On systems with drive roots, a path that differs from the destination only by letter
			// case is left as is.
			if (pathMapper.hasDriveRoots && from.getAbsolutePath().equalsIgnoreCase(to.getAbsolutePath())) {
				return;
			}
			if (to.exists()) if (!FileUtil.deleteRecursive(to)) {
			}
			
			if (!from.renameTo(to)) {
				throw new InternalServerException("Could not rename file: from " + fromAbs + " to " + toAbs);
			}
 		}
	}
	
	/**
	 * Copies (when copy is true) the existing source to the destination through copyPath. The
	 * source is left in place.
	 */
	private void moveInternal(UserAccount session, String fromPath, String toPath, boolean copy) throws Exception {
 		fromPath = normalizePath(fromPath);
		toPath = normalizePath(toPath);
 		File from = getExistingFile(session, fromPath, MODE_READ);
  		File to =  resolvePath(session, toPath, MODE_WRITE);
		copyPath(session, from, to, toPath, copy);
	}
	/**
	 * Despite the name, this copies fromPath onto toPath through moveInternal with byte copying.
	 * openHandle uses it to seed a handle with the current file content.
	 */
	public void setPermission(UserAccount session, String fromPath, String toPath) throws Exception {
		moveInternal(session, fromPath, toPath, true);
   	}
	
	/**
	 * Each pair is copied through setPermission. A count mismatch throws before any copy.
	 */
	public void moveResources(UserAccount session, String[] from, String[] to) throws Exception {
		int size = from.length;
		if (size != to.length) {
			throw new LocalizedException("src and dest must be in the same number");
		}
		for (int i = 0; i < size; i++) {
			setPermission(session, from[i], to[i]);
		}
	}
	
	/**
	 * Only a regular file can be copied here; folders throw FileNotFoundException. The
	 * destination's owner is charged for the full source length.
	 */
	public void copyResource(UserAccount fromSession,  String fromPath, UserAccount toSession, String toPath) throws Exception {
		File sourceFile = getRegularFile(fromSession, fromPath, MODE_READ);
		File dest =  resolvePath(toSession, toPath, MODE_WRITE);
		try {
			copyFileContents(toSession, sourceFile, dest, toPath, true);
		} catch (IOException e) {
			throw new ResourceException(e); 
		} 
	}
	
	/**
	 * For a string starting with the separator, returns the part after the last separator; any
	 * other string is returned unchanged.
	 */
	private String getFileNameOf(String s) {
		if (s.startsWith(File.separator)) {
			int i = s.lastIndexOf(File.separatorChar);
			return s.substring(i + 1);
		}
		return s;
	}
	
	/**
	 * Recursive copy: files go to copyFileContents, and folders are created and filled entry by
	 * entry. Every level passes the same top-level destPath, so lock checks and quota charges are
	 * made against that one path. A missing source throws "Source not found".
	 */
	private void copyTreeFiles(UserAccount session, File sourceFile, File destFile, String destPath, boolean byteCopy) throws SecurityException, Exception {
	 
		new File(destFile.getParent());
		if (sourceFile.isFile()) {
			copyFileContents(session, sourceFile, destFile, destPath, byteCopy);
		} else if (sourceFile.isDirectory()) {
			destFile.mkdir();
			if (destFile.isDirectory()) {
				String[] entries = sourceFile.list();
				for (int i = 0; i < entries.length; i++) {
					copyTreeFiles(session, new File(sourceFile, entries[i]), new File(destFile, entries[i]), destPath, byteCopy);
				}
			} else {
				throw new LocalizedException("The destination is not a folder");
			}
		} else {
			throw new LocalizedException("Source not found");
		}
	}
	
	/**
	 * Refuses copying onto itself (a silent no-op) or into its own subfolder, then copies the
	 * whole tree.
	 */
	private void copyPath(UserAccount session, File from, File to, String relPath, boolean byteCopy) throws SecurityException, Exception {
		String fromName = from.getName();
		String fromAbs = from.getAbsolutePath();
 		String toAbs = to.getAbsolutePath(); 
  		int fromPathLen = fromAbs.length();
		int toPathLen = toAbs.length();
 
		if (fromPathLen == toPathLen && fromAbs.equals(toAbs)) {
			return;
		} else if ((toPathLen > fromPathLen && toAbs.startsWith(fromAbs)
				&& (toAbs.charAt(fromPathLen) == File.separatorChar))) {
			throw new LocalizedException("The destination is a subfolder of the origin");
		}

 
		copyTreeFiles(session, from, to, relPath, byteCopy);
		 
	}
	
	/**
	 * Copies one file in 4096-byte blocks. The destination's owner loses the length of any file
	 * being overwritten. When byteCopy is true, that owner is charged the source length. For
	 * example, copying 500 bytes over 200 charges +300. The charge happens before the copy, so a
	 * quota failure leaves the destination untouched.
	 */
	private void copyFileContents(UserAccount session, File sourceFile, File destFile, String destPath, boolean byteCopy) throws IOException, Exception {
 
		String fromName = sourceFile.getName();
		String fromAbs = sourceFile.getAbsolutePath();
		String toAbs = destFile.getAbsolutePath(); 
		checkReservedName(fromAbs, toAbs);
 		int fromPathLen = fromAbs.length();
		int toPathLen = toAbs.length();

		if (fromPathLen == toPathLen && fromAbs.equals(toAbs)) {
			return;
		} else if ((toPathLen > fromPathLen && toAbs.startsWith(fromAbs)
				&& (toAbs.charAt(fromPathLen) == File.separatorChar))) {
			throw new LocalizedException("The destination is a subfolder of the origin");
		}
		checkLockHolder(session, destPath);
		FileInputStream in = null;
		FileOutputStream out = null;
		long quotaChange = 0;
		if (destFile.isFile()) {
			quotaChange -= destFile.length();
		}
		if (byteCopy) {
			quotaChange += sourceFile.length();
		}
		if (quotaChange != 0) {
			updateQuota(session, destPath, quotaChange);
		}
		try {
			in = new FileInputStream(sourceFile);
			out = new FileOutputStream(destFile);
			byte buf[] = new byte[4096];
			int len = -1;
			while ((len = in.read(buf, 0, buf.length)) > 0)
				out.write(buf, 0, len);

		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		} 
	}
 
	/**
	 * A destination whose extension starts with the reserved prefix is accepted only when the
	 * source has exactly the same extension, as PathUtils.getExtension reports it.
	 */
	private void checkReservedName(String fromAbs, String toAbs) throws Exception {
		String destName = PathUtils.getExtension(toAbs);
		if (destName.startsWith(RESERVED_PREFIX)) {
			if (!PathUtils.getExtension(fromAbs).equals(destName)) {
				throwReservedName();
 			}
		}
	}

	private void throwReservedName() throws Exception {
		throw new LocalizedException("Invalid file name (reserved)");
	}
 
	public void setSharedAll(UserAccount session, String[] paths, boolean share) throws Exception {
		for (int i = 0; i < paths.length; i++) {
			setVisible(session, paths[i], share);
		}
	}
	
	/**
	 * Passes shared=true and recursive=true to setAccess, which schedules a DeleteTask for the
	 * path.
	 */
	public void setVisible(UserAccount session, String path, boolean share) throws Exception {
		setAccess(session, path, true, share);
	}
	
	/**
	 * True only for paths under the "/Temp//" area where readText builds staging paths.
	 */
	public boolean isValidPath(String path) {
		return path.startsWith("/Temp//");
	}

	private boolean isTempFileName(String name) {
		return name.endsWith(TEMP_SUFFIX);
	}
	
	/**
	 * Sums file lengths recursively and skips names ending in TEMP_SUFFIX.
	 */
	private long sizeOfDirectory(File f) {
		String[] entries = f.list();
		long size = 0;
		if (entries != null) { // File.list may return null for some paths
			for (int i = 0; i < entries.length; i++) {
				File entry = new File(f, entries[i]);
				if (entry.isDirectory()) {
					size += sizeOfDirectory(entry);
				} else if (entry.isFile()) {
					// temporary files are not counted
					if (!isTempFileName(entries[i])) {
						size += entry.length();
					}
				} 
			}
		}
		return size;
	}
	
	/**
	 * Builds a DeleteTask for the path and runs it through the service context. A vroot base
	 * folder throws when recursive is false. When recursive is true, the attempt is only logged at
	 * level 133 and the task is still scheduled.
	 */
	public void setAccess(UserAccount session, String path, boolean shared, boolean recursive) throws Exception {
		String originalPath = path;
		path = normalizePath(path);
 		if (VirtualFileMapper.validateVirtualName(path)) {
			if (!recursive) {
				throw new LocalizedException("Cannot remove this base folder");
			} else {
				log.log(133, "Error while trying to delete a vroot '" + originalPath + "'. Ignored.");
			}
		}
		DeleteTask task = new DeleteTask(this, session, path, recursive, shared);
		ServiceRegistry.getContext().processCommand(1, task);   		
	}
	 
	
	
	/**
	 * Recursive delete that accumulates into the shared status. success is cleared for a missing
	 * entry or any failed delete, and bytesFreed grows by the size of each file and lock actually
	 * removed. Another user's lock makes checkLockHolder throw before anything here is deleted.
	 */
	void deleteTree(UserAccount session, File f, String path, DeleteStatus status) throws Exception, SecurityException {
		if (!f.exists()) {
			status.success = false;
			return;
		} 
		boolean success = true;
		long o = checkLockHolder(session, path);
		if (o != 0) { 
			// Only the lock file at this exact path is removed. A lock held on an ancestor is left
			// for the level that owns it.
			File lock = getLockFile(session, path, MODE_WRITE);
			if (lock.exists()) {
				long cs = lock.length();
				success = lock.delete();
				if (success) {
					status.bytesFreed += cs;
				}
			}
		}
		if (success) {
			if (f.isFile()) {
				long cs = f.length();
				boolean del = f.delete();
				if (del) {
					status.bytesFreed += cs; 
				}
				status.success &= del;
			} else if (f.isDirectory()) {
				String[] entries = f.list();
				if (entries != null) {
					for (int i = 0; i < entries.length; i++) {
						File entry = new File(f, entries[i]);
						String newPath = path + '/' + entries[i];
						deleteTree(session, entry, newPath, status);
					}
				}
				// Share mappings for the folder are dropped after its children are processed, even
				// when some child deletions failed.
				pathMapper.shareLookup.removePath(session, path);
				status.success &= f.delete();
			} 
		} else {
			status.success = false;
		}
	}
	
	/**
	 * Returns each entry's name with level 0 for a folder, 1 for a file (with its length) or 2 for
	 * other entries. Names with the reserved extension are hidden. A single-character physical
	 * path is treated as the machine root. Returns null when the folder can't be listed.
	 */
	public Lease[] listEntries(UserAccount session, String path) throws LocalizedException {
		path = normalizePath(path);
		File f = getDirectory(session, path, MODE_READ);
		File[] list;
		if (f.getPath().length() == 1) {
			File[] litems = File.listRoots();
			// On systems without a single "/" root, the drive letters are listed as folder
			// entries. Drives A and B are skipped, as are drives whose existence check fails or
			// throws.
			if (litems.length != 1 || !litems[0].getAbsolutePath().equals("/")) {
  				ArrayList al = new ArrayList();
		
				for (int i = 0; i < litems.length; i++) {
					String driveLetter = litems[i].getPath().substring(0, 1);
					char first = driveLetter.charAt(0); 
					if (first != 'A' && first != 'B') {
						boolean exists = false;
						try {
							exists = litems[i].exists();
						} catch (Throwable t) {
						}
						if (!exists) {
							continue;
						}
						Lease item = new Lease(driveLetter, 0, 0, 0); 
						al.add(item);
					}
				}
				return (Lease[])al.toArray(new Lease[al.size()]);
 			} else {
 				list = litems[0].listFiles(); 
 			}
		} else {
			list = f.listFiles(); 
		}
		if (list == null) {
			return null;
		}
		int length = list.length; 
 		ArrayList l = new ArrayList();
		for (int i = 0; i < length; i++) {
			String name = list[i].getName();
			if (PathUtils.getExtension(name).startsWith(RESERVED_PREFIX)) {
				continue;
			}
			int level = 2;
			File lease = list[i];
			long cs = 0;
			if (lease.isFile()) {
				level = 1;
				cs = lease.length();
			}
			if (lease.isDirectory()) {
				level = 0;
			}  
			long lastModified = lease.lastModified();  
			Lease entry = new Lease(list[i].getName(), level, cs, lastModified);
			l.add(entry);
		} 
		return (Lease[]) l.toArray(new Lease[l.size()]);
 	}

	/**
	 * Unlike listEntries, anything that is not a folder is reported as level 1 with its length.
	 */
	public Lease getEntry(UserAccount session, String path) throws Exception {
		path = normalizePath(path);
		File f = getExistingFile(session, path, MODE_READ);
 		int level;
		long size;
  
		if (f.isDirectory()) {
			level = 0;
			size = 0;  
 		} else {
			level = 1;
			size = f.length();
		}
		Lease entry = new Lease(f.getName(), level, size, f.lastModified());
		return entry; 
	}
    
	/**
	 * The folder is created synchronously, and a RemoveFileTask for the same path is then queued
	 * asynchronously.
	 */
	public void createFolder(UserAccount session, String path) throws Exception {
		createDirectories(session, path);
		ServiceRegistry.getContext().processAsync(1, new RemoveFileTask(this, session, path), false);
	}
	
	/**
	 * An existing folder is not an error. The result is the folder's modification time.
	 */
	public long createDirectories(UserAccount session, String path) throws Exception {
		path = normalizePath(path);
		File dirFile = resolvePath(session, path, MODE_WRITE);
		if (!dirFile.exists() && !dirFile.mkdirs()) {
 			throw new ResourceException("Couldn't create the path requested",
					"Couldn't create the path requested: " + path + " [" + dirFile.getAbsolutePath() + ']');
		}
		return dirFile.lastModified();
	}

	/**
	 * Returns the path unchanged; every caller in this class still routes paths through here.
	 */
	public String normalizePath(String path) {
 		return path;
	}
	
	private File getDirectory(UserAccount session, String path, int mode) throws LocalizedException {
		File dir = getExistingFile(session, path, mode);
		if (!dir.isDirectory()) {
			throw new FileNotFoundException(session.getName(), path);
		}
		return dir;
	}
	
	private File getRegularFile(UserAccount session, String path, int mode) throws LocalizedException {
		File file = getExistingFile(session, path, mode);
		if (!file.isFile()) { 
			throw new FileNotFoundException(session.getName(), path);
		} 
		return file;
	}
	
	private File getExistingFile(UserAccount session, String path, int mode) throws LocalizedException {
		File f = resolvePath(session, path, mode);
		if (!f.exists()) {
			throw new FileNotFoundException(session.getName(), path);
		}
		return f;
	}
  
	/**
	 * Uses the mapper's toPhysicalFile, whereas resolveLockPath below uses mapToPhysicalFile.
	 */
	File resolvePath(UserAccount session, String path, int mode) throws LocalizedException {
		return pathMapper.toPhysicalFile(session, path, mode);
	} 
	
	private File resolveLockPath(UserAccount session, String path, int mode) throws LocalizedException {
		return pathMapper.mapToPhysicalFile(session, path, mode);
	} 
	
	public String getLicenseKey() {
		return this.licenseKey;
	}
  
}
