/*
 * Stores one mail message as a tree item. Header fields go to the item's own row through
 * bindValues and come back through readColumns, in the same column order. The plain body, HTML
 * body and header text are written by insert and update through separate statements keyed by the
 * message id, and loadBody reads them back only when they are first needed. fromDatum fills a
 * message from a MailDatum and toMailDatum builds one back. Read state is kept as the owner's flag
 * on the row plus per-user rows for other users, with a one-entry cache in front of both. The
 * content file path comes from pop3Id and sits under the parent folder's data directory.
 */
package com.welrelor.freedom.query;

import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.db.query.ResultSetSource;
import com.welrelor.db.query.RowCounter;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.MailInDatum;
import com.welrelor.freedom.common.MailOutDatum;
import com.welrelor.freedom.attachments.AttachmentList;
import com.welrelor.freedom.attachments.AttachmentPart;
import com.welrelor.freedom.attachments.AttachmentSource;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.cache.FileSystem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.mail2.ShareService;
import com.welrelor.freedom.persistence.QueryBase;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;
import com.welrelor.freedom.persistence.UpdateBase;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.FileUtils;
import com.welrelor.util.TextUtils;
import com.welrelor.util.Checksum;
import com.welrelor.util.AbstractLogger;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Iterator;

public class MailMessage extends TreeItem implements AttachmentSource {

	private String from;

	private String to;
	private String cc;
	private String bcc;

	private String subject;
	private String replyTo;

	private int priority;

	private String rfc822MessageId;
	private String inReplyTo;
	private String readReceipt;

	/**
	 * A zero read from the row is replaced by the message's own id, so a message with no stored
	 * thread forms a thread of one.
	 */
	private long threadId;

	/**
	 * This also carries the recent marker: isRecent treats any value below 31 days after the epoch
	 * as recent, and setRecent(true) stores 0.
	 */
	private long date;

	private boolean read;

	/**
	 * cachedRead and cachedKey act as a one-entry cache for isRead: cachedRead is valid only for
	 * the user whose id equals cachedKey.
	 */
	private boolean cachedRead;
	private long cachedKey;
	private int numAttachments;

	/**
	 * insert adds this size to the owner's storage total and purgeContent subtracts it, so the two
	 * stay paired.
	 */
	private long messageSize;

	private boolean hasHtml;

	/**
	 * Besides the POP3 id, resolveFile uses this value as the file path relative to the parent
	 * folder's data directory.
	 */
	private String pop3Id;

	private int numVisibleAttachments;

	private String mailIdentity;
	/**
	 * isSynced compares this value with the folder's sequence for a user; a zero from the row
	 * becomes the message id.
	 */
	private long syncTime;

	private int flag;

	private boolean fetched;

	private long sentDate;

	private boolean imapDeleted;

    private long lastReply;

    private long lastFwd;
	
	/**
	 * One shared instance, created in the static block and returned by createPlan for every
	 * message.
	 */
	private static TableMetadata tableInfo;
	
	public static final String tableName;

	public static final String rowKind;

	static {
		// Fills the 33-entry strings12 table used for log lines, error text and file name parts.
		// attachmentTag, rowKind and tableName are final, so they must be assigned here, once.
		String[] ss = new String[33];
		attachmentTag = decode(toChars(""));
		rowKind = decode(toChars(""));
		tableName = decode(toChars(""));
		ss[0] = decode(toChars(""));
		ss[1] = decode(toChars(""));
		ss[2] = decode(toChars(""));
		ss[3] = decode(toChars(""));
		ss[4] = decode(toChars(""));
		ss[5] = decode(toChars(""));
		ss[6] = decode(toChars(""));
		ss[7] = decode(toChars(""));
		ss[8] = decode(toChars(""));
		ss[9] = decode(toChars(""));
		ss[10] = decode(toChars(""));
		ss[11] = decode(toChars(""));
		ss[12] = decode(toChars(""));
		ss[13] = decode(toChars(""));
		ss[14] = decode(toChars(""));
		ss[15] = decode(toChars(""));
		ss[16] = decode(toChars(""));
		ss[17] = decode(toChars(""));
		ss[18] = decode(toChars(""));
		ss[19] = decode(toChars(""));
		ss[20] = decode(toChars(""));
		ss[21] = decode(toChars(""));
		ss[22] = decode(toChars(""));
		ss[23] = decode(toChars(""));
		ss[24] = decode(toChars(""));
		ss[25] = decode(toChars(""));
		ss[26] = decode(toChars(""));
		ss[27] = decode(toChars(""));
		ss[28] = decode(toChars(""));
		ss[29] = decode(toChars(""));
		ss[30] = decode(toChars(""));
		ss[31] = decode(toChars(""));
		ss[32] = decode(toChars(""));
		strings12 = ss;
		tableInfo = new TableMetadata();
	}

	protected int getParentTypeId() {
		return 6;
	}

