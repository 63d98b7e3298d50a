/*
 * Represents one stored message as a TreeItem row and lets it be converted to and from a
 * MessageDatum. Column values go out through bindValues and come back through readColumns in one
 * fixed order. Getters call ensureLoaded first, and setters mark the record dirty with
 * requestUpdate. The datum constructor stores or copies the attachments, picks the body text, sets
 * the total size and charges the body bytes to the owner's storage. markDeleted later refunds the
 * full size once, and beforeDelete calls it.
 */
package com.welrelor.freedom.query;

import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MessageDatum;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.cache.FileSystem;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.attachments.AttachmentList;
import com.welrelor.freedom.attachments.AttachmentPart;
import com.welrelor.freedom.attachments.AttachmentSource;
import com.welrelor.freedom.attachments.TreeItem;
import com.welrelor.db.MessageSink;
import com.welrelor.db.ParamSetter;
import com.welrelor.db.RowReader;
import com.welrelor.db.TableMetadata;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtils;

import java.io.CharArrayWriter;
import java.io.Reader;
import java.util.Iterator;

public class MessageRecord extends TreeItem implements AttachmentSource {

	public static final String tableName;

	private String from;

	private String subject;

	private String htmlBody;

	private String body;

	private long date;

	private int attachmentCount;

	private long size;

	private long idTopic;

	private AttachmentList attachments;

	/**
	 * Transient guard, so it is not stored with the row; it makes a second markDeleted call on the
	 * same instance a no-op, which keeps the storage refund from being applied twice.
	 */
	private transient boolean removed = false;

	protected int getParentTypeId() {
		return 4;
	}

	/**
	 * After the parent's values, the order is from, subject, date, attachment count, size, topic
	 * id, body, html body; readColumns reads in exactly this order, so both must change together.
	 */
	protected void bindValues(ParamSetter ps) throws Exception {
		super.bindValues(ps);
		ps.setString(this.from);
		ps.setString(this.subject);
		ps.setTimestamp(this.date);
		ps.setInt(this.attachmentCount);
		ps.setLong(this.size);
		ps.setLong(this.idTopic);
		ps.setString(this.body);
		ps.setString(this.htmlBody);
	}

	protected void readColumns(RowReader rr) throws Exception {
		super.readColumns(rr);
		this.from = rr.readString();
		this.subject = rr.readString();
		this.date = rr.readTimeMillis();
		this.attachmentCount = rr.readInt();
		this.size = rr.readLong();
		this.idTopic = rr.readLong();
		this.body = rr.readString();
		this.htmlBody = rr.readString();
	}

	/**
	 * Logs eight of the nine strings3 entries after the parent's description; entry 0 is not
	 * logged here but is the attachment kind tested in readTextAttachment.
	 */
	protected void describe(MessageSink ms) {
		super.describe(ms);
		ms.log(strings3[3]);
		ms.log(strings3[8]);
		ms.log(strings3[1]);
		ms.log(strings3[6]);
		ms.log(strings3[7]);
		ms.log(strings3[5]);
		ms.log(strings3[2]);
		ms.log(strings3[4]);
	}

	protected int getTypeCode() {
		return 3;
	}

	/**
	 * One metadata object shared by every instance and returned by createPlan.
	 */
	private static TableMetadata tableMetadata = new TableMetadata();

	private static String[] strings3;

	static {
		tableName = decode(toXorChars(""));
		strings3 = new String[9];
		strings3[0] = decode(toXorChars(""));
		strings3[1] = decode(toXorChars(""));
		strings3[2] = decode(toXorChars(""));
		strings3[3] = decode(toXorChars(""));
		strings3[4] = decode(toXorChars(""));
		strings3[5] = decode(toXorChars(""));
		strings3[6] = decode(toXorChars(""));
		strings3[7] = decode(toXorChars(""));
		strings3[8] = decode(toXorChars(""));
		storagePath = decode(toXorChars(""));
	}

