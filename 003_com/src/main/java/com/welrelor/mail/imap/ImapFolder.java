/*
 * Presents one server-side mail folder to the IMAP layer by turning Mailbox calls into MailService
 * requests keyed by the user and folderId. Message order comes from a MessageList that is fetched
 * from the server on first use and stamped with a load time. Flag reads are served from that list
 * for two minutes and then go to the server; appending a message drops the list so the next read
 * reloads it. A UID is mapped to a server message id through that list, so most message methods
 * load it first. A single closed flag, set through setReadOnly, is what the write and open checks
 * read. Message bodies are found in the folder's local directory or rebuilt from the database,
 * then wrapped in FileMessage.
 */
package com.welrelor.mail.imap;

import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.sync.MailFolder;
import com.welrelor.freedom.sync.MailItem;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Log;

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
 * ImapFolder - IMAP folder (Mailbox interface)
 */
public class ImapFolder implements Mailbox {

	private ServerContext session;
	private static final int DEFAULT_LIMIT = 9;

	private static final int OPTION_NONE = 0;
	private static final int OPTION_ONE = 1;
	private static final int OPTION_TWO = 2;
	private static final int OPTION_THREE = 3;
	private static final int OPTION_FOUR = 4;
	private static final int OPTION_FIVE = 5;
	private static final int OPTION_SIX = 6;
	private static final int OPTION_SEVEN = 7;
	private static final int OPTION_EIGHT = 8;

	private static final boolean[] noFlags = {
		false, false, false, false, false, false, false, false, false
	};

	private static final boolean[] allFlags = {
		true, true, true, true, true, true, true, true, true
	};

	private static final String keyA;
	private static final String keyB;
	private static final String keyC;
	private static final char[] emptyChars = new char[] {};
	private transient HashSet pendingUids;

	private String fallbackName;
	private UserKey user;
	private long folderId;
	/**
	 * Time in milliseconds of the last loadMessageInfo call. It stays 0 until the first load, so
	 * isCacheFresh is false before then, because the current time minus 0 far exceeds 120000.
	 */
	private long lastLoadTime;
	/**
	 * isCacheFresh compares against the literal 120000 rather than this constant, so changing this
	 * value alone does not change the cache window.
	 */
	private static final long CACHE_TIMEOUT_MS = 120000L;

	private String fullName;
	private String shortName;
	private int type;

	private boolean ready;
	private boolean dirty;
	private boolean subscribed;

	private MailService server;
	/**
	 * Set only through setReadOnly. isSelectable, canModify, isWritable and canOperate all return
	 * its negation, so true makes save, setFlag and checkSession throw and makes expunge skip the
	 * server call.
	 */
	private boolean closed;
	private boolean cacheEnabled;
	/**
	 * Folder directory on disk; it may be passed in as null and is then looked up from the server
	 * by getLocalDirectory on first use.
	 */
	private File localDir;
	/**
	 * Supplies the sessions that have this folder open; checkSession closes each one before
	 * expunging.
	 */
	private ImapFolderManager messageRegistry;
	/**
	 * Cached message order, null until getMessageList loads it and set back to null by
	 * invalidateCache.
	 */
	private MessageList messageList;

	public static final int NONE_INT = -1;
	public static final int NONE_INT_ALT = -1;
	public static final long NONE_LONG = -1L;

	/**
	 * Message table read by index, for example strings[1] for the isExpunged guard; it is filled
	 * in the static initializer.
	 */
	private static String[] strings;

	ImapFolder(ImapFolderManager registry, UserKey userKey, String path, long folderId, int type, boolean cacheEnabled, File localDir) {
		// Read once here; when MailFlags.sentinel is nonzero, the constructor also flips the
		// static TNode.enabled at its end.
		int sentinel = MailFlags.sentinel;
		this.session = RuntimeState.getService();
		this.messageRegistry = registry;
		this.server = MailService.instance;
		// A null or empty path makes Assertions.check throw a RuntimeException, since its
		// assertions are switched on.
		Assertions.check(path != null && path.length() > 0);
		this.fullName = path;
		this.folderId = folderId;
		this.user = userKey;
		this.type = type;
		this.localDir = localDir;
		this.subscribed = true;
		this.ready = false;
		this.dirty = false;
		this.pendingUids = new HashSet();
		// The short name is the part after the last dot, so "INBOX.Sent" gives "Sent"; a path with
		// no dot gives lastIndexOf -1, so the whole path is kept.
		this.shortName = this.fullName.substring(this.fullName.lastIndexOf('.') + 1);
		if (this.shortName.equals(this.fallbackName)) {
			this.shortName = "";
		}

		this.cacheEnabled = cacheEnabled;
		this.getLogger().info(strings[21] + this.fullName);
		if (sentinel != 0) {
			TNode.enabled = !TNode.enabled;
		}

	}