	/**
	 * Adds 28 entries from strings12 to the sink after the parent's output; the sink receives them
	 * in the order written here.
	 */
	protected void describe(MessageSink sink) {
		super.describe(sink);
		sink.log(strings12[12]);
		sink.log(strings12[10]);
		sink.log(strings12[19]);
		sink.log(strings12[8]);
		sink.log(strings12[18]);
		sink.log(strings12[30]);
		sink.log(strings12[29]);
		sink.log(strings12[16]);
		sink.log(strings12[22]);
		sink.log(strings12[20]);
		sink.log(strings12[21]);
		sink.log(strings12[15]);
		sink.log(strings12[24]);
		sink.log(strings12[11]);
		sink.log(strings12[6]);
		sink.log(strings12[17]);
		sink.log(strings12[23]);
		sink.log(strings12[7]);
		sink.log(strings12[26]);
		sink.log(strings12[28]);
		sink.log(strings12[9]);
		sink.log(strings12[32]);
		sink.log(strings12[14]);
		sink.log(strings12[5]);
		sink.log(strings12[25]);
		sink.log(strings12[31]);
		sink.log(strings12[13]);
		sink.log(strings12[27]);
	}

	/**
	 * Only strings of two or more characters whose first character is a double quote or '<' go
	 * through TextUtils.replace; null, one-character and other strings come back unchanged.
	 */
	private String stripQuotes(String s) {
		if (s != null && s.length() > 1) {
			char first = s.charAt(0);
			if (first == '"') {
				s = TextUtils.replace(s, "", "");
				if (!LocalMailFolder.verbose)
					return s;
			}
			if (first == '<') {
				s = TextUtils.replace(TextUtils.replace(s, "", ""), "", "");
			}
		}
		return s;
	}

	/**
	 * The setter calls must follow the row statement's column order, after the parent's columns,
	 * and readColumns reads them back in the same order.
	 */
	protected void bindValues(ParamSetter sink) throws Exception {
		boolean verbose = LocalMailFolder.verbose;
		super.bindValues(sink);
		// Under dialect code 1 the stripped from, to and cc are written back to the fields
		// themselves, so the in-memory values change as well as the stored ones.
		if (DatabaseDialect.getDialectCode() == 1) {
			from = stripQuotes(from);
			to = stripQuotes(to);
			cc = stripQuotes(cc);
		}
		sink.setString(from);
		String to2 = to;
		String cc2 = cc;

		// Under dialect code 0 the earlier to and cc columns get at most 1020 characters, while
		// the full values are bound again further down. For example, a 1500-character to list
		// writes 1020 characters here and all 1500 later.
		if (DatabaseDialect.getDialectCode() == 0) {
			if (to2 != null && to2.length() > 1020) {
				to2 = to2.substring(0, 1020);
			}
			if (cc2 != null && cc2.length() > 1020) {
				cc2 = cc2.substring(0, 1020);
			}
		}
		sink.setString(to2);
		sink.setString(cc2);

		sink.setString(bcc);
		sink.setString(subject);
		sink.setTimestamp(date);
		sink.setBoolean(read);

		sink.setInt(numAttachments);

		sink.setLong(messageSize);

		sink.setBoolean(hasHtml);

		sink.setString(replyTo);

		sink.setString(pop3Id);

		sink.setInt(numVisibleAttachments);
		sink.setInt(priority);
		sink.setString(inReplyTo);
		sink.setString(rfc822MessageId);
		sink.setString(readReceipt);
		sink.setString(mailIdentity);
		sink.setLong(lastReply);
		sink.setLong(lastFwd);
		sink.setLong(threadId);
		// These later to and cc columns get the untruncated values; readColumns prefers them and
		// falls back to the earlier columns only when they are null.
		sink.setString(to);
		sink.setString(cc);
		sink.setLong(syncTime);
		sink.setInt(flag);
		sink.setBoolean(imapDeleted);
		sink.setBoolean(fetched);
		sink.setTimestamp(sentDate);
		if (AbstractLogger.level != 0)
			LocalMailFolder.verbose = !verbose;
	}

	/**
	 * Reads columns in exactly the order bindValues writes them.
	 */
	protected void readColumns(RowReader reader) throws Exception {
		boolean verbose = LocalMailFolder.verbose;
		super.readColumns(reader);
		from = reader.readString();

		// Held only as a fallback for when the later to column comes back null.
		String oldTo = reader.readString();

		String oldCc = reader.readString();

		bcc = reader.readString();
		subject = reader.readString();
		date = reader.readTimeMillis();
		read = reader.readBoolean();
		numAttachments = reader.readInt();
		messageSize = reader.readLong();
		hasHtml = reader.readBoolean();

		replyTo = reader.readString();

		pop3Id = reader.readString();
		numVisibleAttachments = reader.readInt();

		priority = reader.readInt();

		inReplyTo = reader.readString();

		rfc822MessageId = reader.readString();

		readReceipt = reader.readString();

		mailIdentity = reader.readString();
		lastReply = reader.readLong();

		lastFwd = reader.readLong();

		threadId = reader.readLong();
		if (threadId == 0L)
			threadId = getId();
		// Null means the later column was never filled, so the earlier (possibly truncated) value
		// is used instead.
		to = reader.readString();
		if (to == null)
			to = oldTo;

		cc = reader.readString();
		if (cc == null)
			cc = oldCc;
		syncTime = reader.readLong();
		if (syncTime == 0L)
			syncTime = getId();
		flag = reader.readInt();
		imapDeleted = reader.readBoolean();
		fetched = reader.readBoolean();
		sentDate = reader.readTimeMillis();
		// Seeds the read cache from the row's owner flag, keyed by getId2(), so an isRead call for
		// that key needs no query.
		cachedKey = getId2();
		cachedRead = read;
		if (verbose)
			AbstractLogger.level++;

	}

