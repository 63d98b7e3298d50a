/*
 * Presents one stored mail folder, identified by user and folder id, as a MailFolder by delegating
 * reads and writes to the shared MailManager. A MessageList is loaded lazily from the store and
 * kept, with its load time, to map between list positions and uids. Appending clears that list so
 * the next read reloads it. Most state checks derive from the single closed flag set by
 * setReadOnly. Message bodies come from files under the folder's data directory, which is resolved
 * once and cached, or are rebuilt from the database when no file is found.
 */
package com.welrelor.folders;

import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.query.LocalMailFolder;
import com.welrelor.util.LogFacade;
import com.welrelor.util.FileUtils;
import com.welrelor.util.AbstractLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.mail.internet.InternetHeaders;

/**
 * An IMAP view of a mail folder
 */
public class ImapFolder implements MailFolder {

    private com.welrelor.freedom.cache.ServerContext session;

    private static final int FLAG_DELETED = 0;

    private static final int FLAG_SEEN = 1;

    private static final int FLAG_ANSWERED = 2;

    private static final int FLAG_FLAGGED = 3;

    private static final int FLAG_DRAFT = 4;

    private static final int FLAG_RECENT = 5;

    private static final int FLAG_USER = 6;

    private static final int FLAG_FORWARDED = 7;

    private static final int FLAG_NOSELECT = 8;

    /**
     * Number of flag slots. NO_FLAGS and ALL_FLAGS each hold exactly this many entries, one for
     * each index from 0 to 8.
     */
    private static final int FLAG_COUNT = 9;

    private static final boolean[] NO_FLAGS = {false, false, false, false, false, false, false, false, false};
    private static final boolean[] ALL_FLAGS = {true, true, true, true, true, true, true, true, true};

    private static final String configKey = decodeString(stringToChars(""));
    private static final String headerKey = decodeString(stringToChars(""));
    private static final String sortKey = decodeString(stringToChars(""));

    private static final char[] EMPTY_CHARS = {};

    /**
     * Created empty in the constructor. Being transient, it is skipped by Java serialization.
     */
    private transient HashSet seenUids;

    /**
     * The constructor compares the derived short name against this, and a match blanks the short
     * name.
     */
    private String unsetName;

    private UserKey user;

    private long folderId;

    /**
     * Epoch milliseconds of the last loadMessageList. It starts at 0, which makes isCacheFresh
     * false until a load happens.
     */
    private long lastFetchTime;

    /**
     * Two minutes: 1000 * 60 * 2 = 120000 ms.
     */
    private static final long RECENT_WINDOW_MS = 1000 * 60 * 2;

    private String fullName;        // The dotted path of this folder

    private String shortName;        // The last part of the full name

    private int folderType;        // The type of folder

    private boolean subscribed;

    private boolean hasChanges;

    private boolean selectable;

    private com.welrelor.freedom.mail2.MailManager mailStore;

    /**
     * Only setReadOnly assigns this. isNoInferiors, isOpenNow, isWritable and isSubscribedFolder
     * all return its negation.
     */
    private boolean closed;

    private boolean cached;

    /**
     * May arrive null, in which case getFolderFile fills it on first use and keeps it.
     */
    private File folderFile;

    /**
     * Null means not yet loaded or cleared by clearMessageList. getMessageList reloads it on
     * demand.
     */
    private MessageList messageList;

    /**
     * Sentinels for a missing sequence, position or uid.
     */
    public static final int NO_SEQ = -1;
    public static final int NO_INDEX = -1;

    public static final long NO_UID = -1;