	@Override
	public void close() throws Exception {
		// Asks the server to delete the folder with this folderId for the user; no local field is
		// changed.
		this.server.deleteFolders(this.user, new long[] {this.folderId});
	}

	@Override
	public boolean hasFolder(String newName) throws ImapOperationException {
		int sentinel = MailFlags.sentinel;

		try {
			// Only the last token of newName becomes the new short name; when sentinel is nonzero,
			// the loop stops after the first token instead.
			StringTokenizer tokenizer = new StringTokenizer(newName, "");
			String lastToken = "";

			while (tokenizer.hasMoreTokens()) {
				lastToken = tokenizer.nextToken();
				if (sentinel != 0) {
					break;
				}
			}

			// Trims the old short name off the end of fullName and appends the new one, so
			// "INBOX.Old" renamed with "New" becomes "INBOX.New". Both fields change before the
			// server call, so they stay changed if renameFolder throws, and that failure shows
			// only as false.
			this.fullName = this.fullName.substring(0, this.fullName.length() - this.shortName.length()) + lastToken;
			this.shortName = lastToken;
			this.server.renameFolder(this.user, this.folderId, newName);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean isLocked() throws Exception {
		// Reloads the message list from the server on every call, which also resets the cache
		// time; the result is always true.
		this.loadMessageInfo();
		return true;
	}

	@Override
	public void expunge() {
		if (!this.closed) {
			try {
				// Records the close on the server; any failure is logged with the folder name and
				// username and is not rethrown.
				this.server.setImapLastClose(this.user, this.folderId);
			} catch (Exception ex) {
				Log.logWithCodeAndError(0, 30, strings[17] + this.getName() + strings[18] + this.user.username, ex);
			}

		}
	}

	@Override
	public String getName() {
		return this.shortName;
	}

	@Override
	public String getPath() {
		return this.fullName;
	}

	@Override
	public int getMessageCount() {
		return this.type;
	}

	@Override
	public long getUidValidity() throws Exception {
		return this.server.getNextUID(this.user, this.folderId);
	}

	@Override
	public boolean isOpen() {
		return this.subscribed;
	}

	@Override
	public boolean canWrite() throws Exception {
		return this.getUnseenCount() > 0;
	}

	@Override
	public String getOwner() {
		return strings[9];
	}

	@Override
	public int getUnseenCount() throws Exception {
		return this.server.getNumRecentMessages(this.user, this.folderId);
	}

	@Override
	public int getNextUid() throws Exception {
		// Converts the oldest unread message's UID to its position in the cached message list
		// through getSequenceNumber.
		long oldestUnreadUid = this.server.getUIDOfOldestUnreadMessage(this.user, this.folderId);
		return this.getSequenceNumber(oldestUnreadUid);
	}

	@Override
	public int getRecentCount() throws Exception {
		// Counts the entries in the message list, loading it from the server if it is not cached.
		return this.getMessageList().size();
	}

	@Override
	public int getFirstUnseen() throws Exception {
		return this.server.getNumUnreadMessages(this.user, this.folderId);
	}

	@Override
	public void setSubscribed(boolean value) {
		this.dirty = value;
	}

	@Override
	public boolean isDirty() {
		return this.dirty;
	}

	public boolean isSelectable() {
		return !this.closed;
	}

	private void requireOpen() throws Exception {
		if (!this.isSelectable()) {
			throw new ImapOperationException(strings[15]);
		}
	}

	private boolean canModify() {
		return !this.closed;
	}

	private void requireModifiable() throws Exception {
		if (!this.canModify()) {
			throw new ImapOperationException(strings[19]);
		}
	}

	@Override
	public boolean isHidden() {
		return true;
	}

	@Override
	public void lock() throws Exception {
		if (!this.isHidden()) {
			throw new ImapOperationException(strings[32]);
		}
	}

	@Override
	public boolean isWritable() {
		return !this.closed;
	}

	@Override
	public void save() throws Exception {
		if (!this.isWritable()) {
			throw new ImapOperationException(strings[20]);
		}
	}

	private boolean canOperate() {
		return !this.closed;
	}

	private void requireOperable() throws Exception {
		if (!this.canOperate()) {
			throw new ImapOperationException(strings[16]);
		}
	}

	@Override
	public boolean isExpunged() {
		return true;
	}

	@Override
	public void unlock() throws Exception {
		if (!this.isExpunged()) {
			throw new ImapOperationException(strings[31]);
		}
	}

	@Override
	public boolean isReadOnly() {
		return !this.dirty;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public String getNamespace() {
		// All three checks read the same closed flag, so an open folder gets strings[9] and a
		// closed one falls through to the empty string.
		if (this.isSelectable()) {
			return strings[9];
		} else if (this.canModify()) {
			return strings[11];
		} else {
			return this.canOperate() ? strings[10] : "";
		}
	}

	@Override
	public boolean isSubscribed() {
		return this.closed;
	}

	@Override
	public void setReadOnly(boolean value) {
		this.closed = value;
	}

	@Override
	public boolean appendFile(File file, MailFlags flags, Date date, boolean bool) throws Exception {
		// Throws ImapOperationException while the folder is closed, before anything is sent to the
		// server.
		this.save();
		// Imports the file with the recent, seen, deleted, flagged and answered values taken from
		// flags; a null flags argument throws NullPointerException here.
		long msgid = this.server.importImapMail(this.user, this.folderId, file, bool, date, null, 
			flags.getRecent(), flags.getSeen(), 
			flags.getDeleted(), flags.getFlagged(), flags.getAnswered());

		this.getLogger().info(strings[26] + msgid + strings[25] + this.fullName);
		// Drops the cached list so the next read picks up the newly imported message.
		this.invalidateCache();
		return true;
	}

	@Override
	public void copyByIndex(int index, Mailbox dest) throws Exception {
		long uid = this.getUid(index);
		this.copyByUid(uid, dest);
	}

	@Override
	public void copyByUid(long uid, Mailbox dest) throws Exception {
		// The UID is translated to the server message id through the cached list before the raw
		// message is fetched.
		long msgid = this.getInternalId(uid);
		File tempFile = this.server.getRawMessage(this.user, msgid);

		if (tempFile == null) {
			throw new FreedomObjectNotFoundException(this.folderId, strings[14]);
		}

		// The raw file is copied into a new temporary file, which is handed to the destination's
		// appendFile along with this message's flags and date. dest must be an ImapFolder, or the
		// cast throws ClassCastException.
		File copied = File.createTempFile(strings[13], strings[12]);
		FileUtils.copy(tempFile, copied);

		((ImapFolder) dest).appendFile(copied, this.getFlags(uid), this.getDateByUid(uid), false);
	}

	@Override
	public int getSequenceNumber(long uid) throws Exception {
		MessageList msgList = this.getMessageList();
		return msgList.getNumberByUid(uid);
	}

	private long getUid(int index) throws Exception {
		MessageList msgList = this.getMessageList();
		return msgList.getUid(index);
	}

	private long getInternalId(long uid) throws Exception {
		MessageList msgList = this.getMessageList();
		// The list entry's modSeq serves as the server message id; getFlags treats -1 as meaning
		// there is no such message.
		return msgList.getModSeqByUid(uid);
	}

	public File getMessageFile(MessageInfo messageInfo) throws Exception {
		if (!this.isExpunged()) {
			throw new ImapOperationException(strings[1]);
		}
		File file;
		resolve:
		{
			// A message with no folderName is rebuilt from the database. The labeled block is left
			// at once when MailFlags.sentinel is 0; otherwise resolution goes on with the local
			// directory.
			if (messageInfo.folderName == null) {
				file = this.server.recreateMessageSourceFromDB(messageInfo.modSeq);
				if (MailFlags.sentinel == 0) {
					break resolve;
				}
			}

			File localDirectory = this.getLocalDirectory();
			if (Log.isLevelEnabled('\u001f')) {
				Log.logLevel('\u001f', strings[0] + localDirectory.getAbsolutePath());
			}

			// Resolves the stored folderName against the folder directory; getLocalDirectory may
			// throw FolderNotFoundException first.
			file = MailItem.resolveFile(localDirectory, messageInfo.folderName);
		}

		// Fall back to rebuilding the message source from the database.
		if (file == null || !file.exists()) {
			file = this.server.recreateMessageSourceFromDB(messageInfo.modSeq);
		}
		return file;
	}

	private File getLocalDirectory() throws Exception {
		// The directory is looked up once. If getFolderFile returns null, localDir stays null and
		// the next call retries; a stored but missing directory throws now and is returned
		// unchecked on later calls.
		if (this.localDir == null) {
			MailFolder folder = this.server.getFolder(this.user, this.folderId, 1);
			if (folder == null) {
				throw new FolderNotFoundException(strings[24] + Long.toString(this.folderId));
			}

			this.localDir = folder.getFolderFile();
			if (this.localDir == null) {
				throw new FolderNotFoundException(strings[23]);
			}

			if (!this.localDir.exists()) {
				throw new FolderNotFoundException(strings[22] + this.localDir.getAbsolutePath());
			}
		}

		return this.localDir;
	}

	@Override
	public MessagePart getMessagePart(MessageInfo messageInfo) throws Exception {
		File file = this.getMessageFile(messageInfo);
		// A missing file yields null rather than an exception; otherwise the file is wrapped in a
		// FileMessage, which parses it only when its content is asked for.
		return (MessagePart) (file == null ? null : new FileMessage(this, messageInfo.uid, file, this.user));
	}

	@Override
	public Date getDateByUid(long uid) throws Exception {
		long msgid = this.getInternalId(uid);
		return new Date(this.server.getDate(this.user, msgid));
	}

	@Override
	public String getFlagsByIndex(int index) throws Exception {
		if (!this.isExpunged()) {
			throw new ImapOperationException(strings[1]);
		} else {
			// While the list is under two minutes old, the flags come from its entry at this
			// index; otherwise the UID at that index is used to ask the server.
			return !this.isCacheFresh() ? this.fetchContent(this.getUid(index)) : this.getCachedContent(index);
		}
	}

	private String getCachedContent(int index) throws Exception {
		MessageList msgList = this.getMessageList();
		MessageInfo msgInfo = msgList.getByIndex(index);
		return msgInfo == null ? null : msgInfo.toFlagString();
	}

	@Override
	public String getFlagsByUid(long uid) throws Exception {
		if (!this.isExpunged()) {
			throw new ImapOperationException(strings[1]);
		} else {
			int index;
			// A fresh list answers from its entry; a sequence number of -1 or a stale list falls
			// back to reading the flags from the server.
			if (this.isCacheFresh()) {
				index = this.getSequenceNumber(uid);
				if (index != -1) {
					return this.getCachedContent(index);
				}
			}

			return this.fetchContent(uid);
		}
	}

	private String fetchContent(long uid) throws Exception {
		MailFlags flags = this.getFlags(uid);
		return flags == null ? null : flags.toFlagString();
	}

	private boolean isCacheFresh() {
		// Example: for a list loaded at t=1000, a call at t=120999 is fresh and one at t=121000 is
		// not. invalidateCache does not reset lastLoadTime, so a fresh result can be followed by a
		// reload inside getMessageList.
		return System.currentTimeMillis() - this.lastLoadTime < 120000L;
	}

	@Override
	public boolean setFlag(MessageInfo messageInfo, String flagString) throws Exception {
		if (!this.canOperate()) {
			throw new ImapOperationException(strings[6]);
		} else if (flagString.toUpperCase().indexOf(strings[5]) != -1 && !this.isSelectable()) {
			throw new ImapOperationException(strings[4]);
		} else {
			MailFlags flags = this.getFlags(messageInfo.uid);
			if (flags == null) {
				return false;
			} else if (flags.parseFlags(flagString)) {
				this.storeFlags(messageInfo, flags);
				this.getLogger().info(strings[8] + messageInfo.uid + strings[7] + this.fullName + strings[3]);
				return true;
			} else {
				return false;
			}
		}
	}

	private MailFlags getFlags(long uid) throws Exception {
		long msgid = this.getInternalId(uid);
		return msgid == -1L ? null : this.server.getImapFlags(this.user, msgid);
	}

	private boolean storeFlags(MessageInfo messageInfo, MailFlags flags) throws Exception {
		if (messageInfo == null) {
			return false;
		} else {
			long msgid = messageInfo.modSeq;
			this.server.setImapFlags(this.user, msgid, flags);
			// After the server write, the same flags are copied into messageInfo so the cached
			// entry matches the server.
			messageInfo.copyFrom(flags);
			return true;
		}
	}

	@Override
	public boolean checkSession(ImapSession session) throws Exception {
		int sentinel = MailFlags.sentinel;
		if (!this.isSelectable()) {
			throw new ImapOperationException(strings[2]);
		} else {
			// Each session the registry lists for this folder gets closeCommand before the server
			// expunge; when sentinel is nonzero, only the first one is closed. Entries must be
			// MailSession or the cast throws.
			Iterator iterator = this.messageRegistry.getSessionsFor(this).iterator();

			while (iterator.hasNext()) {
				MailSession mailSession = (MailSession) iterator.next();
				mailSession.closeCommand();
				if (sentinel != 0) {
					break;
				}
			}

			this.server.imapExpunge(this.user, this.folderId);
			return true;
		}
	}

	@Override
	public Set getPermanentFlags() {
		return null;
	}

	@Override
	public Set getAllowedFlags() {
		return null;
	}

	@Override
	public InternetHeaders getHeadersByIndex(int index) throws Exception {
		return this.getHeadersByUid(this.getUid(index));
	}

	@Override
	public InternetHeaders getHeadersByUid(long uid) throws Exception {
		if (!this.isExpunged()) {
			throw new ImapOperationException(strings[1]);
		} else {
			long msgid = this.getInternalId(uid);
			// A UID missing from the list (-1), or a message with no raw file, gives null instead
			// of headers.
			if (msgid == -1L) {
				return null;
			} else {
				File file = this.server.getRawMessage(this.user, msgid);
				if (file == null) {
					return null;
				} else {
					InputStream in = null;

					InternetHeaders headers;
					try {
						in = new FileInputStream(file);
						headers = new InternetHeaders(new BufferedInputStream(in));
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException ignored) {
								;
							}
						}

					}

					return headers;
				}
			}
		}
	}

	@Override
	public void markRead(long uid) throws Exception {
		// Marks the given id as read on the server directly, without mapping it through the
		// message list or refreshing the cache.
		this.server.markAsRead(this.user, new long[] {uid});
	}

	public Logger getLogger() {
		return Logger.INSTANCE;
	}

	void logMessageList() throws Exception {
		int sentinel = MailFlags.sentinel;
		if (Log.isLevelEnabled('\u001f')) {
			MessageList msgList = this.getMessageList();
			StringBuffer buffer = new StringBuffer(msgList.size() + strings[27] + this.getName() + strings[30] + this.user.username + strings[29]);
			int number = 1;

			for (Iterator iterator = msgList.iterator(); iterator.hasNext(); ++number) {
				MessageInfo info = (MessageInfo) iterator.next();
				// Each line holds a 1-based position, the UID, the modSeq and the folderName; a
				// nonzero sentinel stops after the first line.
				buffer.append(number + strings[28] + info.uid + " " + info.modSeq + " " + info.folderName + "\n");
				if (sentinel != 0) {
					break;
				}
			}

			Log.logLevel('\u001f', buffer.toString());
		}

	}

	void loadMessageInfo() throws Exception {
		// Replaces the whole list with the server's current message info and stamps the load time
		// before logging it.
		List infoList = this.server.getImapMessageInfo(this.user, this.folderId);
		this.messageList = new MessageList(infoList);
		this.lastLoadTime = System.currentTimeMillis();
		this.logMessageList();
	}

	void invalidateCache() {
		this.messageList = null;
	}

	public MessageList getMessageList() throws Exception {
		if (this.messageList == null) {
			this.loadMessageInfo();
		}

		return this.messageList;
	}

	long getFolderId() {
		return this.folderId;
	}

	@Override
	public List filterByUids(List list) throws Exception {
		// The UID list goes to the server search unchanged; the result comes from the server, not
		// from the cached list.
		return this.server.imapSearch(this.user, this.folderId, list);
	}

	// First step of decoding an obfuscated string literal.
	private static char[] xorChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 78;
		}

		return chars;
	}

	// Second step: XORs each character with a key that cycles over five values.
	private static String decodeString(char[] chars) {
		int length = chars.length;
		for (int index = 0; length > index; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 101;
					break;
				case 1:
					key = 75;
					break;
				case 2:
					key = 82;
					break;
				case 3:
					key = 20;
					break;
				default:
					key = 78;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}

		return (new String(chars)).intern();
	}

	static {
		// Fills the three key fields and the message table whose indices the exceptions and log
		// lines above use.
		keyB = decodeString(xorChars(""));
		keyC = decodeString(xorChars(""));
		keyA = decodeString(xorChars(""));
		strings = new String[] {
			decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")),
			decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars("")), decodeString(xorChars(""))
		};
	}
}