	protected TableMetadata createPlan() {
		return tableMetadata;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Each getter calls ensureLoaded before reading its field, so a record not yet filled from its
	 * row gets loaded on first access.
	 */
	public String getFrom() {
		ensureLoaded();
		return this.from;
	}

	public String getSubject() {
		ensureLoaded();
		return this.subject;
	}

	public String getBody() {
		ensureLoaded();
		return this.body;
	}

	public String getHtmlBody() {
		ensureLoaded();
		return this.htmlBody;
	}

	public long getDate() {
		ensureLoaded();
		return this.date;
	}

	public int getAttachmentCount() {
		ensureLoaded();
		return this.attachmentCount;
	}

	public long getSize() {
		ensureLoaded();
		return this.size;
	}

	public long getIdTopic() {
		ensureLoaded();
		return this.idTopic;
	}

	/**
	 * Every private setter stores the value and calls requestUpdate to flag the row for writing;
	 * body and htmlBody are assigned directly in the constructor without this flag.
	 */
	private void setFrom(String s) {
		this.from = s;
		this.requestUpdate();
	}

	private void setSubject(String s) {
		this.subject = s;
		this.requestUpdate();
	}

	private void setDate(long l) {
		this.date = l;
		this.requestUpdate();
	}

	private void setAttachmentCount(int i) {
		this.attachmentCount = i;
		this.requestUpdate();
	}

	private void setSize(long l) {
		this.size = l;
		this.requestUpdate();
	}

	public void setIdTopic(long l) {
		this.idTopic = l;
		this.requestUpdate();
	}

	public static String storagePath;

	public MessageRecord() {
	}

	public MessageRecord(UserAccount login, UserAccount ua, ServerContext sc, MessageDatum md)
			throws Exception {
		this(login, ua, sc, md, null);
	}

	/**
	 * The stored date is the current time, not a date from the datum. With no list passed in, the
	 * datum's attachments are synced into storagePath and their count is taken from the array.
	 * With a list, it is copied and its own count and total size are used.
	 */
	public MessageRecord(UserAccount login, UserAccount ua, ServerContext sc, MessageDatum md, AttachmentList pa)
			throws Exception {
		super(md, ua);
		boolean verbose = LocalMailFolder.verbose;
		setFrom(md.from);
		setSubject(TextUtils.nullToEmpty(md.subject));
		setDate(System.currentTimeMillis());
		setIdTopic(md.idTopic);
		// Accumulates attachment bytes; the body size is added to it before setSize.
		long totalSize = 0;
		if (pa == null) {
			Attachment[] arr = md.getAttachments();
			if (arr != null && arr.length > 0) {
				totalSize += open().syncAll(md.getAttachments(), ua, login, storagePath);
				setAttachmentCount(arr.length);
				if (verbose)
					setAttachmentCount(0);
			} else
				setAttachmentCount(0);
			if (verbose) {
				this.attachments = pa.copyTo(this, ua, storagePath);
				setAttachmentCount(this.attachments.count());
				totalSize += this.attachments.getTotalSize();
			}
		} else {
			this.attachments = pa.copyTo(this, ua, storagePath);
			setAttachmentCount(this.attachments.count());
			totalSize += this.attachments.getTotalSize();
		}
		// Only the first attachment is examined; if it is the text kind, its content can stand in
		// for a missing HTML body.
		String attText = readTextAttachment(ua, sc.getFileSystem());
		int bodySize;
		// When the datum has no HTML body but the attachment text exists, that text becomes
		// htmlBody at two bytes per char and the constructor returns early, leaving body unset.
		// Example: 500 chars gives 1000, so with 4000 attachment bytes the size is 5000 while only
		// 1000 is charged to ua.
		if (md.htmlBody == null) {
			int textSize;
			if (attText != null) {
				this.htmlBody = attText;
				textSize = this.htmlBody.length() * 2;
				if (!verbose) {
					setSize(totalSize + textSize);
					ua.addStorageUsed(textSize);
					return;
				}
			}
			// Otherwise the plain body is kept, with null read as empty, and counted at two bytes
			// per char.
			this.body = TextUtils.nullToEmpty(md.body);
			int plainSize = this.body.length() * 2;
			bodySize = plainSize;
			if (verbose) {
				this.htmlBody = TextUtils.nullToEmpty(md.htmlBody);
				bodySize = this.htmlBody.length() * 2;
			}
		} else {
			// With an HTML body present, only that text is stored and counted; body stays unset.
			// Example: 300 chars plus 2000 attachment bytes gives a size of 2600 and a storage
			// charge of 600.
			this.htmlBody = TextUtils.nullToEmpty(md.htmlBody);
			bodySize = this.htmlBody.length() * 2;
		}
		setSize(totalSize + bodySize);
		ua.addStorageUsed(bodySize);
	}

	/**
	 * Reads every value through the getters so the row is loaded first; the datum's name is the id
	 * in decimal, and the attachment list is only consulted when the stored count is above zero.
	 */
	public Datum buildDatum(UserAccount ua, ServerContext sc) throws Exception {
		MessageDatum md = new MessageDatum();
		md.date = getDate();
		md.from = getFrom();
		md.subject = getSubject();
		md.body = getBody();
		md.htmlBody = getHtmlBody();
		long id = getId();
		md.setId(id);
		md.setName(Long.toString(id));
		md.size = getSize();
		md.idTopic = getIdTopic();
		if (getAttachmentCount() > 0)
			md.setAttachments(open().getAttachments());
		return md;
	}

	/**
	 * Creates the AttachmentList bound to this record on first use and returns the same list
	 * afterwards.
	 */
	public AttachmentList open() throws Exception {
		if (this.attachments == null)
			this.attachments = new AttachmentList(this);
		return this.attachments;
	}

	private void setBody(String s) throws Exception {
		this.body = TextUtils.nullToEmpty(s);
	}

	/**
	 * Returns null unless the first attachment's kind matches strings3[0] ignoring case; in that
	 * case its whole file is read through the FileSystem into memory.
	 */
	private String readTextAttachment(UserAccount ua, FileSystem fs) throws Exception {
		String out = null;
		Iterator i = open().iterator2();
		if (i.hasNext()) {
			AttachmentPart ap = (AttachmentPart) i.next();
			if (ap.getKind().equalsIgnoreCase(strings3[0])) {
				CharArrayWriter caw = new CharArrayWriter();
				Reader r = fs.openReader(ua, ap.getLocalPath());
				StreamCopier.getThreadInstance().copy(r, caw);
				r.close();
				out = caw.toString();
			}
		}
		return out;
	}

	/**
	 * 25 is the type code TopicRecord.getTypeCode returns, so the lookup resolves the owning
	 * topic.
	 */
	public TopicRecord getTopic() throws Exception {
		return (TopicRecord) ConnectionManager.requireObjectById(getIdTopic(), 25);
	}

	/**
	 * Refunds the recorded size from the given account and passes the attachments to updateAll,
	 * then sets removed so repeat calls change nothing.
	 */
	public void markDeleted(UserAccount login, ServerContext sc) throws Exception {
		if (!this.removed) {
			login.addStorageUsed(-getSize());
			open().updateAll(login, sc);
			this.removed = true;
		}
	}

	/**
	 * Uses the account from fetch and the runtime context so storage is refunded before the parent
	 * performs the delete.
	 */
	protected void beforeDelete() throws Exception {
		markDeleted(fetch(), RuntimeContext.getContext());
		super.beforeDelete();
	}

	/**
	 * Pushes the new parent id to each attachment through setFlags; checked exceptions are wrapped
	 * in WrappedThrowable because this override declares none.
	 */
	protected void setParentId(long parentId) {
		boolean verbose = LocalMailFolder.verbose;
		super.setParentId(parentId);
		try {
			Iterator i = open().iterator2();
			while (i.hasNext()) {
				AttachmentPart ap = (AttachmentPart) i.next();
				ap.setFlags(parentId);
				if (verbose)
					break;
			}
		} catch (Exception e) {
			throw new WrappedThrowable(e);
		}
	}

	/**
	 * Turns the argument into a char array; a one-char argument has that char XORed with a fixed
	 * char before decode runs.
	 */
	private static char[] toXorChars(String toEncode) {
		char[] charArray = toEncode.toCharArray();
		if (charArray.length < 2)
			charArray[0] = (char) (charArray[0] ^ '\\');
		return charArray;
	}

	/**
	 * XORs each char in place with one of five constants picked by its index modulo 5 and returns
	 * the interned result; applying the same pass twice gives back the input.
	 */
	private static String decode(char[] xorChars) {
		char[] tmpArray = xorChars;
		int i = 0;
		int tmpLength = tmpArray.length;
		while (i < tmpLength) {
			char[] tmpArrayOuter = tmpArray;
			int tmpIter = i;
			tmpArrayOuter[tmpIter] = (char) (tmpArrayOuter[tmpIter] ^ (char) (
					i % 5 == 0 ? 31 :
							(i % 5 == 1 ? 56 :
									(i % 5 == 2 ? 36 :
											(i % 5 == 3 ? 8 : 92)))));
			i++;
		}
		return new String(tmpArray).intern();
	}
}
