/*
 * Stores one mail message as a database-backed item that lives in a MailFolder. Header fields go
 * into the item's own row through writeValues and onRead, which must keep the same column order.
 * Bodies, raw headers and S/MIME results go into a second table: insert and update write them, and
 * loadContent reads them lazily on first use. Read state is kept per user: the owner's state is
 * the read column, other users' state is a link row, and cachedRead with cachedReadKey caches the
 * answer for one user. Disk files sit in a directory under the folder, named by pop3Id, and
 * expungeFiles removes them before deletion while fixing owner usage and folder counters.
 */
package com.welrelor.freedom.sync;

import com.welrelor.data.MessageSink;
import com.welrelor.data.QueryInfo;
import com.welrelor.data.ResultReader;
import com.welrelor.data.ValueWriter;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.FileStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.EmailExtraInfo;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.MailInDatum;
import com.welrelor.freedom.common.MailOutDatum;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.service.ShareService;
import com.welrelor.freedom.share.AttachmentList;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.MessageAttachment;
import com.welrelor.freedom.share.MessageHolder;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.NamedStatementBase;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.freedom.sql.StatementBase;
import com.welrelor.mail.crypto.smime.SMIMEDecryptResult;
import com.welrelor.mail.crypto.smime.SMIMEVerifyResult;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.FileUtils;
import com.welrelor.util.RandomUtil;
import com.welrelor.util.StringUtils;
import com.welrelor.util.WrappedException2;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Iterator;

/**
 * Header fields are persistent and come back through onRead. The transient body, htmlBody and
 * headers are filled either by setContent or on demand by loadContent.
 */
public class MailItem extends Item implements MessageHolder {
	private String from;
	private String to;
	private String cc;
	private String bcc;
	private String object;
	private String replyTo;
	private int priority;
	private String rfc822MessageId;
	private String inReplyTo;
	private String readReceipt;
	private long threadId;
	private long date;
	private boolean read;
	private boolean cachedRead;
	/**
	 * Id of the user whose read state cachedRead holds. onRead sets it to the owner id, and
	 * isReadBy and setRead change it to whichever user they last resolved.
	 */
	private long cachedReadKey;
	private int numAttachments;
	private long messageSize;
	private boolean hasHtml;
	private String pop3Id;
	private int numVisibleAttachments;
	private String mailIdentity;
	/**
	 * Zero in a stored row is replaced by the record id in onRead. isVisibleTo compares this value
	 * against the folder's per-user id.
	 */
	private long uid;
	private int flag;
	/**
	 * When true, hasPop3Id reports an id even if pop3Id is null.
	 */
	private boolean pop3Assigned;
	private long sentDate;

	private boolean imapDeleted;

	private long lastReply;

	private long lastFwd;

	/**
	 * An explicitly set directory; when non-null, getDirectoryOrCreate returns it without
	 * computing a path from pop3Id.
	 */
	private File directory;

	/**
	 * Set only by a successful loadContent, so the content query runs at most once per instance.
	 */
	private boolean loaded;

	/**
	 * Null means the body has not been loaded or set yet; getBody uses that to decide whether to
	 * query.
	 */
	private transient String body;

	private transient String htmlBody;

	private transient String headers;

	public static final String ATTACHMENT_FOLDER = decode(toChars(""));

	public static final String TYPE_NAME = decode(toChars(""));

	public static final String ATTACHMENT_SOURCE = decode(toChars(""));

	/**
	 * Thirty-three decoded labels shared by all instances; describe, setRead, loadContent and
	 * getDirectoryOrCreate pick entries from it by index.
	 */
	private static String[] labels = { decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")), decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
	};

	private static final NamedStatement updateReadStatement;

	public static final NamedStatement insertLinkStatement;

	private static final NamedStatement deleteLinkStatement;

	private static final SqlStatement existsQuery;

	/**
	 * A single QueryInfo shared by every MailItem through createQueryInfo.
	 */
	private static QueryInfo factory = new QueryInfo();

	/**
	 * Created eagerly by both constructors and lazily again by getAttachmentList if it is still
	 * null.
	 */
	private AttachmentList attachmentList;

	static {
		// The read-flag update, link insert, link delete and link-exists statements are built once
		// per class load and prepared fresh for each call.
		updateReadStatement = new NamedStatement(decode(toChars("")));

		insertLinkStatement = new NamedStatement(decode(toChars("")));

		deleteLinkStatement = new NamedStatement(decode(toChars("")));

		existsQuery = new SqlStatement(decode(toChars("")));
	}

	@Override
	protected int getParentType() {
		return 6;
	}