    /**
     * Checks.require throws if fullName is null or empty. The short name is the text after the
     * last dot: "a.b.c" gives "c". A name with no dot makes lastIndexOf return -1, so the whole
     * name is kept.
     */
    ImapFolder(UserKey user, String fullName, long folderId, int folderType, boolean cached, File folderFile) {

		session = com.welrelor.freedom.files.RuntimeContext.getContext();
		mailStore = com.welrelor.freedom.mail2.MailManager.instance;

		Checks.require(fullName != null && fullName.length() > 0);

		this.fullName = fullName;
		this.folderId = folderId;
		this.user = user;
		this.folderType = folderType;
		this.folderFile = folderFile;
		this.selectable = true;
		this.subscribed = false;
		this.hasChanges = false;
		this.seenUids = new HashSet();

		int pt;
		pt = fullName.lastIndexOf('.');
		shortName = this.fullName.substring(pt + 1);
		if (shortName.equals(unsetName)) shortName = "";
		this.cached = cached;

		getLogger().info(stringTable[16] + this.fullName);

		// Each folder built while debugMode is nonzero raises the shared logger level one more
		// step.
		if(MessageFlags.debugMode!=0)
			AbstractLogger.level++;

	}


    /**
     * Removes this folder's record from the store by id.
     */
    public void close() throws Exception {
		mailStore.deleteFolders(user, new long[] {folderId});
	}