	protected TableMetadata createPlan() {
		return tableInfo;
	}

	protected int getTypeCode() {
		return 7;
	}

	public String getTableName() {
		return rowKind;
	}

	/**
	 * Each getter calls ensureLoaded first so the fields are filled before they are returned.
	 */
	public String getFrom() {
		ensureLoaded();
		return from;
	}

	public String getTo() {
		ensureLoaded();
		return to;
	}

	public String getCc() {
		ensureLoaded();
		return cc;
	}

	public String getBcc() {
		ensureLoaded();
		return bcc;
	}

	public int getFlag() {
		ensureLoaded();
		return flag;
	}

	public String getSubject() {
		ensureLoaded();
		return subject;
	}

	/**
	 * Returns the headers field as it stands, without calling loadBody the way getHeaders does.
	 */
	public String getHeaderText() {
		ensureLoaded();
		return headers;
	}

	public String getReplyTo() {
		ensureLoaded();
		return replyTo;
	}

	public String getPop3Id() {
		ensureLoaded();
		return pop3Id;
	}

	public String getMailIdentity() {
		ensureLoaded();
		return mailIdentity;
	}

	public long getDate() {
		ensureLoaded();
		return date;
	}

	public long getSentDate() {
		ensureLoaded();
		return sentDate;
	}

	public long getLastReply() {
		ensureLoaded();
		return lastReply;
	}

	public long getLastFwd() {
		ensureLoaded();
		return lastFwd;
	}

	/**
	 * These statements are built once when the class loads and shared by all messages; each use
	 * calls prepare for its own handle.
	 */
	private static final SimpleUpdate updateFlagStmt;
	public static final SimpleUpdate setReadStmt;
	private static final SimpleUpdate clearReadStmt;
	/**
	 * Bound with a user key and a message id; any returned row means that user has read the
	 * message.
	 */
	private static final SimpleQuery existsStmt;
	static {
		updateFlagStmt = new SimpleUpdate(decode(toChars("")));

		setReadStmt = new SimpleUpdate(decode(toChars("")));

		clearReadStmt = new SimpleUpdate(decode(toChars("")));

		existsStmt = new SimpleQuery(decode(toChars("")));

		// Loads the plain body, HTML body and header text, in that order, for the id bound at
		// position 1.
		loadStmt = new QueryBase() {
			// The query text is computed once when the anonymous class loads and returned
			// unchanged by every getQuery call.
			private static String sql = decode(toChars(""));

			protected String getQuery() throws Exception {
				return sql;
			}

			private static char[] toChars(String s) {
				char[] cs = s.toCharArray();
				if (cs.length < 2)
					cs[0] ^= 0x11;
				return cs;
			}

			private static String decode(char[] cs) {
				for (int i = 0; i < cs.length; i++) {
					int key;
					switch (i % 5) {
					case 0:
						key = 64;
						break;
					case 1:
						key = 57;
						break;
					case 2:
						key = 103;
						break;
					case 3:
						key = 75;
						break;
					default:
						key = 17;
						break;
					}
					cs[i] = (char) (cs[i] ^ key);
				}
				return new String(cs).intern();
			}
		};

		// Binds id, plain body, HTML body and headers, in that order, as used by insert.
		insertStmt = new UpdateBase() {
			private static String sql = decode(toChars(""));

			protected String getQuery() throws Exception {
				return sql;
			}

			private static char[] toChars(String s) {
				char[] cs = s.toCharArray();
				if (cs.length < 2)
					cs[0] ^= 0x4f;
				return cs;
			}

			private static String decode(char[] cs) {
				for (int i = 0; i < cs.length; i++) {
					int key;
					switch (i % 5) {
					case 0:
						key = 102;
						break;
					case 1:
						key = 17;
						break;
					case 2:
						key = 97;
						break;
					case 3:
						key = 67;
						break;
					default:
						key = 79;
						break;
					}
					cs[i] = (char) (cs[i] ^ key);
				}
				return new String(cs).intern();
			}
		};

		// Binds plain body, HTML body, headers, then id; update uses it when both bodies are
		// loaded.
		updateAllStmt = new UpdateBase() {
			private static String sql = decode(toChars(""));

			protected String getQuery() throws Exception {
				return sql;
			}

			private static char[] toChars(String s) {
				char[] cs = s.toCharArray();
				if (cs.length < 2)
					cs[0] ^= 0xf;
				return cs;
			}

			private static String decode(char[] cs) {
				for (int i = 0; i < cs.length; i++) {
					int key;
					switch (i % 5) {
					case 0:
						key = 16;
						break;
					case 1:
						key = 45;
						break;
					case 2:
						key = 34;
						break;
					case 3:
						key = 88;
						break;
					default:
						key = 15;
						break;
					}
					cs[i] = (char) (cs[i] ^ key);
				}
				return new String(cs).intern();
			}
		};

		// Binds plain body, headers, then id; used when only the plain body is loaded.
		updateBodyStmt = new UpdateBase() {
			private static String sql = decode(toChars(""));

			protected String getQuery() throws Exception {
				return sql;
			}

			private static char[] toChars(String s) {
				char[] cs = s.toCharArray();
				if (cs.length < 2)
					cs[0] ^= 0x66;
				return cs;
			}

			private static String decode(char[] cs) {
				for (int i = 0; i < cs.length; i++) {
					int key;
					switch (i % 5) {
					case 0:
						key = 112;
						break;
					case 1:
						key = 87;
						break;
					case 2:
						key = 79;
						break;
					case 3:
						key = 57;
						break;
					default:
						key = 102;
						break;
					}
					cs[i] = (char) (cs[i] ^ key);
				}
				return new String(cs).intern();
			}
		};

		// Binds HTML body, headers, then id; used when only the HTML body is loaded.
		updateHtmlStmt = new UpdateBase() {
			private static String sql = decode(toChars(""));

			protected String getQuery() throws Exception {
				return sql;
			}

			private static char[] toChars(String s) {
				char[] cs = s.toCharArray();
				if (cs.length < 2)
					cs[0] ^= 0x7c;
				return cs;
			}

			private static String decode(char[] cs) {
				for (int i = 0; i < cs.length; i++) {
					int key;
					switch (i % 5) {
					case 0:
						key = 18;
						break;
					case 1:
						key = 52;
						break;
					case 2:
						key = 86;
						break;
					case 3:
						key = 5;
						break;
					default:
						key = 124;
						break;
					}
					cs[i] = (char) (cs[i] ^ key);
				}
				return new String(cs).intern();
			}
		};
	}