	@Override
	protected void describe(MessageSink describe) {

		// Base labels are emitted first, then this class's labels in a fixed index order that is
		// not the array order.
		super.describe(describe);
		describe.showMessage(labels[11]);
		describe.showMessage(labels[22]);
		describe.showMessage(labels[24]);
		describe.showMessage(labels[2]);
		describe.showMessage(labels[28]);
		describe.showMessage(labels[27]);
		describe.showMessage(labels[14]);
		describe.showMessage(labels[16]);
		describe.showMessage(labels[6]);
		describe.showMessage(labels[15]);
		describe.showMessage(labels[8]);
		describe.showMessage(labels[10]);
		describe.showMessage(labels[7]);
		describe.showMessage(labels[26]);
		describe.showMessage(labels[3]);
		describe.showMessage(labels[13]);
		describe.showMessage(labels[21]);
		describe.showMessage(labels[25]);
		describe.showMessage(labels[23]);
		describe.showMessage(labels[18]);
		describe.showMessage(labels[17]);
		describe.showMessage(labels[9]);
		describe.showMessage(labels[19]);
		describe.showMessage(labels[5]);
		describe.showMessage(labels[29]);
		describe.showMessage(labels[12]);
		describe.showMessage(labels[4]);
		describe.showMessage(labels[20]);
	}

	/**
	 * Only strings of two or more characters change, and the first character decides the case: a
	 * leading '"' or '<' runs the matching replaceAll2 calls. Shorter strings and null come back
	 * unchanged.
	 */
	private String stripDelimiters(String text) {
		if (text != null && text.length() > 1) {
			char delimiter = text.charAt(0);
			if (delimiter == '"') {
				text = StringUtils.replaceAll2(text, "", "");
				if (!MailFolder.loopGuard)
					return text;
			}
			if (delimiter == '<') {
				text = StringUtils.replaceAll2(StringUtils.replaceAll2(text,
						"", ""), "", "");
			}
		}
		return text;

	}

	@Override
	protected void writeValues(ValueWriter values) throws Exception {
		// The shared flag is read before super.writeValues runs, so the toggle at the end is based
		// on its value at entry.
		boolean tag = MailFolder.loopGuard;

		super.writeValues(values);

		// For dialect 1 the stripped values are assigned back to the fields, so the in-memory
		// from, to and cc change as a side effect of saving.
		if (DatabaseType.getDialectCode() == 1) {
			from = stripDelimiters(from);
			to = stripDelimiters(to);
			cc = stripDelimiters(cc);
		}
		values.writeString(from);

		String to_ = to;
		String cc_ = cc;
		// For dialect 0 only the first copies of to and cc are cut to 1020 characters. For
		// example, a 1500-character To list is written as 1020 characters here and as all 1500 in
		// the later column.
		if (DatabaseType.getDialectCode() == 0) {
			int max = 1020;// the full values are written again below
			if (to_ != null && to_.length() > max)
				to_ = to_.substring(0, max);
			if (cc_ != null && cc_.length() > max)
				cc_ = cc_.substring(0, max);

		}
		values.writeString(to_);
		values.writeString(cc_);
		values.writeString(bcc);
		values.writeString(object);
		// From here on, every write must match a read at the same position in onRead; adding a
		// column means adding it to both methods in the same place.
		values.writeTime(date);
		values.writeBoolean(read);
		values.writeInt(numAttachments);
		values.writeLong(messageSize);
		values.writeBoolean(hasHtml);
		values.writeString(replyTo);
		values.writeString(pop3Id);
		values.writeInt(numVisibleAttachments);
		values.writeInt(priority);
		values.writeString(inReplyTo);
		values.writeString(rfc822MessageId);
		values.writeString(readReceipt);
		values.writeString(mailIdentity);
		values.writeLong(lastReply);
		values.writeLong(lastFwd);
		values.writeLong(threadId);
		// The second, untruncated copies of to and cc, which onRead prefers over the first copies.
		values.writeString(to);
		values.writeString(cc);
		values.writeLong(uid);
		values.writeInt(flag);
		values.writeBoolean(imapDeleted);
		values.writeBoolean(pop3Assigned);
		values.writeTime(sentDate);

		if (TNode.enabled)
			MailFolder.loopGuard = !tag;

	}

	@Override
	protected void onRead(ResultReader values) throws Exception {

		boolean tag = MailFolder.loopGuard;

		super.onRead(values);
		// The read order mirrors writeValues exactly, including the two truncated to/cc copies
		// read into locals.
		from = values.readString();
		String oto = values.readString();
		String occ = values.readString();
		bcc = values.readString();
		object = values.readString();
		date = values.readTime();
		read = values.readBoolean();
		numAttachments = values.readInt();
		messageSize = values.readLong();
		hasHtml = values.readBoolean();
		replyTo = values.readString();
		pop3Id = values.readString();
		numVisibleAttachments = values.readInt();
		priority = values.readInt();

		inReplyTo = values.readString();
		rfc822MessageId = values.readString();
		readReceipt = values.readString();
		mailIdentity = values.readString();
		lastReply = values.readLong();
		lastFwd = values.readLong();
		threadId = values.readLong();
		// A stored thread id of 0 makes the message its own thread, keyed by its record id.
		if (threadId == 0)
			threadId = getRecordId();
		to = values.readString();
		if (to == null)// fall back to the first copy
			to = oto;
		// Same fallback as for to: a null second copy falls back to the possibly truncated first
		// copy.
		cc = values.readString();
		if (cc == null)
			cc = occ;

		uid = values.readLong();
		if (uid == 0)
			uid = getRecordId();
		flag = values.readInt();
		imapDeleted = values.readBoolean();
		pop3Assigned = values.readBoolean();
		sentDate = values.readTime();

		// The read column holds the owner's state, so priming the cache with the owner id lets
		// isReadBy answer for the owner without a query.
		cachedReadKey = getOwnerId();

		cachedRead = read;

		if (tag)
			TNode.enabled = !TNode.enabled;

	}