    /**
     * Takes the last token of folderName as the new short name and splices it into fullName, then
     * asks the store to rename. The local names change before the store call, so an exception
     * there still leaves them changed; the exception is printed and false is returned.
     */
    public boolean hasSubfolder(String folderName) throws CommandException {
		try {
			StringTokenizer st = new StringTokenizer(folderName, "");
			String shortName = "";
			while (st.hasMoreTokens()) {
				shortName = st.nextToken();
				// With debugMode nonzero, only the first token is taken.
				if(MessageFlags.debugMode!=0)
					break;
			}
			// Example: fullName "a.b" with short name "b" and new token "c" becomes "a.c".
			fullName = fullName.substring(0, fullName.length() - this.shortName.length()) + shortName;
			this.shortName = shortName;
			mailStore.renameFolder(user, folderId, folderName);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

    /**
     * Reloads the list from the store on every call, which also restarts the freshness window, and
     * always returns true.
     */
    public boolean needsSync() throws Exception {
		loadMessageList();
		return true;
	}

    /**
     * Records the IMAP last-close time only while the folder is not closed. A store failure is
     * logged at level 30 with the folder and user name rather than thrown.
     */
    public void open() {
		if (!isClosed()) {
			try {
				mailStore.setImapLastClose(user, folderId);
			}
			catch (Exception e) {
				LogFacade.logAt(0, 30, stringTable[23] + getName() + stringTable[22] + user.username, e);
			}
		}
	}

    public String getName() {
        return shortName;
    }

    public String getFullName() {
        return fullName;
    }


    public int getType() {
        return folderType;
    }


    public long getUidValidity() throws Exception {
		return mailStore.getNextUID(user, folderId);
	}

    public boolean isOpen() {
        return selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * True when the store reports at least one recent message.
     */
    public boolean hasChildren() throws Exception {
		return getRecentCount() > 0;
	}

    public String getParentName() {
		return stringTable[9];
	}

    public int getRecentCount() throws Exception {
        return mailStore.getNumRecentMessages(user, folderId);
    }

    /**
     * Finds the uid of the oldest unread message, then returns whatever getIndexOfUid yields for
     * it from the cached list.
     */
    public int getUnseenCount() throws Exception {
        long uid = mailStore.getUIDOfOldestUnreadMessage(user, folderId);
        return getIndexOfUid(uid);
    }

    public int getMessageCount() throws Exception {
        return getMessageList().size();
    }

    public int getFirstUnseen() throws Exception {
		return mailStore.getNumUnreadMessages(user, folderId);
	}


    /**
     * setSubscribed and isNoSelect share hasChanges, and isUnchanged returns its negation.
     */
    public void setSubscribed(boolean mode) {
        hasChanges = mode;
    }

    public boolean isNoSelect() {
        return hasChanges;
    }


    public boolean isNoInferiors() {
        return !isClosed();
    }


    /**
     * These check helpers throw a CommandException with a table message when their predicate
     * fails. Those built on isMarked or isUnmarked never throw, because both predicates always
     * return true.
     */
    private void checkOpen() throws Exception {
    	if (!isNoInferiors()) throw new CommandException(stringTable[6]);
    }


    private boolean isOpenNow() {
        return !isClosed();
    }
    
    private void checkOpenNow() throws Exception {
    	if (!isOpenNow()) throw new CommandException(stringTable[15]); 
    }


    public boolean isMarked() {
        return true;
    }

    public void markAllSeen() throws Exception {
		if (!isMarked()) throw new CommandException(stringTable[14]); 
	}


    public boolean isSubscribedFolder() {
        return !isClosed();
    }

    public void create() throws Exception {
    	if (!isSubscribedFolder()) throw new CommandException(stringTable[32]); 
    }


    private boolean isWritable() {
        return !isClosed();
    }

    private void checkWritable() throws Exception {
    	if (!isWritable()) throw new CommandException(stringTable[31]); 
    }

    public boolean isUnmarked() {
        return true;
    }


    public void expunge() throws Exception {
    	if (!isUnmarked()) throw new CommandException(stringTable[17]);
    }


    public boolean isUnchanged() {
        return !hasChanges;
    }


    public boolean isHasChildren() {
        return true;
    }


    /**
     * The first matching branch wins. All three predicates equal !isClosed(), so an open folder
     * gets stringTable[9] and a closed one falls through to the empty string.
     */
    public String getDelimiter() {
        if (isNoInferiors()) return stringTable[9];
        if (isOpenNow()) return stringTable[29];
        if(isWritable()) return stringTable[30];
        return "";
    }


    public boolean isClosed() {
        return closed;
    }


    public void setReadOnly(boolean mode) {
        closed = mode;
    }


    /**
     * Runs create's check, imports the file with each flag from flags, and logs the returned id.
     * It then drops the cached list.
     */
    public boolean appendMessage(File source, MessageFlags flags, Date internalDate) throws Exception {
		create();
		long result = mailStore.importImapMail(user, folderId, source, internalDate, null, flags.isRecent(), flags.isSeen(), flags.isDeleted(), flags.isFlagged(), flags.isAnswered());
		getLogger().info(stringTable[8] + result + stringTable[7] + fullName);
		// Without clearing, the cached list would not show the new message until a later reload.
		clearMessageList();
		return true;
	}

    public void copyMessage(int seq, MailFolder toFolder) throws Exception {
		long uid = getUidOfIndex(seq);
		copyMessageByUid(uid, toFolder);
	}

    /**
     * Maps srcUid through the list, copies the raw file to a temp file, and appends that copy to
     * dstMbox with the source's flags and internal date. dstMbox must be an ImapFolder, or the
     * cast throws ClassCastException.
     */
    public void copyMessageByUid(long srcUid, MailFolder dstMbox) throws Exception {
		long uid = toImapUid(srcUid);

		File src = mailStore.getRawMessage(user, uid);
		// A null raw file surfaces as FreedomObjectNotFoundException for this folder id.
		if (src == null)
			throw new FreedomObjectNotFoundException(folderId, stringTable[11]);

		File tempfile = File.createTempFile(stringTable[13], stringTable[12]);
		FileUtils.copy(src, tempfile);

		MessageFlags imapFlags = getFlagsByUid(srcUid);
		Date date = getInternalDateByUid(srcUid);
		((ImapFolder)dstMbox).appendMessage(tempfile, imapFlags, date);
	}

    /**
     * These three helpers translate through the cached MessageList, loading it first if it is
     * null.
     */
    public int getIndexOfUid(long uid) throws Exception {
		MessageList messages = getMessageList();
		return messages.getFlagsByUid(uid);
	}

	private long getUidOfIndex(int index) throws Exception {
    	MessageList messages = getMessageList();
    	return messages.getUid(index);
	}

	private long toImapUid(long uid) throws Exception {
		MessageList messages = getMessageList();
		return messages.getSequenceByUid(uid);
	}

    /**
     * Entries without a name are rebuilt from the database by sequence. Named entries are resolved
     * inside the folder's data directory. A resolved file that is null or missing also falls back
     * to the rebuild, so the database is used whenever the on-disk copy is absent.
     */
    public File getMessageFile(MessageEntry messageEntry) throws Exception {

		if (!isUnmarked())
			throw new CommandException(stringTable[10]);

		File file;

		File folderDir = null;

		if (messageEntry.name == null) {

			// An entry without a file name is rebuilt from the database
			file = mailStore.recreateMessageSourceFromDB(messageEntry.sequence);
		}
		else {
			folderDir = getFolderFile();

			if (LogFacade.isEnabled(31))
				LogFacade.log(31, stringTable[21] + folderDir.getAbsolutePath());

			file = com.welrelor.freedom.query.MailMessage.resolvePath(folderDir, messageEntry.name);
		}

		if (file == null || !file.exists()) {
			file = mailStore.recreateMessageSourceFromDB(messageEntry.sequence);
		}


		return file;

	}

	/**
	 * The first call fetches and caches the directory. It throws StoreException if the store has
	 * no such folder, the folder has no directory, or the directory does not exist. Later calls
	 * return the cached value without rechecking.
	 */
	private File getFolderFile() throws Exception {

		if (folderFile == null) {

			LocalMailFolder lmf = mailStore.getFolder(user, folderId, 1);
		
			if (lmf == null)
				throw new StoreException(stringTable[18] + Long.toString(folderId));

			folderFile = lmf.getDataDir();

			if (folderFile == null)
				throw new StoreException(stringTable[20]);

			if (!folderFile.exists()) throw new StoreException(stringTable[19] + folderFile.getAbsolutePath());
		}

		return folderFile;
	}

    /**
     * Returns null when no file could be found. Otherwise it wraps the file in a MailMessage keyed
     * by the entry's uid.
     */
    public MessageBody openBody(MessageEntry messageEntry) throws Exception {
		File file = getMessageFile(messageEntry);
		if (file == null) return null;
		return new MailMessage(this, messageEntry.uid, file, user);
	}


    public Date getInternalDateByUid(long uid) throws Exception {
		// The uid is replaced by its mapped value before the store lookup, and the store's
		// epoch-millisecond result becomes the Date.
		uid = toImapUid(uid);
		long x = mailStore.getDate(user, uid);
		Date date = new Date(x);
		return date;
	}

    /**
     * Within two minutes of the last load, the text comes from the cached entry. Otherwise the
     * index is mapped to a uid and the store's flags are used. Example: a load 90 s ago gives
     * 90000 < 120000, so the cached path runs.
     */
    public String fetchText(int index) throws Exception {
		if (!isUnmarked()) throw new CommandException(stringTable[10]);

		String result;
		if (isCacheFresh()) result = getHeaderValueByIndex(index);
		else {
			long sequence = getUidOfIndex(index);
			result = getHeaderValueByUid(sequence);
		}
		return result;
	}

	private String getHeaderValueByIndex(int index) throws Exception {
		MessageEntry entry = getMessageList().getMessage(index);
		if (entry == null) return null;
		return entry.toFlagString();
	}

    public String fetchTextByUid(long uid) throws Exception {

		if (!isUnmarked()) throw new CommandException(stringTable[10]);

		String result;

		if (isCacheFresh()) {

			// A uid not found in the list falls back to the store lookup.
			int seq = getIndexOfUid(uid);
			if (seq == NO_INDEX) result = getHeaderValueByUid(uid);
			else result = getHeaderValueByIndex(seq);

		} else result = getHeaderValueByUid(uid);

		return result;
	}

	private String getHeaderValueByUid(long uid) throws Exception {
		MessageFlags metaData = getFlagsByUid(uid);
		if (metaData == null) return null;
		else return metaData.toFlagString();
	}

	/**
	 * The difference is computed in long milliseconds and is strictly less-than, so exactly 120000
	 * ms counts as stale.
	 */
	private boolean isCacheFresh() {
    	long currentTime = System.currentTimeMillis();
    	return (currentTime - lastFetchTime) < RECENT_WINDOW_MS;
	}


    /**
     * Rejects closed folders. Flags are read from the store, updated by parseFlags, and stored
     * only if the spec was accepted. An unknown uid or an unrecognised spec returns false without
     * writing anything.
     */
    public boolean setMessageFlag(MessageEntry messageEntry, String flaginfo) throws Exception {

		if (!isWritable()) throw new CommandException(stringTable[0]);

		// The spec is uppercased before the search, so the match ignores case in the spec.
		if (flaginfo.toUpperCase().indexOf(stringTable[5]) != -1 && !isNoInferiors())
			throw new CommandException(stringTable[4]);

		MessageFlags imapFlags = getFlagsByUid(messageEntry.uid);
		if (imapFlags == null) return false;

		boolean result = imapFlags.parseFlags(flaginfo);

		if (result) {
			result = storeFlags(messageEntry, imapFlags);
			getLogger().info(stringTable[3] + messageEntry.uid + stringTable[2] + fullName + stringTable[1]);
			return result;
		}

		return false;
	}

	private MessageFlags getFlagsByUid(long uid) throws Exception {

		long seq = toImapUid(uid);
		// A uid that the list maps to -1 yields null, and callers treat that as a missing message.
		if (seq == -1) return null;
		else return mailStore.getImapFlags(user, seq);
	}


	/**
	 * Writes to the store first, then mirrors the flags into the entry so the cached list agrees
	 * with the store.
	 */
	private boolean storeFlags(MessageEntry md, MessageFlags imapFlags) throws Exception {

		if (md == null) return false;

		long seq = md.sequence;

		mailStore.setImapFlags(user, seq, imapFlags);
		
		md.copyFlagsFrom(imapFlags);

		return true;
	}



    /**
     * Expunges the folder through the store while it is not closed, and throws otherwise.
     */
    public boolean checkAccess(ClientSession2 cs) throws Exception {
		if (!isNoInferiors())
			throw new CommandException(stringTable[24]);

		mailStore.imapExpunge(user, folderId);

		return true;
	}

    public Set getAnnotations() {
		return null;
	}

    public Set getTags() {
		return null;
	}


    public InternetHeaders fetchHeaders(int seq) throws Exception {
		return fetchHeadersByUid(getUidOfIndex(seq));
	}

    /**
     * Parses only the header block from the raw file. The stream is closed in finally, and an
     * IOException from close is swallowed so it cannot replace the result or an earlier exception.
     */
    public InternetHeaders fetchHeadersByUid(long uid) throws Exception {
		if (!isUnmarked())
			throw new CommandException(stringTable[10]);

		uid = toImapUid(uid);
		if (uid == -1) return null;

		File file = mailStore.getRawMessage(user, uid);
		if (file == null) return null;

		InputStream in = null;
		InternetHeaders result;
		try {
			in = new FileInputStream(file);
			BufferedInputStream iss = new BufferedInputStream(in);
			result = new InternetHeaders(iss);
		}
		finally {
			try {
				if (in != null) in.close();
			}
			catch (IOException ioe) {}
		}

		return result;
	}


    public void markAsRead(long uid) throws Exception {
		mailStore.markAsRead(user, new long[] {uid});
	}

    public Log getLogger() {
        return Log.INSTANCE;
    }

	/**
	 * Builds one numbered line per entry (position from 1, uid, sequence, name), and only when
	 * level 31 logging is on. A nonzero debugMode stops after the first entry.
	 */
	void logMessageList() throws Exception {

		if (LogFacade.isEnabled(31)) {
			MessageList messages = getMessageList();
			StringBuffer sb = new StringBuffer(messages.size() + stringTable[28] + getName() + stringTable[27] + user.username + stringTable[25]);
			int i=1;
			for (Iterator it = messages.iterator(); it.hasNext(); i++) {
				MessageEntry entry = (MessageEntry) it.next();
				sb.append(i + stringTable[26] + entry.uid + " " + entry.sequence + " " + entry.name + "\n");
				if(MessageFlags.debugMode!=0)
					break;
			}
			LogFacade.log(31, sb.toString());
		}
	}

    /**
     * Replaces the cache and stamps lastFetchTime, starting a new two-minute freshness window.
     */
    void loadMessageList() throws Exception {
		List list = mailStore.getImapMessageInfo(user, folderId);
		messageList = new MessageList(list);
		lastFetchTime = System.currentTimeMillis();
		logMessageList();
	}

	void clearMessageList(){
		messageList = null;
	}

	public MessageList getMessageList() throws Exception {
		if (messageList == null) loadMessageList();
		return messageList;
	}

	long getFolderId(){
		return folderId;
	}

	public List search(List criteria) throws Exception {
		return mailStore.imapSearch(user, folderId, criteria);
	}

    /**
     * Filled once in the static block at class load, before any instance is built.
     */
    private static String stringTable[] = new String[33];
    static {
        stringTable[0] = decodeString(stringToChars(""));
        stringTable[1] = decodeString(stringToChars(""));
        stringTable[2] = decodeString(stringToChars(""));
        stringTable[3] = decodeString(stringToChars(""));
        stringTable[4] = decodeString(stringToChars(""));
        stringTable[5] = decodeString(stringToChars(""));
        stringTable[6] = decodeString(stringToChars(""));
        stringTable[7] = decodeString(stringToChars(""));
        stringTable[8] = decodeString(stringToChars(""));
        stringTable[9] = decodeString(stringToChars(""));
        stringTable[10] = decodeString(stringToChars(""));
        stringTable[11] = decodeString(stringToChars(""));
        stringTable[12] = decodeString(stringToChars(""));
        stringTable[13] = decodeString(stringToChars(""));
        stringTable[14] = decodeString(stringToChars(""));
        stringTable[15] = decodeString(stringToChars(""));
        stringTable[16] = decodeString(stringToChars(""));
        stringTable[17] = decodeString(stringToChars(""));
        stringTable[18] = decodeString(stringToChars(""));
        stringTable[19] = decodeString(stringToChars(""));
        stringTable[20] = decodeString(stringToChars(""));
        stringTable[21] = decodeString(stringToChars(""));
        stringTable[22] = decodeString(stringToChars(""));
        stringTable[23] = decodeString(stringToChars(""));
        stringTable[24] = decodeString(stringToChars(""));
        stringTable[25] = decodeString(stringToChars(""));
        stringTable[26] = decodeString(stringToChars(""));
        stringTable[27] = decodeString(stringToChars(""));
        stringTable[28] = decodeString(stringToChars(""));
        stringTable[29] = decodeString(stringToChars(""));
        stringTable[30] = decodeString(stringToChars(""));
        stringTable[31] = decodeString(stringToChars(""));
        stringTable[32] = decodeString(stringToChars(""));
    }





    private static char[] stringToChars(String s) {
        char[] ch = s.toCharArray();
        if (ch.length < 2) ch[0] ^= 0x1a;
        return ch;
    }

    /**
     * Same in-place XOR as in Checks, with this class's own five-entry key cycling by position;
     * the result is interned.
     */
    private static String decodeString(char[] ch) {
        for (int i = 0, length = ch.length; i < length; i++) {
            ch[i] ^= (i % 5) == 0 ? 0x24 :
                    (i % 5) == 1 ? 0x4a :
                    (i % 5) == 2 ? 0x4b :
                    (i % 5) == 3 ? 0x7f : 0x1a;
        }
        return new String(ch).intern();
    }


    
}