	/**
	 * Only whether a first row exists is used, and the result set is closed before returning.
	 */
	public static boolean hasRow(UserAccount user, long id) throws Exception {
		ResultSetSource stmt = existsStmt.prepare();
		stmt.bind(user.getUserKey());
		stmt.bind(id);
		ResultSet rs = stmt.queryResults();
		boolean b = rs.next();
		rs.close();
		return b;
	}

	/**
	 * Resolves in three steps: a cache hit for this user's id, the row flag for the folder owner
	 * (not cached), or a per-user row query whose result replaces the cache. For example, for
	 * non-owner user 42 the first call runs hasRow and stores (42, result); a second call returns
	 * it without a query, and a call for user 43 then replaces the entry.
	 */
	public boolean isRead(UserAccount user) throws Exception {
		if (this.cachedKey == user.getId())
			return this.cachedRead;
		if (((LocalMailFolder) loadParent()).isOwner(user))
			return this.read;
		this.cachedRead = hasRow(user, getId());
		this.cachedKey = user.getId();
		return this.cachedRead;
	}

	public int getNumAttachments() {
		ensureLoaded();
		return numAttachments;
	}

	public int getNumVisibleAttachments() {
		ensureLoaded();
		return numVisibleAttachments;
	}

	public int getPriority() {
		ensureLoaded();
		return this.priority;
	}

	public String getInReplyTo() {
		ensureLoaded();
		return this.inReplyTo;
	}

	public String getRfc822MessageId() {
		ensureLoaded();
		return this.rfc822MessageId;
	}

	public String getReadReceipt() {
		ensureLoaded();
		return this.readReceipt;
	}

	public long getThreadId() {
		ensureLoaded();
		return threadId;
	}

	public void setPriority(int priority) {
		this.priority = priority;
		markDirty();
	}

	public void setInReplyTo(String inReplyTo) {
		this.inReplyTo = inReplyTo;
		markDirty();
	}

	/**
	 * A null argument leaves the stored id as it was but still marks the message dirty; otherwise
	 * the value passes through TextUtils.tail with limit 255.
	 */
	public void setRfc822MessageId(String rfc822MessageId) {
		if (rfc822MessageId != null)
			this.rfc822MessageId = TextUtils.tail(rfc822MessageId, 255);
		markDirty();
	}

	public void setReadReceipt(String readReceipt) {
		this.readReceipt = readReceipt;
		markDirty();
	}

	public void setThreadId(long id) {
		this.threadId = id;
		markDirty();
	}

	public long getMessageSize() {
		ensureLoaded();
		return this.messageSize;
	}

	// Recent mails carry a date within the first 31 days after the epoch.
	public boolean isRecent() {
		// 31 days is 31 × 86,400,000 ms = 2,678,400,000 ms.
		return getDate() < 2678400000L;
	}

	/**
	 * Does nothing when the state already matches. Marking recent stores date 0; clearing it
	 * stamps the current time, which is far past the 31-day bound.
	 */
	public void setRecent(boolean b) {
		if (isRecent() != b)
			setDate(b ? 0L : System.currentTimeMillis());
	}

	public boolean isHtml() {
		ensureLoaded();
		return hasHtml;
	}

	public void setFrom(String s) {
		this.from = clean(s);
		markDirty();
	}

	public void setTo(String s) {
		this.to = clean(s);
		markDirty();
	}

	public void setCc(String s) {
		this.cc = clean(s);
		markDirty();
	}

	public void setBcc(String s) {
		this.bcc = clean(s);
		markDirty();
	}

	public void setFlag(int flag) {
		this.flag = flag;
		markDirty();
	}