	@Override
	protected QueryInfo createQueryInfo() {
		return factory;
	}

	@Override
	protected int schemaVersion() {
		return 7;
	}

	@Override
	public String getTableName() {
		return TYPE_NAME;
	}

	public String getFrom() {
		// Header getters call ensureLoaded before returning the field; getUid and isImapDeleted
		// read their fields directly.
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

	public String getObject() {
		ensureLoaded();
		return object;
	}

	public long getDate() {
		ensureLoaded();
		return date;
	}

	public long getSentDate() {
		ensureLoaded();
		return sentDate;
	}

	public String getReplyTo() {
		ensureLoaded();
		return replyTo;
	}

	public int getFlag() {
		ensureLoaded();
		return flag;
	}

	/**
	 * Returns the field as it is, without loadContent, so it can be null where getRawHeaders would
	 * load the headers.
	 */
	public String getHeaders() {
		ensureLoaded();
		return headers;
	}

	public String getMailIdentity() {
		ensureLoaded();
		return mailIdentity;
	}

	public String getPop3Id() {
		ensureLoaded();
		return pop3Id;
	}

	public long getMessageSize() {
		ensureLoaded();
		return messageSize;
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
	 * Binds the user id, then the item id. The result is true when the exists query returns at
	 * least one row.
	 */
	public static boolean isLinkedTo(UserAccount user, long itemId)
			throws Exception {
		ResultSetQuery query = existsQuery.prepare();
		query.addLong(user.getId());
		query.addLong(itemId);
		ResultSet rs = query.executeQuery2();
		boolean exists = rs.next();
		rs.close();
		return exists;
	}

	/**
	 * Resolution order: cached value for the same user, then the read column if the user owns the
	 * parent folder, then a link-row lookup. Only the link lookup refreshes the cache here; for
	 * example, user 7 on a shared folder triggers one query, and a second call for user 7 returns
	 * the cached value.
	 */
	public boolean isReadBy(UserAccount user) throws Exception {
		if (cachedReadKey == user.getId())
			return cachedRead;
		MailFolder f = (MailFolder) loadParent();
		if (f.isOwnedBy(user))
			return read;
		cachedRead = isLinkedTo(user, getRecordId());
		cachedReadKey = user.getId();
		return cachedRead;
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
		return priority;
	}

	public String getInReplyTo() {
		ensureLoaded();
		return inReplyTo;
	}

	public String getRfc822MessageId() {
		ensureLoaded();
		return rfc822MessageId;
	}

	public String getReadReceipt() {
		ensureLoaded();
		return readReceipt;
	}

	public long getThreadId() {
		ensureLoaded();
		return threadId;
	}

	public void setPriority(int priority) {
		this.priority = priority;
		markModified();
	}

	public void setInReplyTo(String inReplyTo) {
		this.inReplyTo = inReplyTo;
		markModified();
	}

	/**
	 * Keeps only the last 255 characters, so a 300-character id loses its first 45. A null
	 * argument leaves the old value but still marks the item modified.
	 */
	public void setRfc822MessageId(String rfc822MessageId) {
		if (rfc822MessageId != null)
			this.rfc822MessageId = StringUtils.takeLast(rfc822MessageId, 255);
		markModified();
	}

	public void setReadReceipt(String readReceipt) {
		this.readReceipt = readReceipt;
		markModified();
	}

	public void setThreadId(long threadId) {
		this.threadId = threadId;
		markModified();
	}

	public boolean isRecent() {
		// setRecent stores 0 for recent and the current time otherwise, so a date of 0 counts as
		// recent and any current timestamp does not.
		return getDate() < 2678400000L;
	}

	public void setRecent(boolean recent) {
		// Changes the stored date, so the original received date is lost once an item is marked
		// recent.
		if (isRecent() != recent)
			setDate(recent ? 0 : System.currentTimeMillis());
	}

	public boolean hasHtml() {
		ensureLoaded();
		return hasHtml;
	}

	public void setFrom(String from) {
		// identity returns its argument unchanged, so the address setters store exactly what they
		// receive.
		this.from = identity(from);
		markModified();
	}

	public void setTo(String To) {
		this.to = identity(To);
		markModified();
	}

	public void setCc(String cc) {
		this.cc = identity(cc);
		markModified();
	}

	public void setBcc(String bcc) {
		this.bcc = identity(bcc);
		markModified();
	}

	public void setFlag(int flag) {
		this.flag = flag;
		markModified();
	}

	public void setObject(String object) {
		this.object = object;
		markModified();
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = identity(replyTo);
		markModified();
	}

	public void setPop3Id(String pop3Id) {
		this.pop3Id = identity(pop3Id);
		markModified();
	}

	public void setUid(long uid) {
		this.uid = uid;
		markModified();
	}

	public long getUid() {
		return uid;
	}

	public void setMailIdentity(String mailIdentity) {
		this.mailIdentity = mailIdentity;
		markModified();
	}

	public void setDate(long date) {
		this.date = date;
		markModified();
	}

	public void setSentDate(long date) {
		this.sentDate = date;
		markModified();
	}

	public void setLastFwd(long lastFwd) {
		this.lastFwd = lastFwd;
		markModified();
	}

	public void setLastReply(long lastReply) {
		this.lastReply = lastReply;
		markModified();
	}

	/**
	 * Returns early when the requested state equals the current one, so each remaining path is a
	 * real change.
	 */
	public void setRead(UserAccount user, boolean read) throws Exception {
		boolean tag = MailFolder.loopGuard;
		MailFolder folder = (MailFolder) loadParent();
		if (folder == null)
			throw new Exception(labels[30]);
		boolean wasRead = isReadBy(user);
		if (read == wasRead)
			return;
		boolean owner = folder.isOwnedBy(user);
		// With the shared flag false, an owner gets the read column updated; a non-owner who had
		// read the item gets the link deleted; any other non-owner gets a link inserted carrying
		// the folder id. The labeled breaks keep these three paths apart.
		store: {
			if (owner) {
				cachedRead = read;
				this.read = read;
				cachedReadKey = user.getId();
				int state = getState();
				// The direct column update is skipped for states 2, 3 and 4 from getState.
				if (state != 2 && state != 4 && state != 3) {
					UpdateBinding query = updateReadStatement.prepare();
					query.addBoolean(this.read);
					query.addLong(getRecordId());
					query.executeUpdate2();
				}
				if (!tag)
					break store;
			}
			if (wasRead) {
				UpdateBinding query = deleteLinkStatement.prepare();
				query.addLong(user.getId());
				query.addLong(getRecordId());
				query.executeUpdate2();
				cachedRead = false;
				cachedReadKey = user.getId();
				if (!tag)
					break store;
			}
			UpdateBinding query = insertLinkStatement.prepare();
			query.addLong(user.getId());
			query.addLong(getRecordId());
			query.addLong(folder.getRecordId());
			query.executeUpdate2();
			cachedRead = true;
			cachedReadKey = user.getId();
		}
		int delta;
		// Because of the early return, read and wasRead differ here, so with the flag false the
		// delta is +1 when marking read and -1 when marking unread.
		countDelta: {
			if (read && !wasRead) {
				delta = 1;
				if (!tag)
					break countDelta;
			}
			if (!read && wasRead) {
				delta = -1;
				if (tag)
					delta = 0;
			} else {
				delta = 0;
			}
		}
		if (delta != 0) {
			// The owner's counter lives on the folder itself. A non-owner's counter lives on the
			// first link to that folder from ShareService; when no link exists, target is null and
			// no counter changes.
			MailFolder target;
			if (owner) {
				target = folder;
				if (tag)
					target = (MailFolder) ShareService.instance
							.getFirstLinkFromUser(folder, user);
			} else {
				target = (MailFolder) ShareService.instance
						.getFirstLinkFromUser(folder, user);
			}
			if (target != null)
				target.addRecentCount(delta);
		}
	}

	public void setMessageSize(long messageSize) throws Exception {
		this.messageSize = messageSize;
		markModified();
	}

	private void setNumAttachments(int numAttachments) {
		this.numAttachments = numAttachments;
		markModified();
	}

	private void setNumVisibleAttachments(int nattachments) {
		this.numVisibleAttachments = nattachments;

		markModified();
	}

	private void setHasHtml(boolean hasHtml) {
		this.hasHtml = hasHtml;
		markModified();

	}

	public AttachmentList getAttachmentList() throws Exception {
		if (attachmentList == null)
			attachmentList = new AttachmentList(this);
		return attachmentList;
	}

	/**
	 * Replaces the list and recounts. When the message has no HTML, content ids are cleared;
	 * visible attachments are counted through isVisible.
	 */
	public void updateAttachments(ServerContext ss,
			AttachmentList attachmentList) throws Exception {
		boolean tag = MailFolder.loopGuard;
		this.attachmentList = attachmentList;
		setNumAttachments(this.attachmentList.size2());
		int visible = 0;
		Iterator iterator = attachmentList.iterator2();
		while (iterator.hasNext()) {
			MessageAttachment attachment = (MessageAttachment) iterator
					.next();
			if (!hasHtml)
				attachment.setContentId((String) null);
			if (attachment.isVisible())
				visible++;
			if (tag)
				break;
		}
		setNumVisibleAttachments(visible);
	}

	/**
	 * Used when the item is filled from a stored row by onRead.
	 */
	public MailItem() throws Exception {
		attachmentList = new AttachmentList(this);
	}

	public MailItem(UserAccount user, FileStore store, MailDatum datum)
			throws Exception {
		super(datum, user);
		// The cache key points at the creating user while cachedRead keeps its default false, so
		// isReadBy for that user returns false until setRead changes it.
		cachedReadKey = user.getId();
		attachmentList = new AttachmentList(this, true);
		read(user, store, datum);
	}

	/**
	 * Copies every datum field through the setters, so each one marks the item modified.
	 * setContent runs last so hasHtml reflects the HTML body just stored.
	 */
	public void read(UserAccount user, FileStore store, MailDatum datum)
			throws Exception {
		boolean tag = MailFolder.loopGuard;
		setFrom(datum.from);
		setTo(datum.to);
		setCc(datum.cc);
		setBcc(datum.bcc);
		setObject(datum.object);
		setDate(datum.date);
		setSentDate(datum.sentdate);
		setReplyTo(datum.replyTo);
		setHeaders(datum.headers);
		setLastReply(datum.lastReply);
		setLastFwd(datum.lastFwd);
		setPop3Id(datum.pop3id);
		setFlag(datum.flag);
		// A datum priority of 0 is stored as 3; any other value is kept as given.
		if (datum.priority == 0) {
			setPriority(3);
			if (tag)
				setPriority(datum.priority);
		} else {
			setPriority(datum.priority);
		}
		setRfc822MessageId(datum.rfc822MessageId);
		setInReplyTo(datum.inReplyTo);
		setReadReceipt(datum.readReceipt);
		setMailIdentity(datum.mailIdentity);
		if (datum.threadId == 0L) {
			// a new thread starts with this message
			setThreadId(getRecordId());
			if (tag)
				setThreadId(datum.threadId);
		} else {
			setThreadId(datum.threadId);
		}
		// A null or empty attachment array sets both counts to zero without touching the
		// attachment list.
		Attachment[] attachments = datum.getAttachments();
		if (attachments != null && attachments.length > 0) {
			getAttachmentList().syncAttachments(attachments, user, user,
					ATTACHMENT_SOURCE);
			setNumAttachments(attachments.length);
			int visible = 0;
			int i = 0;
			while (i < attachments.length) {
				if (attachments[i].isVisible())
					visible++;
				i++;
				if (tag)
					break;
			}
			setNumVisibleAttachments(visible);
			if (tag) {
				setNumAttachments(0);
				setNumVisibleAttachments(0);
			}
		} else {
			setNumAttachments(0);
			setNumVisibleAttachments(0);
		}
		// The S/MIME results are kept in fields until insert or update serialises them into the
		// content table.
		decryptResult = datum.smimeDecryptResult;
		verifyResult = datum.smimeVerifyResult;
		setContent(datum.message, datum.messageHtml, datum.headers);
	}

	private String identity(String s) {
		return s;
	}

	@Override
	public Datum createDatum(UserAccount user, ServerContext ss)
			throws Exception {
		return createDatum(user, ss, true);
	}

	/**
	 * resolveRead false uses the raw read column, which is the owner's state, and skips isReadBy
	 * and its possible query.
	 */
	public MailDatum createDatum(UserAccount user, ServerContext ss,
			boolean resolveRead) throws Exception {
		MailDatum datum;
		create: {
			// messages without a sender are outgoing
			if (getFrom().compareTo("") == 0) {
				datum = new MailOutDatum();
				if (!MailFolder.loopGuard)
					break create;
			}
			datum = new MailInDatum();
		}
		datum.setId(getRecordId());
		// Body text is left out; copyItem fills message, messageHtml and headers itself when it
		// needs them.
		datum.message = null;
		datum.from = getFrom();
		datum.to = getTo();
		datum.cc = getCc();
		datum.bcc = getBcc();
		datum.object = getObject();
		datum.date = getDate();
		datum.sentdate = getSentDate();
		datum.lastModifiedDate = getLastModified();
		datum.read = resolveRead ? isReadBy(user) : read;
		datum.hasHtml = hasHtml();
		datum.replyTo = getReplyTo();
		datum.numAttachments = getNumAttachments();
		datum.numVisibleAttachments = getNumVisibleAttachments();
		// The datum's name is the decimal form of getId, not of the record id set just above.
		datum.setName(Long.toString(getId()));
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
		datum.imapDeleted = imapDeleted;
		return datum;
	}

	/**
	 * Unlike the other setters this does not call markModified, so headers alone changing does not
	 * mark the item for update.
	 */
	public void setHeaders(String headers) throws Exception {
		this.headers = headers;
	}

	public void setContent(String body, String htmlBody, String headers)
			throws Exception {
		// Null parts become empty strings, so later getters treat content as present and do not
		// call loadContent. A null htmlBody therefore gives hasHtml false.
		this.body = StringUtils.nullToEmpty(body);
		this.htmlBody = StringUtils.nullToEmpty(htmlBody);
		this.headers = StringUtils.nullToEmpty(headers);
		setHasHtml(this.htmlBody.length() > 0);
	}

	public String getHtmlBody() throws Exception {
		if (htmlBody == null)
			loadContent();
		return htmlBody;
	}

	/**
	 * loadContent runs first, which fails when the content row for this record id does not exist.
	 */
	public EmailExtraInfo toExtraInfo() throws Exception {
		loadContent();
		EmailExtraInfo other = new EmailExtraInfo();
		other.setBody(getBody());
		other.setHtmlBody(getHtmlBody());
		other.setHeaders(getHeaders());
		other.setSmimeDecryptResult(decryptResult);
		other.setSmimeVerifyResult(verifyResult);
		return other;
	}

	/**
	 * Each statement holder returns its decoded SQL from buildSql; the decode helper XORs
	 * characters with five keys chosen by position modulo 5 and interns the result.
	 */
	private static StatementBase loadQuery = new StatementBase() {
		private static String value = decode(toChars(""));

		@Override
		protected String buildSql() throws Exception {
			return value;
		}

		private static char[] toChars(String s) {
			char[] chars = s.toCharArray();
			if (chars.length < 2)
				chars[0] ^= 0x5a;
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 70;
					break;
				case 1:
					key = 88;
					break;
				case 2:
					key = 124;
					break;
				case 3:
					key = 94;
					break;
				default:
					key = 90;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};

	/**
	 * Binds the record id to parameter 1 and reads five columns in order: body, HTML, headers,
	 * decrypt result, verify result. A missing row throws with the id appended.
	 */
	private void loadContent() throws Exception {
		boolean tag = MailFolder.loopGuard;
		if (!loaded) {
			ResultSetQuery query = loadQuery.prepare();
			query.setLong(1, getRecordId());
			ResultSet rs = query.executeQuery2();
			if (!rs.next())
				throw new Exception(labels[32] + getRecordId());
			body = rs.getString(1);
			htmlBody = rs.getString(2);
			headers = rs.getString(3);
			String decryptResultString = rs.getString(4);
			String verifyResultString = rs.getString(5);
			rs.close();
			// Null stored headers are replaced by a label, so getRawHeaders does not trigger
			// another load after this.
			if (headers == null)
				headers = labels[31];
			// A null stored verify or decrypt string leaves the matching result field null; a
			// non-null string is parsed into a new result object.
			if (verifyResultString == null)
				verifyResult = null;
			if (verifyResultString != null || tag) {
				verifyResult = new SMIMEVerifyResult(0);
				verifyResult.readFromString(verifyResultString);
			}
			if (decryptResultString == null)
				decryptResult = null;
			if (decryptResultString != null || tag) {
				decryptResult = new SMIMEDecryptResult();
				decryptResult.readFromString(decryptResultString);
			}
			loaded = true;
		}
	}

	public String getBody() throws Exception {
		if (body == null)
			loadContent();
		return body;
	}

	public String getRawHeaders() throws Exception {
		if (headers == null)
			loadContent();
		return headers;
	}

	/**
	 * Returns null both when no path can be computed and when the computed directory is not on
	 * disk.
	 */
	public File getFileIfExists() throws Exception {
		File dir = getDirectory();
		if (dir == null || !dir.exists())
			dir = null;

		return dir;
	}

	/**
	 * Only builds the child path; nothing is checked or created on disk.
	 */
	public static File resolveFile(File folder, String rfc822Id) {
		File dir = new File(folder, rfc822Id);
		return dir;
	}

	public void setDirectory(File file) {
		directory = file;
	}

	public File getDirectory() throws Exception {
		return getDirectoryOrCreate(false);
	}

	/**
	 * With createId true and no pop3Id, a new id is built from labels, the current time and six
	 * random characters, and is stored through setPop3Id, which marks the item modified. The
	 * result is null when there is still no id or no parent folder.
	 */
	public File getDirectoryOrCreate(boolean createId) throws Exception {
		if (directory != null)
			return directory;
		File folder = null;
		String uid = getPop3Id();
		if (uid == null && createId) {
			setPop3Id(labels[1] + System.currentTimeMillis() + ""
					+ RandomUtil.randomString(6) + labels[0]);
			uid = getPop3Id();
		}
		if (uid != null) {
			MailFolder f = (MailFolder) loadParent();
			if (f != null)
				folder = resolveFile(f.getFolderFile(), uid);
		}
		return folder;
	}

	/**
	 * Guards expungeFiles so that usage and counters are not reduced twice for the same instance.
	 */
	private transient boolean purged = false;

	public void expungeFiles(UserAccount connected, ServerContext ss)
			throws Exception {
		if (!purged) {// runs only once per item
			File folder = getFileIfExists();
			if (folder != null)
				FileUtils.deleteOrThrow(folder);

			UserAccount owner = getOwner();

			// Mirrors insert, which adds messageSize to the owner's usage.
			owner.addUsage(-getMessageSize());
			getAttachmentList().applyToAll(owner, ss);
			MailFolder f = (MailFolder) loadParent();
			// Counters change only when linked is true. The recent counter follows the stored read
			// column: it is taken from the connected user's linked folder when that user is not
			// the owner and a link exists, otherwise from the parent folder.
			if (f != null)
				if (linked) {
					f.addMailCount(-1);
					if (read) {
						if (connected.getId() != owner.getId()) {
							MailFolder shared = (MailFolder) ShareService.instance
									.getFirstLinkFromUser(f, connected);
							if (shared != null)
								f = shared;
						}
						f.addRecentCount(-1);
					}
				}
			purged = true;
		}
	}

	/**
	 * Public switch that lets callers delete files and usage without touching folder mail and
	 * recent counts.
	 */
	public boolean linked = true;

	@Override
	protected void beforeDelete() throws Exception {
		// Runs the cleanup with the owner as the connected user, so any recent-count change lands
		// on the owner's folder.
		expungeFiles(getOwner(), RuntimeState.getService());
		super.beforeDelete();
	}

	private static NamedStatementBase insertStatement = new NamedStatementBase() {
		private static String value = decode(toChars(""));

		@Override
		protected String buildSql() throws Exception {
			return value;
		}

		private static char[] toChars(String s) {
			char[] chars = s.toCharArray();
			if (chars.length < 2)
				chars[0] ^= 0x5a;
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 85;
					break;
				case 1:
					key = 123;
					break;
				case 2:
					key = 118;
					break;
				case 3:
					key = 119;
					break;
				default:
					key = 90;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};

	@Override
	protected void insert(Connection connection) throws Exception {
		boolean tag = MailFolder.loopGuard;
		// The base row is written first; the content row then uses getRecordId and binds id, body,
		// HTML, headers, decrypt result, verify result in that order.
		super.insert(connection);
		UpdateBinding query = insertStatement.prepare();
		query.addLong(getRecordId());
		query.addString(body);
		query.addString(htmlBody);
		query.addString(headers);
		if (decryptResult == null) {
			query.addString((String) null);
			if (tag)
				query.addString(decryptResult.writeToString());
		} else {
			query.addString(decryptResult.writeToString());
		}
		if (verifyResult == null) {
			query.addString((String) null);
			if (tag)
				query.addString(verifyResult.writeToString());
		} else {
			query.addString(verifyResult.writeToString());
		}
		query.executeUpdate2();
		// Adds the message size to the owner's usage, which expungeFiles subtracts again on
		// deletion.
		getOwner().addUsage(messageSize);
	}

	private static NamedStatementBase updateBodiesStatement = new NamedStatementBase() {
		private static String value = decode(toChars(""));

		@Override
		protected String buildSql() throws Exception {
			return value;
		}

		private static char[] toChars(String s) {
			char[] chars = s.toCharArray();
			if (chars.length < 2)
				chars[0] ^= 1;
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 42;
					break;
				case 1:
					key = 126;
					break;
				case 2:
					key = 84;
					break;
				case 3:
					key = 76;
					break;
				default:
					key = 1;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};

	private static NamedStatementBase updateBodyStatement = new NamedStatementBase() {
		private static String value = decode(toChars(""));

		@Override
		protected String buildSql() throws Exception {
			return value;
		}

		private static char[] toChars(String s) {
			char[] chars = s.toCharArray();
			if (chars.length < 2)
				chars[0] ^= 0x2e;
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 21;
					break;
				case 1:
					key = 55;
					break;
				case 2:
					key = 29;
					break;
				case 3:
					key = 108;
					break;
				default:
					key = 46;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};

	/**
	 * S/MIME results restored by loadContent or taken from a datum, and written as strings by
	 * insert and update.
	 */
	private SMIMEVerifyResult verifyResult;

	private SMIMEDecryptResult decryptResult;

	private static NamedStatementBase updateHtmlStatement = new NamedStatementBase() {
		private static String value = decode(toChars(""));

		@Override
		protected String buildSql() throws Exception {
			return value;
		}

		private static char[] toChars(String s) {
			char[] chars = s.toCharArray();
			if (chars.length < 2)
				chars[0] ^= 0x63;
			return chars;
		}

		private static String decode(char[] chars) {
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0:
					key = 3;
					break;
				case 1:
					key = 86;
					break;
				case 2:
					key = 69;
					break;
				case 3:
					key = 58;
					break;
				default:
					key = 99;
					break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}
	};

	@Override
	protected void update(Connection connection) throws Exception {
		boolean tag = MailFolder.loopGuard;

		super.update(connection);
		UpdateBinding query = null;

		// Picks the statement by which bodies are in memory. For example, body loaded and htmlBody
		// null uses updateBodyStatement; with neither loaded, the content table is left untouched.
		if (body != null && htmlBody != null) {
			query = updateBodiesStatement.prepare();
			query.addString(body);
			query.addString(htmlBody);
		} else if (body != null) {
			query = updateBodyStatement.prepare();
			query.addString(body);
		} else if (htmlBody != null) {
			query = updateHtmlStatement.prepare();
			query.addString(htmlBody);

		}
		// After the bodies come headers, decrypt result and verify result, with the record id
		// bound last.
		if (query != null) {
			query.addString(headers);
			if (decryptResult == null) {
				query.addString((String) null);
				if (tag)
					query.addString(decryptResult.writeToString());
			} else {
				query.addString(decryptResult.writeToString());
			}
			if (verifyResult == null) {
				query.addString((String) null);
				if (tag)
					query.addString(verifyResult.writeToString());
			} else {
				query.addString(verifyResult.writeToString());
			}
			query.addLong(getRecordId());
			query.executeUpdate2();
		}

	}

	@Override
	protected Item copyItem(Item parent) throws Exception {

		UserAccount user = getOwner();
		ServerContext ss = RuntimeState.getService();
		// Builds a datum from this item and adds the body text. Attachments are set to null so the
		// new item's constructor does not sync them; the list is copied for the new item instead.
		MailDatum datum = (MailDatum) createDatum(user, ss);
		datum.message = getBody();
		datum.messageHtml = getHtmlBody();
		datum.headers = getRawHeaders();
		datum.setAttachments(null);
		MailItem nm = new MailItem(user, ss.getFileStore(), datum);
		if (attachmentList != null)
			nm.updateAttachments(ss, this.attachmentList.copy(nm, user));
		// Recomputes hasHtml from the copied HTML, since updateAttachments clears content ids
		// based on it.
		nm.setHasHtml(datum.messageHtml != null
				&& datum.messageHtml.length() > 0);
		parent.addChild(nm);
		return nm;
	}

	/**
	 * Visible when the item's uid is at least the id the parent folder reports for that user.
	 */
	public boolean isVisibleTo(UserAccount user) throws Exception {
		long folderId = ((MailFolder) this.loadParent()).getFolderId(user);
		return getUid() >= folderId;

	}

	public boolean isImapDeleted() {
		return imapDeleted;
	}

	public void setImapDeleted(boolean imapDeleted) {
		this.imapDeleted = imapDeleted;
		markModified();
	}

	/**
	 * True when the assigned flag is set, or else when a pop3Id is stored.
	 */
	public boolean hasPop3Id() {
		if (pop3Assigned)
			return true;
		return getPop3Id() != null;
	}

	public void setPop3Assigned(boolean assignedPop3Id) {
		this.pop3Assigned = true;
		markModified();
	}

	/**
	 * Pushes the new record id into every attachment's message id. Checked exceptions are wrapped
	 * because the override cannot declare them.
	 */
	@Override
	public void setRecordId(long modifiedEntryId) {
		boolean tag = MailFolder.loopGuard;
		super.setRecordId(modifiedEntryId);
		try {
			Iterator iterator = getAttachmentList().iterator2();
			while (iterator.hasNext()) {
				MessageAttachment attachment = (MessageAttachment) iterator
						.next();
				attachment.setMessageId(modifiedEntryId);

				if (tag)
					break;
			}
		} catch (Exception e) {
			throw new WrappedException2(e);
		}

	}

	/**
	 * Same propagation as setRecordId, but for the folder id stored on each attachment.
	 */
	@Override
	protected void setParentId(long folderId) {
		boolean tag = MailFolder.loopGuard;
		super.setParentId(folderId);
		try {
			Iterator iterator = getAttachmentList().iterator2();
			while (iterator.hasNext()) {
				MessageAttachment attachment = (MessageAttachment) iterator
						.next();
				attachment.setFolderId(folderId);

				if (tag)
					break;
			}
		} catch (Exception e) {
			throw new WrappedException2(e);
		}

	}

	public boolean isMessage() {
		return true;
	}

	// decodes the obfuscated string constants of this class
	private static char[] toChars(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 0xc;
		return chars;
	}

	private static String decode(char[] chars) {
		// XORs each character with one of five keys chosen by its position modulo 5, then interns
		// the result so equal constants share one instance.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 113;
				break;
			case 1:
				key = 67;
				break;
			case 2:
				key = 117;
				break;
			case 3:
				key = 11;
				break;
			default:
				key = 12;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