	public void setSubject(String s) {
		this.subject = s;
		markDirty();
	}

	public void setReplyTo(String s) {
		this.replyTo = clean(s);
		markDirty();
	}

	public void setPop3Id(String s) {
		this.pop3Id = clean(s);
		markDirty();
	}

	public void setSyncTime(long sequence) {
		syncTime = sequence;
		markDirty();
	}

	/**
	 * Unlike most getters here, this one does not call ensureLoaded.
	 */
	public long getSyncTime() {
		return syncTime;
	}

	public void setMailIdentity(String s) {
		this.mailIdentity = s;
		markDirty();
	}

	public void setDate(long d) {
		date = d;
		markDirty();
	}

	public void setSentDate(long time) {
		sentDate = time;
		markDirty();
	}

	public void setLastFwd(long millis) {
		this.lastFwd = millis;
		markDirty();
	}

	public void setLastReply(long millis) {
		this.lastReply = millis;
		markDirty();
	}

	/**
	 * Throws when the parent folder cannot be loaded and returns early when the message is already
	 * in the requested state. The owner's change goes to the row flag; for other users the
	 * per-user row is deleted (read to unread) or inserted with the folder id (unread to read).
	 * Afterwards the folder's read count moves by +1 or -1. For example, a non-owner marking an
	 * unread message read runs setReadStmt, caches true and calls addReadMails(1).
	 */
	public void markRead(UserAccount user, boolean isRead) throws Exception {
		boolean verbose = LocalMailFolder.verbose;
		int d = 0;
		LocalMailFolder folder = (LocalMailFolder) loadParent();
		if (folder == null)
			throw new Exception(strings12[0]);
		boolean currentlyRead = isRead(user);
		if (isRead == currentlyRead)
			return;

		update: {
			if (folder.isOwner(user)) {
				this.cachedRead = (this.read = isRead);
				this.cachedKey = user.getId();
				int status = getState();
				// For item states other than 2, 3 and 4 the new flag is written at once through
				// updateFlagStmt; in those states only the field and the cache change here.
				if (status != 2 && status != 4 && status != 3) {
					RowCounter stmt = updateFlagStmt.prepare();
					stmt.bind(this.read);
					stmt.bind(getId());
					stmt.rowCount();
				}
				if (!verbose)
					break update;
			}
			if (currentlyRead) {
				RowCounter stmt = clearReadStmt.prepare();
				stmt.bind(user.getUserKey());
				stmt.bind(getId());
				stmt.rowCount();
				this.cachedRead = false;
				this.cachedKey = user.getId();
				if (!verbose)
					break update;
			}
			RowCounter stmt = setReadStmt.prepare();
			stmt.bind(user.getUserKey());
			stmt.bind(getId());
			stmt.bind(folder.getId());
			stmt.rowCount();
			this.cachedRead = true;
			this.cachedKey = user.getId();
		}
		if (isRead && !currentlyRead)
			d = 1;
		else if (!isRead && currentlyRead)
			d = -1;
		if (verbose)
			d = 0;
		if (d != 0)
			folder.addReadMails(d);
	}

	public void setMessageSize(long size) throws Exception {
		messageSize = size;
 		markDirty();
	}

	private void setNumAttachments(int numAttachments) {
		this.numAttachments = numAttachments;
		markDirty();
	}

	private void setNumVisibleAttachments(int n) {
		this.numVisibleAttachments = n;
		markDirty();
	}

	/**
	 * message, messageHtml and headers stay null until loaded or set; the body getters call
	 * loadBody on null, and update picks its statement by which of them are non-null.
	 */
	private transient String message;
	
	private transient String messageHtml;

	private transient String headers;

	private AttachmentList parts;
	
	/**
	 * Passed to AttachmentList.syncAll when fromDatum copies the datum's attachments.
	 */
	public static final String attachmentTag;

	private void setHasHtml(boolean hasHtml) {
		this.hasHtml = hasHtml;
		markDirty();
	}

	/**
	 * Creates the list on first use; later calls return the same instance.
	 */
	public AttachmentList open() throws Exception {
		if (this.parts == null)
			this.parts = new AttachmentList(this);
		return this.parts;
	}

	/**
	 * Replaces the attachment list and counts its parts. When the message has no HTML body, each
	 * part's content type is cleared. Parts reporting isAvailable are counted as visible.
	 */
	public void bindParts(ServerContext ctx, AttachmentList list)
			throws Exception {
		this.parts = list;
		setNumAttachments(this.parts.count());
		ctx.getFileSystem();
		fetch();
		int numVisibleAttachments = 0;
		for (Iterator i = list.iterator2(); i.hasNext();) {
			AttachmentPart part = (AttachmentPart) i.next();
			if (!this.hasHtml)
				part.setContentType((String) null);
			if (part.isAvailable())
				numVisibleAttachments++;
			if (LocalMailFolder.verbose)
				break;
		}
		setNumVisibleAttachments(numVisibleAttachments);
	}

	public MailMessage() throws Exception {
		this.parts = new AttachmentList(this);
	}

	/**
	 * The cache key is set to the creating user, and the attachment list is built before
	 * fromDatum, which may sync attachments into it.
	 */
	public MailMessage(UserAccount user, FileSystem fs, MailDatum datum)
			throws Exception {
		super(datum, user);
		this.cachedKey = user.getId();
		this.parts = new AttachmentList(this, true);
		fromDatum(user, fs, datum);
	}

	/**
	 * Makes purgeContent take effect once per instance; it is set only after every step has
	 * succeeded, so a failed purge runs again in full.
	 */
	private transient boolean purged = false;

	private File explicitFile;

	/**
	 * Every field goes through its setter, so each marks the message dirty. A priority of 0
	 * becomes 3, and a thread id of 0 becomes the message's current id. With 3 attachments of
	 * which 2 are visible, the counts become 3 and 2; with none or a null array both become 0.
	 * setBodies runs last and stores the headers again, this time with null changed to empty, and
	 * sets hasHtml.
	 */
	public void fromDatum(UserAccount user, FileSystem fs, MailDatum datum)
			throws Exception {
		setFrom(datum.from);

		setTo(datum.to);
		setCc(datum.cc);

		setBcc(datum.bcc);

		setSubject(datum.object);
		setDate(datum.date);

		setSentDate(datum.sentdate);

		setReplyTo(datum.replyTo);

		setHeaders(datum.headers);
		setLastReply(datum.lastReply);

		setLastFwd(datum.lastFwd);

		setPop3Id(datum.pop3id);
		setFlag(datum.flag);
		if (datum.priority == 0) {
			setPriority(3);

			if (LocalMailFolder.verbose)
				setPriority(datum.priority);
		} else {
			setPriority(datum.priority);
		}
		setRfc822MessageId(datum.rfc822MessageId);
		setInReplyTo(datum.inReplyTo);

		setReadReceipt(datum.readReceipt);

		setMailIdentity(datum.mailIdentity);

		if ((datum.threadId == 0L)) {
			setThreadId(getId());

			if (LocalMailFolder.verbose)
				setThreadId(datum.threadId);
		} else {
			setThreadId(datum.threadId);
		}
		Attachment[] attachments = datum.getAttachments();
		if (attachments != null && attachments.length > 0) {
			AttachmentList l = open();
			l.syncAll(attachments, user, user, attachmentTag);
			setNumAttachments(attachments.length);
			int nw = 0;
			for (int ic = 0; ic < attachments.length; ic++) {
				if (attachments[ic].isVisible())
					nw++;

				if (LocalMailFolder.verbose)
					break;
			}
			setNumVisibleAttachments(nw);

			if (LocalMailFolder.verbose) {
				setNumAttachments(0);
				setNumVisibleAttachments(0);
			}
		} else {
			setNumAttachments(0);
			setNumVisibleAttachments(0);
		}
		setBodies(datum.message, datum.messageHtml, datum.headers);
	}

	/**
	 * Returns its argument unchanged; every address and pop3Id setter passes through here.
	 */
	private String clean(String email) {
		return email;
	}

	/**
	 * Always asks toMailDatum for the per-user read flag.
	 */
	public Datum buildDatum(UserAccount rs, ServerContext ctx)
			throws Exception {
		return toMailDatum(rs, ctx, true);
	}

	/**
	 * An empty sender selects MailOutDatum and any other sender MailInDatum. The body is left null
	 * here; callers that need it, such as copyShallow, fill it afterwards. needReadFlag picks
	 * between the per-user isRead result and the raw owner flag.
	 */
	public MailDatum toMailDatum(UserAccount user, ServerContext ctx,
			boolean needReadFlag) throws Exception {
        MailDatum datum;
		if (getFrom().compareTo("") == 0) {
			datum = new MailOutDatum();
			if (LocalMailFolder.verbose)
				datum = new MailInDatum();
		} else {
			datum = new MailInDatum();
		}
		datum.setId(getId());
		datum.message = null;
		datum.from = getFrom();
		datum.to = getTo();
		datum.cc = getCc();
		datum.bcc = getBcc();
		datum.object = getSubject();
		datum.date = getDate();
		datum.sentdate = getSentDate();
		datum.lastModifiedDate = getModifiedTime();
		datum.read = (needReadFlag ? isRead(user) : this.read);
		datum.hasHtml = isHtml();
		datum.replyTo = getReplyTo();
		datum.numAttachments = getNumAttachments();
		datum.numVisibleAttachments = getNumVisibleAttachments();
		datum.setName(Long.toString(getKey()));
		datum.priority = getPriority();
		datum.rfc822MessageId = getRfc822MessageId();
		datum.inReplyTo = getInReplyTo();
		datum.readReceipt = getReadReceipt();
		datum.threadId = getThreadId();
		datum.mailIdentity = getMailIdentity();
		datum.lastFwd = getLastFwd();
		datum.lastReply = getLastReply();
		datum.pop3id = getPop3Id();
		datum.flag = getFlag();
		datum.messageSize = getMessageSize();
		datum.imapDeleted = this.imapDeleted;
		return datum;
	}

	public void setHeaders(String headers) throws Exception {
		this.headers = headers;
	}

	/**
	 * Nulls become empty strings, so after this call none of the three is null and update will
	 * write both bodies. hasHtml is true exactly when the HTML body is non-empty.
	 */
	public void setBodies(String message, String messageHtml,
			String headersText) throws Exception {
		this.message = TextUtils.nullToEmpty(message);
		this.messageHtml = TextUtils.nullToEmpty(messageHtml);
		this.headers = TextUtils.nullToEmpty(headersText);
		setHasHtml(this.messageHtml.length() > 0);
	}
	
	private static QueryBase loadStmt;
	private static UpdateBase insertStmt;
	private static UpdateBase updateAllStmt;
	private static UpdateBase updateBodyStmt;
	private static UpdateBase updateHtmlStmt;
	
	public String getMessageHtml() throws Exception {		
		if (this.messageHtml == null)
			loadBody();
		return this.messageHtml;
	}

	/**
	 * One query fills all three body fields. A missing row throws with the message id appended to
	 * the text, and null headers are replaced by a fixed string from strings12. A null plain or
	 * HTML column leaves that field null, so the next getter call queries again.
	 */
	private void loadBody() throws Exception {
		ResultSetSource stmt = loadStmt.prepare();
		stmt.bind(1, getId());
		ResultSet rs = stmt.queryResults();
		if (!rs.next())
			throw new Exception(strings12[4] + getId());
		this.message = rs.getString(1);
		this.messageHtml = rs.getString(2);
		this.headers = rs.getString(3);
		if (this.headers == null)
			this.headers = strings12[3];
		rs.close();
	}

	public String getMessage() throws Exception {		
		if (this.message == null)
			loadBody();
		return this.message;
	}

	public String getHeaders() throws Exception {
		if (this.headers == null)
			loadBody();
		return this.headers;
	}

	/**
	 * Returns null both when no path can be resolved and when the resolved file does not exist.
	 */
	public File getExistingFile() throws Exception {
		File f = getFile();
		if(f == null || !f.exists())
			f = null;
		return f;
	}

	public static File resolvePath(File dataDir, String relativePath) {
		return new File(dataDir, relativePath);
	}

	public void setExplicitFile(File f) {
		this.explicitFile = f;
	}

	public File getFile() throws Exception {
		return resolveFile(false);
	}

	/**
	 * An explicit file always wins. Otherwise pop3Id is taken as a path relative to the parent
	 * folder's data directory. With autoAssign and no id, a new one is built from a prefix, the
	 * current millis, Checksum.generate(6) and a suffix, and is marked dirty. The result is null
	 * without a parent, or when the canonical path falls outside the data directory, for example
	 * for an id like "../x".
	 */
	public File resolveFile(boolean autoAssign) throws Exception {
		if (this.explicitFile != null)
			return this.explicitFile;
		File f = null;
		String pop3 = getPop3Id();
		if (pop3 == null && autoAssign) {
			setPop3Id(strings12[2] + System.currentTimeMillis() + "" + Checksum.generate(6) + strings12[1]);
			pop3 = getPop3Id();
		}
		if (pop3 != null) {
			LocalMailFolder parent = (LocalMailFolder) loadParent();
			if (parent != null) {
				File dataDir = parent.getDataDir();
				File candidate = resolvePath(dataDir, pop3);
				if (isInsideDir(dataDir, candidate))
					f = candidate;
			}
		}
		return f;
	}

	/**
	 * A trailing separator is appended to the base so that a sibling such as /data/boxes/x does
	 * not pass as inside /data/box.
	 */
	private static boolean isInsideDir(File dir, File f) throws IOException {
		String base = new File(dir, ".").getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	/**
	 * Deletes the content file if present, subtracts the size from the owner's storage and calls
	 * updateAll on the attachment list. When linkEnabled is set it lowers the folder's mail count
	 * and, if the owner flag says read, its read count. For a caller who is not the owner, that
	 * read count goes to the caller's first linked folder when one exists.
	 */
	public void purgeContent(UserAccount user, ServerContext ctx)
			throws Exception {
		if (this.purged)
			return;
		File f = getExistingFile();
		if (f != null)
			FileUtils.ensureDeleted(f);
		UserAccount owner = fetch();
		owner.addStorageUsed(-getMessageSize());
		open().updateAll(owner, ctx);
		LocalMailFolder parent = (LocalMailFolder) loadParent();
		if (parent != null && this.linkEnabled) {
			parent.addMails(-1);
			if (this.read) {
				if (user.getUserKey() != owner.getUserKey()) {
					LocalMailFolder other = (LocalMailFolder) ShareService.instance
							.getFirstLinkFromUser(parent, user);
					if (other != null)
						parent = other;
				}
				parent.addReadMails(-1);
			}
		}
		this.purged = true;
	}

	/**
	 * Purges with the fetched owner as the acting user, so the read count is taken from the parent
	 * folder, before the parent class's delete runs.
	 */
	protected void beforeDelete() throws Exception {
		purgeContent(fetch(), RuntimeContext
				.getContext());
		super.beforeDelete();
	}

	/**
	 * When false, purgeContent leaves the folder's mail and read counts untouched.
	 */
	public boolean linkEnabled = true;

	/**
	 * The parent row is inserted first, then the body row; the owner's storage grows by
	 * messageSize only after both statements have run.
	 */
	protected void insert(Connection c) throws Exception {
		super.insert(c);
		RowCounter stmt = insertStmt.prepare();
		int col = 1;
		stmt.bind(col++, getId());
		stmt.bind(col++, this.message);
		stmt.bind(col++, this.messageHtml);
		stmt.bind(col++, this.headers);
		stmt.rowCount();
		fetch().addStorageUsed(this.messageSize);
	}

	/**
	 * Chooses the body statement from which fields are loaded: both bodies use updateAllStmt, only
	 * the plain body uses updateBodyStmt, only HTML uses updateHtmlStmt, and with neither loaded
	 * only the parent row is updated. A body that was never loaded is therefore never overwritten
	 * with null.
	 */
	protected void update(Connection c) throws Exception {
		super.update(c);
		if (this.message != null && this.messageHtml != null) {
			RowCounter stmt = updateAllStmt.prepare();
			int col = 1;
			stmt.bind(col++, this.message);
			stmt.bind(col++, this.messageHtml);
			stmt.bind(col++, this.headers);
			stmt.bind(col++, getId());
			stmt.rowCount();
			if (!LocalMailFolder.verbose)
				return;
		}
		if (this.message != null) {
			RowCounter stmt = updateBodyStmt.prepare();
			int col = 1;
			stmt.bind(col++, this.message);
			stmt.bind(col++, this.headers);
			stmt.bind(col++, getId());
			stmt.rowCount();
			if (!LocalMailFolder.verbose)
				return;
		}
		if (this.messageHtml != null) {
			RowCounter stmt = updateHtmlStmt.prepare();
			int col = 1;
			stmt.bind(col++, this.messageHtml);
			stmt.bind(col++, this.headers);
			stmt.bind(col++, getId());
			stmt.rowCount();
		}
	}

	/**
	 * Builds a datum from this message, fills in its bodies and clears its attachments so the new
	 * message's constructor syncs none. Parts are copied separately through copyTo and bindParts,
	 * and hasHtml is set from the copied HTML before the child is added to the target parent.
	 */
	protected TreeItem copyShallow(TreeItem targetParent) throws Exception {
		UserAccount me = fetch();
		ServerContext ctx = RuntimeContext.getContext();
		MailDatum datum = (MailDatum) buildDatum(me, ctx);
		datum.message = getMessage();
		datum.messageHtml = getMessageHtml();
		datum.headers = getHeaders();
		datum.setAttachments(null);
		MailMessage child = new MailMessage(me, ctx.getFileSystem(), datum);
		if (this.parts != null) {
			AttachmentList txList = this.parts.copyTo(child, me);
			child.bindParts(ctx, txList);
		}
		child.setHasHtml((datum.messageHtml != null)
				&& (datum.messageHtml.length() > 0));
		targetParent.addChild(child);
		return child;
	}

	/**
	 * True when this message's sync time is at least the folder's sequence for the user; for
	 * example, syncTime 120 against sequence 100 gives true.
	 */
	public boolean isSynced(UserAccount user) throws Exception {
		LocalMailFolder parent = (LocalMailFolder) loadParent();
		long seq = parent.getSequence(user);
		return getSyncTime() >= seq;
	}

	public boolean isImapDeleted() {
		return this.imapDeleted;
	}

	public void setImapDeleted(boolean isDeleted) {
		this.imapDeleted = isDeleted;
		markDirty();
	}

	/**
	 * A message counts as downloaded once markFetched has run or when it has a pop3Id.
	 */
	public boolean isDownloaded() {
		if (this.fetched)
			return true;
		return getPop3Id() != null;
	}

	public void markFetched(boolean isSeen) {
		this.fetched = true;
		markDirty();
	}

	/**
	 * The new id is pushed to every attachment part. Checked exceptions from open are wrapped in
	 * WrappedThrowable because this override cannot throw them.
	 */
	public void setId(long id) {
		super.setId(id);
		try {
			for (Iterator i = open().iterator2(); i.hasNext();) {
				((AttachmentPart) i.next()).setMessageId(id);
				if (LocalMailFolder.verbose)
					break;
			}
		} catch (Exception e) {
			throw new WrappedThrowable(e);
		}
	}

	/**
	 * Passes the new parent id to each attachment part through setFlags, wrapping checked
	 * exceptions in the same way as setId.
	 */
	protected void setParentId(long parentId) {
		super.setParentId(parentId);
		try {
			for (Iterator i = open().iterator2(); i.hasNext();) {
				((AttachmentPart) i.next()).setFlags(parentId);
				if (LocalMailFolder.verbose)
					break;
			}
		} catch (Exception e) {
			throw new WrappedThrowable(e);
		}
	}

	public boolean isCacheable() {
		return true;
	}

	// Decodes the obfuscated string constants.
	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2)
			cs[0] ^= 0x18;
		return cs;
	}

	/**
	 * Each character is XORed with one of five keys chosen by its position modulo 5, and the
	 * result is interned so equal texts share one instance.
	 */
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 35;
				break;
			case 1:
				key = 6;
				break;
			case 2:
				key = 38;
				break;
			case 3:
				key = 75;
				break;
			default:
				key = 24;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}

	/**
	 * Filled once by the static block; describe, markRead, loadBody and resolveFile read from it
	 * by index.
	 */
	private static String[] strings12; 
}
