/*
 * Delivers one spooled mail file to a local user account. processFile parses the file into a
 * MimeMessage and hands it to processMessage, which reads the headers and runs the user's filters
 * in two passes. It decodes the body and attachments into a MessageDatum, scores spam through
 * DNSBL, whitelist and Bayesian checks, then stores, copies, posts, auto-replies or forwards as
 * the ParseState filled by the filters directs. Subclasses supply the user, the sender and a raw
 * message stream. Failures move the file to a retry queue, or to a permanent error or quarantine
 * folder. The first constructor call sets the static ServerContext and spool paths, which all
 * instances share.
 */
package com.welrelor.freedom.account;

import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.freedom.bootstrap.QuotaExceededException;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.datum.BaseAttachment;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.datum.DatumCollection;
import com.welrelor.freedom.datum2.FileAttachment;
import com.welrelor.freedom.datum2.MailFolder;
import com.welrelor.freedom.datum2.MessageBoard;
import com.welrelor.freedom.datum2.MessageDatum;
import com.welrelor.freedom.datum2.MessageDatum2;
import com.welrelor.freedom.model.Attachment2;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.FolderDescriptor;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.MailFilterFolder;
import com.welrelor.freedom.model.MailFilterGroup;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.model.PathUtils;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.mail.DirectInDaemon;
import com.welrelor.freedom.mail.MailServerPlugin;
import com.welrelor.freedom.mail.SmtpDaemon;
import com.welrelor.freedom.services.AntiSpamService;
import com.welrelor.freedom.services.MailRoots;
import com.welrelor.freedom.services.MailService;
import com.welrelor.freedom.services.VirusScanner;
import com.welrelor.mail.CrLf;
import com.welrelor.mail.MailParser;
import com.welrelor.mail.MailProcessingException;
import com.welrelor.mail.smtp.DotStuffingOutputStream;
import com.welrelor.util.HtmlToText;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.RandomStrings;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextBuilder;
import com.welrelor.util.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * One instance handles one message file; virusDetected, lastError and currentUser carry results
 * from processMessage into the queue-moving methods that processFile calls afterwards.
 */
public abstract class MailProcessor {
	/**
	 * Builds the fallback folder names in saveToFileFolder; dots separate the time fields in the
	 * pattern.
	 */
	private static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
	/**
	 * processMessage keeps a message's sent date only if it lies within this many milliseconds
	 * before or after now; otherwise the date becomes the current time.
	 */
	private long maxClockSkewMillis = 1471228928L; // about 17 days
	/**
	 * Set by processMessage's catch block; moveToPermanentErrorQueue uses its message in the
	 * quarantine log entry.
	 */
	private Throwable lastError;
	/**
	 * Set when isInfected reports an attachment; it makes moveToPermanentErrorQueue choose the
	 * quarantine folder and the virus error text.
	 */
	private boolean virusDetected;
	/**
	 * Username of the account being served, used only in log messages.
	 */
	private String currentUser;
	/**
	 * Set from the loaded account in processMessage; forwardMessages writes it as the first line
	 * of an SMTP spool file.
	 */
	protected long userId;
	/**
	 * Spool folders for outgoing SMTP and for direct-in delivery, built once by the first
	 * constructor from the "Mail.SMTP" and "Mail.DirectIn" properties.
	 */
	private static SpoolPaths smtpPaths;
	private static SpoolPaths directInPaths;
	/**
	 * formatAddresses cuts any joined address list longer than this many characters.
	 */
	static final int MAX_ADDRESS_LENGTH = 1020;
	/**
	 * Read lazily on the first local forward, defaulting to "Return-Path: " and "Delivered-To: ",
	 * then kept for all later instances.
	 */
	private static String returnPathPrefix;
	private static String recipientPrefix;
	/**
	 * When true, commit and rollback skip their services calls, and processFile queues the file
	 * deletion as a batch task instead of deleting directly.
	 */
	private boolean localTransaction;

	/**
	 * Hook read by processMessage; a subclass returning false keeps a sent date however far it is
	 * from now.
	 */
	protected boolean isClockCorrectionEnabled() {
		return true;
	}

	private ArrayList extractSenderIps(Message m) throws MessagingException {
		ArrayList ips = null;
		String received[] = m.getHeader("Received");
		if (received != null && received.length > 0) {
			// all Received headers are considered
			for (int x = 0; x < received.length; x++) {
				String tmp = received[x];
				StringTokenizer st = new StringTokenizer(tmp, " \r\n\t[]()-_;,'\"");
				while (st.hasMoreTokens()) {
					tmp = st.nextToken();
					if (TextUtil.isIpAddress(tmp)) {
						if (ips == null)
							ips = new ArrayList();
						ips.add(tmp);
					}
				}
			}
		}
		return ips;
	}

	/**
	 * Joins the headers as "Name: value" lines with a bare "\n" between them and none after the
	 * last. processMessage stores the result in mm.folder and appends it after the CRLF-ended
	 * extra headers.
	 */
	private String getAllHeadersAsString(Message m) throws MessagingException {
		StringBuffer res = new StringBuffer();
		Enumeration en = m.getAllHeaders();
		while (en.hasMoreElements()) {
			Header h = (Header) en.nextElement();
			res.append(h.getName());
			res.append(": ");
			res.append(h.getValue());
			if (en.hasMoreElements())
				res.append('\n');
		}
		return res.toString();
	}

	/**
	 * Prepends the header text, encoded with the platform default charset, to the spooled file's
	 * bytes through a SequenceInputStream. The inbox copy therefore starts with the spam headers.
	 * The finally block closes the file stream even when the store call throws.
	 */
	protected void storeInInbox(File mailFile, String headers, String user, String domain) throws Exception {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mailFile);
			byte[] headersB = headers.getBytes();
			SequenceInputStream sis = new SequenceInputStream(new ByteArrayInputStream(headersB), fis);
			MailServerPlugin.storeMessageInInbox(user, domain, sis, mailFile.getName());
			sis.close();
		} finally {
			if (fis != null)
				try {
					fis.close();
				} catch (IOException xx) {
					LeveledLogger.getInstance().log(2, "Could not close stream: " + mailFile.getAbsolutePath());
				}
		}
	}

	/**
	 * Asks the resource store to remove the stored attachment. Only a LocalizedMessage thrown by
	 * that call yields true; any other exception propagates to processMessage.
	 */
	protected boolean isInfected(UserAccount u, String path) throws Exception {
		boolean result = false;
		try {
			services.getResourceStore().removeResource(u, path);
		} catch (LocalizedMessage infe) {
			// the removal is refused for an infected resource
			result = true;
		}
		return result;
	}

	/**
	 * Only when localTransaction is false does this call services.initialize(); any exception goes
	 * to processMessage's catch, which logs it and still rethrows the original error.
	 */
	private void rollbackTransaction() throws Exception {
		if (!localTransaction)
			services.initialize();
	}

	/**
	 * Only when localTransaction is false does this call services.shutdown(); processMessage calls
	 * it after auto-replies and before forwarding.
	 */
	private void commitTransaction() throws Exception {
		if (!localTransaction)
			services.shutdown();
	}

	/**
	 * Must be set before processFile runs, because both the transaction hooks and processFile's
	 * deletion branch read it.
	 */
	public void setLocalTransaction(boolean value) {
		localTransaction = value;
	}

	/**
	 * Strips one leading '<' and one trailing '>' from the first Content-ID value, so
	 * "<img1@host>" becomes "img1@host". Lookup errors return null, which makes processMessage
	 * treat the part as a regular attachment. Only the returned array element is changed, not the
	 * part's header.
	 */
	private static String getContentId(Part att) {
		try {
			String[] contentId = att.getHeader("Content-ID");
			if (contentId != null && contentId.length > 0) {
				if (contentId[0].startsWith("<"))
					contentId[0] = contentId[0].substring(1);
				if (contentId[0].endsWith(">"))
					contentId[0] = contentId[0].substring(0, contentId[0].length() - 1);
				return contentId[0];
			}
		} catch (Exception x) {
			/* not important. Just for cids in mail */
		}
		return null;
	}

	/**
	 * Returns null when getFileName throws instead of passing the exception on.
	 */
	private static String getAttachmentFileName(BodyPart bp) {
		try {
			return bp.getFileName();
		} catch (Exception x) {
		}
		return null;
	}

	/**
	 * Creates a folder under path named after the first line of mm.encoding. When processMessage
	 * calls this, mm.encoding holds the message text. It then copies each FileAttachment child
	 * into that folder and skips other attachment kinds.
	 */
	private void saveToFileFolder(UserAccount u, String path, MessageDatum msg, MailMessage mm) throws Exception {
		ResourceStore rs = services.getResourceStore();
		String folderName = TextUtil.sanitizeName(mm.encoding).trim();
		int p = folderName.indexOf('\n');
		if (p != -1) // only considering the first line
			folderName = folderName.substring(0, p);
		if (folderName.length() > 0 && folderName.charAt(folderName.length() - 1) == '\r') // only considering the first line
			folderName = folderName.substring(0, folderName.length() - 1);
		// After trimming and cutting at the first line break with its '\r', an empty name becomes
		// a timestamp and a name over 254 characters is cut to 254.
		if (folderName.length() == 0)
			folderName = timestampFormat.format(new Date()); // the message
																// has an empty
																// body
		else if (folderName.length() > 254)
			folderName = folderName.substring(0, 254);
		String folderPath = PathUtils.joinPaths(path, folderName);
		// If the named folder cannot be created, a timestamped folder is tried; a second failure
		// propagates to processMessage.
		try {
			rs.createFolder(u, folderPath);
		} catch (Exception x) { // falling back to a timestamped folder
			folderPath = PathUtils.joinPaths(path, timestampFormat.format(new Date()));
			rs.createFolder(u, folderPath);
		}
		// now storing attachments into this folder
		Iterator it = msg.getChildren().iterator();
		while (it.hasNext()) {
			BaseAttachment ba = (BaseAttachment) it.next();
			if (ba instanceof FileAttachment)
				((FileAttachment) ba).fetchAttachment(u, services, PathUtils.joinPaths(folderPath, getFolderFileName(ba)));
		}
	}

	/**
	 * Keeps only the part after the last '/' or '\', so "dir\a.txt" becomes "a.txt". Blank names,
	 * "." and ".." become 'a' plus the attachment id in hex; id 255 gives "aff".
	 */
	private static String getFolderFileName(BaseAttachment ba) throws Exception {
		String name = ba.getName();
		if (name == null)
			name = "";
		int p = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (p != -1)
			name = name.substring(p + 1);
		if (name.trim().length() == 0 || name.equals(".") || name.equals(".."))
			name = 'a' + Long.toHexString(ba.getAttachment().id);
		return name;
	}

	/**
	 * Builds a board message whose address holds the user's full name with "[FW]" and username,
	 * whose body is the message text plus a trailer naming the original From, To and Cc, and whose
	 * sender field holds the subject. It is declared in the board returned by mb.resolveLink(2).
	 * With deleteFromTree, which processMessage passes as ps.locked, removeChild is then called on
	 * mb with the new datum.
	 */
	private void saveToMessageBoard(UserAccount u, MessageBoard mb, MessageDatum msg, MailMessage mm, boolean deleteFromTree)
			throws Exception {
		// create the message board message and save into the specified board
		MessageBoard board = (MessageBoard) mb.resolveLink(2);
		com.welrelor.freedom.model.MessageBoard newMessage = new com.welrelor.freedom.model.MessageBoard();
		Contact c = u.getContact(services);
		newMessage.address = "\"" + c.getFullName() + "\" [FW] <" + c.getAttribute("username") + ">]";
		String mailInfo = "\n\n\n" + "[This message was originally an email:" + "\nFrom: " + mm.senderAddress + "\nTo: "
				+ mm.bccAddresses + "\nCc: " + mm.ccAddresses + "]\n";
		newMessage.body = mm.encoding + mailInfo;
		newMessage.sender = mm.subject;
		MessageDatum2 md2 = new MessageDatum2(u, mb.getUserContext(), services, newMessage, msg.getChildren());
		board.declareIdField(md2);
		if (deleteFromTree)
			mb.removeChild(md2);
	}

	/**
	 * forwardMessages calls this once per local recipient with true and once for SMTP with false,
	 * closing each stream. Every call must therefore return a fresh stream positioned at the start
	 * of the message.
	 */
	protected abstract InputStream openMessageStream(boolean interpretCrAsNewline) throws Exception;

	/**
	 * Appends CRLF and writes the line with the platform default charset.
	 */
	private void writeLine(OutputStream os, String s) throws IOException {
		os.write((s + "\r\n").getBytes());
	}

	/**
	 * Sorts forward targets into local ones, which get one direct-in spool file each with
	 * Delivered-To and Return-Path lines prepended, and remote ones, which share one SMTP spool
	 * file. Each file is written in the spool's folder 4 and then renamed into folder 0, so folder
	 * 0 only ever receives complete files. The matching daemon is woken afterwards.
	 */
	private void forwardMessages(String sender, Iterator adrs) throws Exception {
		// now forward messages
		ArrayList local = null;
		ArrayList orig = null;
		while (adrs.hasNext()) {
			InternetAddress adr = (InternetAddress) adrs.next();
			try {
				String domain = adr.getAddress();
				int p = domain.indexOf('@');
				boolean direct = !MailService.useEmbeddedPop3; // forcing
																// direct-in
																// index or
																// not
				// if using an external pop server, use direct-in because I'm
				// unable
				// to check with the pop3 server if the recipient exists or not.
				if (direct && p != -1) {
					// Only when the embedded POP3 server is off does a domain known to the
					// security manager make the target local. With POP3 on, every target goes out
					// by SMTP. An address without '@' keeps the starting value of direct.
					domain = domain.substring(p + 1);
					direct = services.getSecurityManager().findUserDomainByName(domain) != null;
				}
				// The loop check wins over both routes; a looping target is logged and dropped.
				if (isForwardingLoop(adr.getAddress())) {
					LeveledLogger.getInstance().log(133, "Email forwarding loop: Mailora has detected an email forwarding loop, and stopped the forwarding from " + sender + " to " + adr.getAddress());
				} else if (direct) {
					if (local == null)
						local = new ArrayList();
					local.add(adr.getAddress());
				} else {
					if (orig == null)
						orig = new ArrayList();
					orig.add(adr.getAddress());
				}
			} catch (Exception x) { // if I get here, the mail address is
									// malformed
			}
		}
		if (local != null) {
			if (recipientPrefix == null)
				recipientPrefix = services.getProperties().getString("Mail.DirectIn.RecipientPrefix", "Delivered-To: ");
			if (returnPathPrefix == null)
				returnPathPrefix = services.getProperties().getString("Mail.DirectIn.ReturnPathPrefix", "Return-Path: ");
			InputStream fis = null;
			FileOutputStream fos = null;
			try {
				// Folder 4 holds files while they are written; folder 0 is where the direct-in
				// daemon finds them.
				File tmpDir = directInPaths.ensureFolder(4);
				int x = 0;
				// x is added to the file name so that names stay distinct within the same
				// millisecond. Each recipient reopens the message stream and writes a complete
				// copy.
				for (Iterator it = local.iterator(); it.hasNext(); x++) {
					fis = openMessageStream(true);
					File mailFile = new File(tmpDir,
							"qmfwd_" + Long.toHexString(System.currentTimeMillis()) + '_' + RandomStrings.randomString(8)
									+ '_' + x);
					fos = new FileOutputStream(mailFile);
					fos.write(recipientPrefix.getBytes());
					String recipient = (String) it.next();
					fos.write(recipient.getBytes());
					fos.write("\r\n".getBytes());
					fos.write(returnPathPrefix.getBytes());
					String pfx = "<";
					fos.write(new String(pfx + sender + ">\r\n").getBytes());
					StreamCopier.getInstance().copy(fis, fos);
					fis.close();
					fos.close();
					// done. Moving the file
					File dest = new File(directInPaths.ensureFolder(0), mailFile.getName());
					// A failed rename throws; the finally block still closes the streams, and
					// processMessage sends the error down its usual failure path.
					if (!mailFile.renameTo(dest))
						throw new Exception("Coult not move " + mailFile.getAbsolutePath() + " to " + dest.getAbsolutePath());
					logger.log(141, "Forwarding message " + messageFile.getName() + " to "
							+ recipient);
				}
			} finally {
				// Closes the last opened streams even after an exception; on success they are
				// closed a second time.
				if (fis != null)
					fis.close();
				if (fos != null)
					fos.close();
			}
			DirectInDaemon.getinstance().wakeUp();
		}
		// The SMTP spool file is built line by line: user id, sender, one "RCPT TO:<addr>" per
		// target, "DATA", then the dot-stuffed message.
		if (orig != null) {
			InputStream messageStream = null;
			OutputStream outputStream = null;
			FilterOutputStream filterOut = null;
			try {
				File mailFile = smtpPaths.ensureFolder(4);
				mailFile = new File(mailFile,
						"smtpfwd_" + Long.toHexString(System.currentTimeMillis()) + '_' + RandomStrings.randomString(8));
				outputStream = new FileOutputStream(mailFile);
				writeLine(outputStream, Long.toString(userId));
				writeLine(outputStream, sender);
				// listing recipients
				for (Iterator it = orig.iterator(); it.hasNext();) {
					Object recipient = it.next();
					writeLine(outputStream, "RCPT TO:<" + recipient + ">");
					logger.log(141, "Forwarding message " + messageFile.getName() + " to " + recipient);
				}
				writeLine(outputStream, "DATA");
				// Only the message body passes through the dot-stuffing stream; the CRLF after it
				// is written straight to the underlying file stream.
				filterOut = new DotStuffingOutputStream(outputStream);
				messageStream = openMessageStream(false);
				StreamCopier.getInstance().copy(messageStream, filterOut);
				outputStream.write(CrLf.CRLF);
				messageStream.close();
				filterOut.close();
				outputStream.close();
				// done. Moving the file
				File dest = new File(smtpPaths.ensureFolder(0), mailFile.getName());
				if (!mailFile.renameTo(dest)) {
					throw new Exception("Coult not move " + mailFile.getAbsolutePath() + " to " + dest.getAbsolutePath());
				}
			} finally {
				if (messageStream != null)
					messageStream.close();
				if (filterOut != null)
					filterOut.close();
				if (outputStream != null)
					outputStream.close();
			}
			SmtpDaemon.wakeUp();
		}
	}

	/**
	 * Hook used for both forwarding and auto-replies; a subclass returning true for an address
	 * makes the code log and skip that target.
	 */
	protected boolean isForwardingLoop(String forwardTo) throws Exception {
		// no forwarding loop detection by default
		return false;
	}

	/**
	 * Runs in this order: load user, copy headers into a MailMessage, first filter pass, decode
	 * and store attachments, spam scoring, second filter pass, folder storage, copies, boards,
	 * file folders, new-mail alert, auto-replies, commit, forwarding. Any Throwable is logged,
	 * kept in lastError, rolled back and rethrown so processFile can pick a queue.
	 */
	private void processMessage(Message m) throws Throwable {
		LeveledLogger log = services.getLogger();
		boolean spam = false;
		try {
			services.handleCode(2);
			UserAccount u = loadUser();
			// A null account becomes a MailProcessingException, which processFile sends straight
			// to the permanent error queue.
			if (u == null)
				throw new MailProcessingException("Error retrieving User ");
			userId = u.getId();
			String sender = getSenderAddress();
			currentUser = u.getUsername();
			String pop3User = u.getLocalPart();
			String pop3Domain = EmbeddedDatabase.getSessionManager().getDomain(u.getDomainId()).getName();
			ResourceStore rs = services.getResourceStore();
			log.logToLevels(140, 141, "Processing message " + messageFile.getName()
					+ " for user " + currentUser);
			MailMessage mm = new MailMessage();
			try {
				// A missing sent date throws inside the try and falls back to now. A date 20 days
				// old is outside the window of about 17 days and is also replaced by now.
				mm.date = m.getSentDate().getTime();
				if (isClockCorrectionEnabled()) {
					long now = System.currentTimeMillis();
					if (mm.date + maxClockSkewMillis < now || mm.date - maxClockSkewMillis > now)
						mm.date = System.currentTimeMillis();
				}
			} catch (Exception x) {
				mm.date = System.currentTimeMillis();
			}
			try {
				// Each address field fails on its own: an exception stores "<address malformed>"
				// or an empty string without affecting the other fields.
				Address[] addresses = m.getFrom();
				if (addresses != null)
					mm.senderAddress = formatAddresses(addresses);
				else
					mm.senderAddress = "<no sender found>"; //$NON-NLS-1$
			} catch (Exception x) {
				mm.senderAddress = "<address malformed>"; //$NON-NLS-1$
			}
			try {
				// The TO recipients are stored in the bccAddresses field, and the Reply-To list in
				// senderName.
				Address[] addresses = m.getRecipients(Message.RecipientType.TO);
				if (addresses != null)
					mm.bccAddresses = formatAddresses(addresses);
				else
					mm.bccAddresses = ""; //$NON-NLS-1$
			} catch (Exception x) {
				mm.bccAddresses = "<address malformed>"; //$NON-NLS-1$
			}
			try {
				Address[] addresses = m.getRecipients(Message.RecipientType.CC);
				if (addresses != null)
					mm.ccAddresses = formatAddresses(addresses);
				else
					mm.ccAddresses = ""; //$NON-NLS-1$
			} catch (Exception x) {
				mm.ccAddresses = "<address malformed>"; //$NON-NLS-1$
			} try {
				Address[] addresses = m.getReplyTo();
				if (addresses != null)
					mm.senderName = formatAddresses(addresses);
				else
					mm.senderName = ""; //$NON-NLS-1$
			} catch (Exception x) {
				mm.senderName = ""; //$NON-NLS-1$
			}
			// The subject is decoded from RFC 2047 encoded words, or kept raw if decoding fails.
			// Numeric HTML entities are then decoded when "&#" appears, and a null or empty result
			// gets a placeholder.
			if (m.getSubject() != null) {
				try {
					mm.subject = MimeUtility.decodeText(m.getSubject());
				} catch (Throwable x) {
					mm.subject = m.getSubject();
				}
				if (mm.subject.indexOf("&#") != -1)
					mm.subject = TextUtil.decodeEntities(mm.subject);
			}
			if (mm.subject == null || mm.subject.length() == 0)
				mm.subject = "<no subject found>"; //$NON-NLS-1$
			mm.setAttachments((Attachment2[]) null);
			Vector parts = null;
			Vector inlineResources = null;
			// The label starts as the sender address, so unless a filter clears it the decode
			// block below always runs.
			ParseState ps = new ParseState();
			ps.label = sender;
			// catching filters
			MailFilterFolder mff = (MailFilterFolder) services.invokeService("MailService",
					"getMailFiltersAndMatches", //$NON-NLS-1$
					u.getUserEntry());
			TreeNode[] filters = mff.sortedChildren();
			// first pass: filters are matched against the whole message
			log.log(141, "Checking filters for message "
					+ messageFile.getName() + " (1st pass)");
			applyFilters(u.getUserEntry(), ps, filters, mm);
			log.log(141, "Filter check terminated");
			// Decoding is skipped only if the first pass left no destination, copies, boards, file
			// folders or type-three rule.
			if ((ps.label != null && ps.label.length() != 0) || ps.lookup != null || ps.index != null || ps.cache != null
					|| ps.hasChildren) { // only decoding if there are filters or a folder
				parts = new Vector();
				inlineResources = new Vector();
				StringBuffer body = new StringBuffer();
				// These MailParser settings are static, so every message overwrites them from the
				// properties before parsing.
				MailParser.leaveRawBytesIfUnknownEncoding = services.getProperties().getBoolean("Mail.LeaveRawBytesIfUnknownEncoding",
						false);
				MailParser.inputCharset = services.getProperties().getString("Mail.InputCharset", "ISO-8859-1");
				MailParser.parseMessage(m, body, parts, inlineResources);
				mm.encoding = body.toString();
				// From here mm.encoding holds the decoded body and mm.folder the header text.
				mm.folder = getAllHeadersAsString(m);
				// the mail root first: making a user's first folders flushes the session, and a flush
				// drops a new datum that has no parent yet (its later save would be an update)
				MailService.getInstance().getRoot(services, u);
				MessageDatum md2 = new MessageDatum(u, rs, mm);
				if (parts.size() > 0) {
					DatumCollection newDocs = new DatumCollection(md2, true);
					Iterator it = parts.iterator();
					// x counts only regular attachments, because it is incremented solely in the
					// storeNumberedAttachment call; inline parts reuse the current value in their
					// default names.
					for (int x = 0; it.hasNext();) {
						String attachmentName;
						Part bp = (Part) it.next();
						attachmentName = MailParser.getPartName(bp);
						if (attachmentName == null) { // attachment without
														// name, now i define a
														// default name
							if (bp.isMimeType("text/html")) {
								// the maybe it's a part with html content, I
								// store
								// it as message.html
								attachmentName = "message.html";
							} else
								attachmentName = "";
						}
						// An unnamed non-HTML part gets a generated name; with message id 0x1a and
						// x 2 it becomes "a1a_2.txt".
						if (attachmentName.length() == 0)
							attachmentName = 'a' + Long.toHexString(md2.getId()) + '_' + x + ".txt";
						String charset = null;
						// HTML parts record the value returned by getHtmlText as their charset; a
						// failure leaves it null, and no charset is set.
						if (MailParser.getContentType(bp).match("text/html")) {
							try {
								charset = MailParser.getHtmlText(bp);
							} catch (Throwable z) {
								/*
								 * this can happen if there are some malformed
								 * html text
								 */
							}
						}
						// If decoding the part fails, the raw undecoded stream of a MimeBodyPart
						// or MimeMessage is stored instead; other part types abort the message.
						InputStream is;
						try {
							is = bp.getInputStream();
						} catch (Exception e) {
							// decoding failed: using the raw data of the part
							if (bp instanceof javax.mail.internet.MimeBodyPart)
								is = ((javax.mail.internet.MimeBodyPart) bp).getRawInputStream();
							else if (bp instanceof javax.mail.internet.MimeMessage) {
								is = ((javax.mail.internet.MimeMessage) bp).getRawInputStream();
							} else
								throw new Exception("Impossible to decode body part: " + bp.getClass());
						}
						BaseAttachment ba;
						String inlineResourceId = getContentId(bp);
						if (inlineResourceId != null) { // inline resource
							// Inline parts are first stored under a name taken from rs.readText.
							// After the infection check they are renamed to the id-based path, for
							// example "/InMail//a-cid_2f" for id 0x2f, and that path is recorded
							// with the Content-ID.
							String tmp = storeAttachment(u, rs, is);
							// An infected part stops the whole message with a
							// MailProcessingException; virusDetected then routes it to quarantine.
							if (isInfected(u, tmp)) {
								virusDetected = true;
								throw new MailProcessingException("Message " + messageFile.getName() + " (from "
										+ mm.senderAddress + " for user " + u.getUsername() + ") contained a virus!");
							}
							ba = newDocs.createItem(attachmentName, u, tmp);
							ba.setCid(inlineResourceId);
							inlineResourceId = getAttachmentIdUrl(ba.getAttachment());
							rs.renameResource(u, tmp, inlineResourceId);
							ba.setInternalFilePath(inlineResourceId);
						} else { // regular attachment
							// Regular parts are stored at a path from buildStoragePath that
							// combines the sent date, the running index and the part name.
							String tmp = storeNumberedAttachment(u, rs, x++, mm.date, is, attachmentName);
							if (isInfected(u, tmp)) {
								virusDetected = true;
								throw new MailProcessingException("Message " + messageFile.getName() + " (from "
										+ mm.senderAddress + " for user " + u.getUsername() + ") contained a virus!");
							}
							ba = newDocs.createItem(attachmentName, u, tmp);
						}
						if (charset != null)
							ba.setCharset(charset);
					}
					md2.setAttachments(services, newDocs);
				}
				String text;
				// The plain text chosen here feeds the Bayesian classifier and later replaces
				// mm.encoding for storage and the second filter pass.
				if (md2.hasHtml())
					text = HtmlToText.htmlToText(md2.getBody(u, rs));
				else
					text = md2.getHtmlBody(u, rs);
				// now calculating spam
				double spamProbability = 0;
				{
					boolean blacklisted = false;
					TextBuilder moreHeaders = TextBuilder.create();
					// DNSBL lookups run only when Mail.AntiSpam.DNSBL.Reject is false. They stop
					// at the first listed IP, which adds a header and sets the probability to 1.
					if (!services.getProperties().getBoolean("Mail.AntiSpam.DNSBL.Reject", false)) {
						// preparing DNS classification
						List rawRawHeader = extractSenderIps(m);
						if (rawRawHeader != null) {
							for (Iterator it = rawRawHeader.iterator(); it.hasNext() && !blacklisted;) {
								String senderIp = (String) it.next();
								if (senderIp != null && senderIp.length() > 0) { // skipping empty entries
									log.log(141,
											"Querying DNSBL services for message " + messageFile.getName() + " (sender IP="
													+ senderIp + ")");
									String blackListed = (String) services.invokeService("AntiSpam", "checkRBL",
											senderIp);
									if (blackListed != null) {
										log.log(141, "Message " + messageFile.getName()
												+ " blacklisted by " + blackListed + " because of IP " + senderIp
												+ " in Received header");
										moreHeaders.append("X-ValnoRel-Spam-Blacklisted-By: ");
										moreHeaders.append(blackListed);
										moreHeaders.append(" (blacklisted sender IP was ");
										moreHeaders.append(senderIp);
										moreHeaders.append(")\r\n"); //$NON-NLS-1$
										spamProbability = 1;
										blacklisted = true;
									}
								}
							}
							if (!blacklisted)
								log.log(141, "Message " + messageFile.getName()
										+ " not blacklisted by DNSBL");
						} else {
							LeveledLogger.getInstance().log(141, "Could not detect any sender IP in mail headers, in message " + messageFile.getName());
						}
					}
					// checking whitelist
					boolean inWhiteList;
					String originalAddress;
					try {
						originalAddress = new InternetAddress(mm.senderAddress).getAddress();
					} catch (AddressException x) {
						originalAddress = null; // the sender could not be parsed
					}
					if (originalAddress != null) {
						inWhiteList = (Boolean) services.invokeService("WhiteList", "hasAddress", u.getUserEntry(),
								originalAddress); // checking the full address
						if (!inWhiteList) {
							int p = originalAddress.indexOf('@');
							if (p != -1) {
								originalAddress = originalAddress.substring(p);
								inWhiteList = (Boolean) services.invokeService("WhiteList", "hasAddress", u.getUserEntry(),
										originalAddress); // checking the
															// whole domain
															// after the full
															// address
							}
						}
					} else
						inWhiteList = false;
					// A whitelisted sender resets the probability to 0, even after a DNSBL hit.
					if (inWhiteList) {
						log.log(141, "Message " + messageFile.getName()
								+ " sent from a whitelisted address");
						moreHeaders.append("X-ValnoRel-Sender-In-Whitelist: YES\r\n"); //$NON-NLS-1$
						spamProbability = 0;
					}
					// bayesian classification
					if (spamProbability == 0 && !inWhiteList) {
						log.log(141, "Calculating bayesan spam probability for message "
								+ messageFile.getName());
						spamProbability = ((Double) services.invokeService("AntiSpam", "classify", u.getUserEntry(),
								mm.subject, text)).doubleValue();
						log.log(141, "Message " + messageFile.getName()
								+ " has calculated spam probability: " + spamProbability);
					}
					// classifying
					double maxProbability;
					// The threshold is read only for a positive score; a score of 0 is compared
					// with 100 and is never spam. With threshold 0.9, a score of 0.95 is spam,
					// while a DNSBL score of 1 is not spam under a threshold of 1 or more.
					if (spamProbability > 0) {
						String maxProbabilityValue = (String) services.invokeService("UserPref",
								"getUserPreferenceOrConfiguration", u.getUserEntry(), "mail",
								"spamprobabilitythreshold", AntiSpamService.thresholdProperty,
								AntiSpamService.defaultThreshold);
						try {
							maxProbability = Double.parseDouble(maxProbabilityValue);
						} catch (NumberFormatException x) {
							log.log(0, "Invalid probability threshold: " + maxProbabilityValue
									+ ". Using default.");
							maxProbability = Double.parseDouble(AntiSpamService.defaultThreshold);
						}
					} else
						maxProbability = 100;
					spam = spamProbability > maxProbability;
					// Spam gets a fresh ParseState with the localized spam folder and locked set.
					// Copies, boards, forwards and auto-replies from the first pass are dropped,
					// and the message is later marked read.
					if (spam) {
						ps = new ParseState();
						ps.label = Messages.lookupOrDefault(Messages.getUserLanguage(u.getUserEntry()),
								"mailfolder", "spam"); //$NON-NLS-1$
						ps.locked = true;
					}
					// The probability is printed with up to four decimals, so 0.123456 becomes
					// "0.1235" and 0.5 becomes "0.5".
					if (!blacklisted && !inWhiteList) { // no spam probability
														// value in
														// blacklisted messages,
														// and whitelisted
														// messages
						moreHeaders.append("X-ValnoRel-Spam-Probability: ");
						moreHeaders.append(new DecimalFormat("0.####").format(spamProbability)); //$NON-NLS-1$
						moreHeaders.append("\r\n");
					}
					if (spam) {
						moreHeaders.append("X-Spam-Flag: YES\r\n"); //$NON-NLS-1$
						log.log(141, "Message " + messageFile.getName()
								+ " classified as spam");
					}
					// The headers added here come before the original header text in the stored
					// message.
					md2.setHeaders(moreHeaders.toString() + mm.folder);
					// A POP3 inbox copy is made only if the message lacks the store-in-POP3 marker
					// header and one of the two properties is on. Spam is copied unless the user's
					// copySpamToPOP3 preference is anything other than "true".
					if (m.getHeader("X-ValnoRel-StoreInPOP3") == null
							&& (services.getProperties().getBoolean("Mail.EmbeddedServer.usePOP3", false) || services.getProperties()
									.getBoolean("Mail.EmbeddedServer.ForceInboxStore", false))) {
						boolean storeInPOP3 = true;
						if (spam) {
							String storeSpamInPOP3Preference = (String) services.invokeService("UserPref",
									"getUserPreferenceOrConfiguration", u.getUserEntry(), "mail", //$NON-NLS-1$
									"copySpamToPOP3", //$NON-NLS-1$
									"Mail.AntiSpam.CopySpamToPOP3", "TRUE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							if (!storeSpamInPOP3Preference.equalsIgnoreCase("true")) {
								storeInPOP3 = false;
								log.log(141, "Message " + messageFile.getName()
										+ " NOT stored into recipient's POP3 inbox"
										+ ", because it was classified as spam and user set the preference to not receive spam in POP3");
							}
						}
						// now storing directly to POP3
						if (storeInPOP3) {
							storeInInbox(messageFile, moreHeaders.toString(), pop3User, pop3Domain);
							log.log(141, "Message " + messageFile.getName() + " stored into recipient's POP3 inbox");
						}
					}
				}
				mm.encoding = text; // ensuring the message stored into the tree
									// is swilled
				if (!spam) {
					log.log(141, "Checking filters for message "
							+ messageFile.getName() + " (second pass)");
					applyFilters(u.getUserEntry(), ps, filters, mm);
					log.log(141, "Filter check terminated");
				}
				// The locked flag, set by filter type 3 or by spam, marks the stored message as
				// read. The spool file name serves as its POP3 id.
				md2.setRead(ps.locked);
				md2.setPop3Id(messageFile.getName());
				String lang = Messages.getUserLanguage(u.getUserEntry());
				// calculating destination folder, copy folders and forward
				// attributes
				if ((ps.label != null && ps.label.length() > 0) || ps.lookup != null) {
					// storing into parent folder
					// catching default mail folder
					if (ps.label.length() > 0) {
						// A label "{ID}" plus hex, such as "{ID}1f", selects folder 31; any other
						// label is looked up as a path. If nothing is found, the message goes to
						// the user's "in" folder, and a missing "in" folder throws.
						Datum rootMail;
						if (ps.label.startsWith("{ID}")) {
							long folderId = Long.parseLong(ps.label.substring(4), 16);
							rootMail = (MailFolder) services.invokeService("MailService", //$NON-NLS-1$
									"getFolder", //$NON-NLS-1$
									u.getUserEntry(), new Long(folderId));
						} else {
							rootMail = (MailFolder) services.invokeService("MailService", //$NON-NLS-1$
									"getFolderFromPath", //$NON-NLS-1$
									u.getUserEntry(), ps.label);
						}
						if (rootMail == null) { // saving into default mail folder
							rootMail = (MailFolder) MailService.getInstance().getRoot(services, u).findChild("in"); //$NON-NLS-1$
							if (rootMail == null)
								throw new Exception("MailFolderDatumPSE 'in' not found for user" + u.getLocalPart() + '@' + pop3Domain); //$NON-NLS-1$
						}
						log.log(141, "Message " + messageFile.getName()
								+ " stored into mail folder " + rootMail.getName());
						rootMail.declareIdField(md2);
					}
				}
				if (ps.lookup != null)// copying the message to other folders
				{
					// Each folder path collected by filter type 2 gets a deep copy of the message;
					// paths that resolve to nothing are skipped silently.
					for (Iterator it = ps.lookup.keySet().iterator(); it.hasNext();) {
						String id = (String) it.next();
						Datum rootMail = (MailFolder) services.invokeService("MailService", //$NON-NLS-1$
								"getFolderFromPath", //$NON-NLS-1$
								u.getUserEntry(), id);
						if (rootMail != null) {
							MessageDatum res = (MessageDatum) md2.deepCopy(rootMail);
							log.log(141, "Message " + messageFile.getName()
									+ " copied into mail folder " + rootMail.getName());
						}
					}
				}
				if (ps.index != null) { // saving the message into a message
										// board
					Datum root = MailRoots.getRoot(u);
					for (Iterator it = ps.index.keySet().iterator(); it.hasNext();) {
						String boardName = (String) it.next();
						Iterator it2 = root.getChildren2();
						while (it2.hasNext()) {
							MessageBoard mb = (MessageBoard) it2.next();
							if (Messages.lookupOrDefault(lang, "messageboard", mb.getName()).equals(boardName)) {
								saveToMessageBoard(u, mb, md2, mm, ps.locked);
								log.log(141, "Message " + messageFile.getName()
										+ " saved into message board " + mb.getName());
							}
						}
					}
				}
				// Named paths are converted to file-system paths, and a null conversion skips that
				// folder.
				if (ps.cache != null) { // saving attachments into a file folder
					for (Iterator it = ps.cache.keySet().iterator(); it.hasNext();) {
						String id = (String) it.next();
						String name = (String) services.invokeService("FileSystemService", "convertNamedPathToVpath", //$NON-NLS-1$ //$NON-NLS-2$
								u.getUserEntry(), id);
						if (name != null) {
							saveToFileFolder(u, name, md2, mm);
							log.log(141, "Message " + messageFile.getName()
									+ " saved into file folder " + id);
						}
					}
				}
			}
			// The account's own address is used in auto-reply loop logs and as the forwarding
			// sender when the message has no Return-Path.
			String originalSender = u.getEmailAddress();
			// now sending newmail on this account
			if (((ps.label != null && ps.label.length() > 0) || ps.lookup != null) && !spam)
				services.processBatch(1, new AlertNotifier(mm, u), false);
			// Each auto-reply uses the filter's name as its subject, or "Re: " plus the original
			// subject when that is blank. The filter's address field becomes the body, and the
			// reply goes to the original sender. An unparsable sender throws an AddressException
			// and fails the whole message.
			if (ps.entries != null) {
				for (Iterator it = ps.entries.iterator(); it.hasNext();) {
					MailMessage autoreply = new MailMessage();
					ValueHolder vh = (ValueHolder) it.next();
					// setting subject or creating it with Re:
					autoreply.subject = vh.value;
					if (autoreply.subject.trim().length() == 0)
						autoreply.subject = "Re: " + mm.subject;
					// setting destination recipients
					autoreply.bccAddresses = mm.getSender();
					InternetAddress ir = new InternetAddress(autoreply.bccAddresses);
					if (isForwardingLoop(ir.getAddress())) {
						LeveledLogger.getInstance().log(133, "Email forwarding loop: Mailora has detected an email forwarding loop, and stopped the forwarding from " + originalSender + " to " + ir);
					} else {
						// setting body
						autoreply.encoding = vh.name;
						services.invokeService("MailService", //$NON-NLS-1$
								"sendNewMail", u.getUserEntry(), autoreply, //$NON-NLS-1$
								new Long(0), null);
						log.log(141, "Sent autoreply " + autoreply.subject
								+ " for message " + messageFile.getName());
					}
				}
			}
			// Forwarding runs after commit. An exception from it still reaches the catch below,
			// which calls rollbackTransaction and rethrows.
			commitTransaction();
			if (ps.attributes != null) {
				// forwarding: the Return-Path header of the message is used
				// as sender when present, else the original sender
				String returnPath = originalSender;
				// The first Return-Path value, when present, replaces the account address as the
				// forwarding sender.
				String rp[] = m.getHeader("Return-Path");
				if (rp != null && rp.length > 0) // I have a return-path on the
													// msg
					returnPath = rp[0];
				forwardMessages(returnPath, ps.attributes.keySet().iterator());
			}
			if (log.isLevelEnabled(140))
				log.logToLevels(140, 141, "Message " + messageFile.getName()
						+ " correctly processed for user " + currentUser);
		} catch (Throwable e) {
			log.log(2, e);
			lastError = e;
			// A rollback failure is logged but does not replace the original error, which is
			// rethrown.
			try {
				rollbackTransaction();
			} catch (Exception x) {
				log.logToLevels(140, 0, "New Exception on rollbackTransaction");
				log.logToLevels(140, 0, e);
			}
			throw e; // I need the exception on the outer level
		}
	}

	/**
	 * When VirusScanner.scanAllowed is false, no filter runs and only ps.visible is cleared.
	 * Otherwise each matching filter's folder descriptors update ps, where the last type-1 match
	 * sets the destination. The first pass uses matchesAny and the second only matchesText on
	 * mm.encoding.
	 */
	private void applyFilters(UserEntry owner, ParseState ps, TreeNode[] filters, MailMessage msg) throws Exception {
		if (VirusScanner.scanAllowed) {
			for (int x = 0; x < filters.length; x++) {
				MailFilterGroup match = (MailFilterGroup) filters[x];
				boolean matched;
				if (ps.visible)
					matched = match.matchesAny(msg);
				else
					// second filter pass, attributes will never match again
					matched = match.matchesText(msg.encoding);
				if (matched) {
					logger.log(141, "Mail " + messageFile.getName() + " for user "
							+ currentUser + " matches filter " + match.getName());
					for (Enumeration e2 = match.children(); e2.hasMoreElements();) {
						TreeNode n = (TreeNode) e2.nextElement();
						if (n instanceof FolderDescriptor) {
							FolderDescriptor fd = (FolderDescriptor) n;
							String name = fd.getTitle();
							// The descriptor type selects the action: destination, extra copy,
							// lock, no destination, board, file folder, forward or auto-reply.
							switch (fd.getType()) {
							case 1:
								// the filter's folder becomes the destination
								ps.label = name;
								break;
							case 2:
								// specifies the specified folder as additional
								// recipient.
								if (ps.lookup == null)
									ps.lookup = new HashMap();
								ps.lookup.put(name, name);
								break;
							case 3: // locking result without
									// changing recipient
								ps.locked = true;
								break;
							case 4: // no destination folder
								ps.label = "";
								break;
							case 5: // no destination folder, then copied
									// to a message board
								ps.label = "";
							case 6:
								// copy to a message board
								if (ps.index == null)
									ps.index = new HashMap();
								ps.index.put(name, name);
								break;
							case 7: // no destination folder, then saved
									// into a file folder
								ps.label = "";
							case 8:
								// saving attachments into a file folder
								if (ps.cache == null)
									ps.cache = new HashMap();
								ps.cache.put(name, name);
								break;
							case 9: // forward to all the addresses
								if (ps.attributes == null)
									ps.attributes = new HashMap();
								// The descriptor title is resolved to addresses by MailService.
								// Using them as map keys removes duplicates that
								// InternetAddress.equals treats as equal.
								InternetAddress[] res = (InternetAddress[]) services.invokeService("MailService", "getAddresses",
										owner, name);
								for (int x2 = 0; x2 < res.length; x2++)
									ps.attributes.put(res[x2], res[x2]);
								break;
							case 10: // autoreply
								if (ps.entries == null)
									ps.entries = new ArrayList();
								// value becomes the auto-reply subject and name its body in
								// processMessage.
								ValueHolder vh = new ValueHolder();
								vh.value = fd.getName();
								vh.name = fd.getAddress();
								ps.entries.add(vh);
								break;
							}
						}
					}
					// Once any matched filter has a type-three rule, hasChildren stays true and
					// forces decoding.
					if (!ps.hasChildren)
						ps.hasChildren = match.hasTypeThreeRule();
					if (match.isStop()) // no further filter is evaluated
						break;
				}
			}
		}
		ps.visible = false; // second pass, attribute filters are not evaluated
							// again
	}

	/**
	 * Joins the addresses, decodes HTML entities, then cuts the text to MAX_ADDRESS_LENGTH; 1500
	 * characters become 1020.
	 */
	private static String formatAddresses(Address[] a) throws Exception {
		String result = TextUtil.decodeEntities(MailParser.joinAddresses(a));
		if (result.length() > MAX_ADDRESS_LENGTH)
			result = result.substring(0, MAX_ADDRESS_LENGTH);
		return result;
	}

	/**
	 * Sanitizes the base name and extension separately and rejoins them with a dot only when the
	 * extension is non-empty. With names toSafeName leaves unchanged, "logo.png" gives
	 * "/InMail//a-cid_logo.png".
	 */
	public static String getContentIdUrl(String name) {
		String ext = TextUtil.toSafeName(PathUtils.getExtension(name));
		name = TextUtil.toSafeName(PathUtils.getBaseName(name));
		if (ext.length() > 0)
			name = name + '.' + ext;
		return "/InMail//a-cid_" + name;
	}

	/**
	 * Uses the attachment id in hex, so id 255 gives "/InMail//a-cid_ff".
	 */
	private static String getAttachmentIdUrl(Attachment2 att) {
		return "/InMail//a-cid_" + Long.toHexString(att.id);
	}

	/**
	 * Drops one trailing '/', limits the base name to 64 and the extension to 16 characters, and
	 * prefixes the decimal timestamp and index. With names toSafeName leaves unchanged, index 2,
	 * timestamp 1000 and "report.pdf" give "/InMail//a1000_2_report.pdf".
	 */
	protected static String buildStoragePath(int index, long timeStamp, String name) {
		if (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		String ext = TextUtil.toSafeName(PathUtils.getExtension(name));
		name = TextUtil.toSafeName(PathUtils.getBaseName(name));
		if (name.length() > 64)
			name = name.substring(0, 64);
		if (ext.length() > 0) {
			if (ext.length() > 16)
				ext = ext.substring(0, 16);
			name = name + '.' + ext;
		}
		return "/InMail//a" + timeStamp + '_' + index + '_' + name;
	}

	/**
	 * Writes to a name obtained from rs.readText(u). An IOException while copying is logged and
	 * the partial data is kept; the stream is closed either way.
	 */
	protected static String storeAttachment(UserAccount u, ResourceStore rs, InputStream is) throws Exception {
		String fsname = rs.readText(u);
		OutputStream os = rs.openOutputStream(u, fsname);
		try {
			app.common.StreamCopier.copyBytes(is, os);
		} catch (java.io.IOException x) {
			LeveledLogger.getInstance().log(140,
					"Corrupted attachment found in message for user " + u.getUsername()
							+ ". Attachment truncated", x);
		}
		os.close();
		return fsname;
	}

	/**
	 * Same as storeAttachment, but the target path comes from buildStoragePath.
	 */
	protected static String storeNumberedAttachment(UserAccount u, ResourceStore rs, int attachmentNumber,
			long timeStamp, InputStream is, String name) throws Exception {
		String fsPath = buildStoragePath(attachmentNumber, timeStamp, name);
		OutputStream os = rs.openOutputStream(u, fsPath);
		try {
			app.common.StreamCopier.copyBytes(is, os);
		} catch (java.io.IOException x) {
			LeveledLogger.getInstance().log(140,
					"Corrupted attachment found in message for user " + u.getUsername()
							+ ". Attachment truncated", x);
		}
		os.close();
		return fsPath;
	}

	/**
	 * Subclasses return the recipient account; null makes processMessage fail permanently.
	 */
	protected abstract UserAccount loadUser() throws Exception;

	/**
	 * Moves the file to quarantine when a virus was found, otherwise to the permanent error path.
	 * The target name comes from RetryFileName.getRemainder(), and messageFile is updated to the
	 * new location. If the folder cannot be created or the rename fails, the file is deleted.
	 */
	protected void moveToPermanentErrorQueue() {
		File dir;
		if (virusDetected) {
			dir = new File(getQuarantinePath());
			this.errorMessage = "The message you sent contained a virus, which was detected and blocked by our antivirus. I recommend you to take immediate action to remove viruses from your system."; //$NON-NLS-1$
		} else
			dir = new File(getPermanentErrorPath());
		try {
			if (!dir.exists() && !dir.mkdirs()) {
				throw new Exception("File System Error: unable to create path " + dir.getAbsolutePath());
			} else {
				RetryFileName rfn = new RetryFileName(messageFile);
				File dest = new File(dir, rfn.getRemainder());
				if (!messageFile.renameTo(dest))
					throw new Exception("renameTo failed");
				messageFile = dest;
				if (virusDetected) {
					String m = lastError == null ? "Virus detected in mail message for user " + currentUser
							: lastError.getMessage();
					logger.logToLevels(140, 3, m + ". Message placed in quarantine: "
							+ dest.getAbsolutePath());
				} else
					logger.log(140, "Message placed in permanent error queue: " + dest.getAbsolutePath());
			}
		} catch (Exception x) {
			logger.logToLevels(140, 133, messageFile.getPath()
					+ " : impossible to manage permanent error path, this email will be deleted.");
			logger.logToLevels(140, 133, x);
			try {
				messageFile.delete();
			} catch (Exception y) {
				// something goes wrong; do nothing
			}
		}
	}

	/**
	 * Reads the retry count from the file name. At getMaxRetries or above, the file goes to the
	 * permanent queue; otherwise it is renamed into the retry folder with the count plus one. With
	 * a maximum of 3, count 1 becomes cycle 2 and count 3 goes permanent. Any failure here also
	 * ends in the permanent queue.
	 */
	protected void moveToRetryQueue() {
		RetryFileName rfn = new RetryFileName(messageFile);
		int rc = rfn.getRetryCount();
		if (rc >= getMaxRetries()) {
			moveToPermanentErrorQueue();
		} else {
			File dir = new File(getRetryPath());
			try {
				if (!dir.exists() && !dir.mkdirs()) {
					throw new Exception("File System Error: unable to create retry path "
							+ getRetryPath());
				} else {
					rc++;
					String nm = rfn.withRetryCycle(rc);
					File dest = new File(dir, nm);
					if (!messageFile.renameTo(dest))
						throw new Exception("renameTo failed");
					logger.log(140, "Message placed in retry queue: " + dest.getPath());
				}
			} catch (Exception x) {
				logger.logToLevels(140, 133, messageFile.getPath()
						+ " : impossible to manage retry path, this email will be sent to permanent error path.");
				logger.logToLevels(140, 133, x);
				moveToPermanentErrorQueue();
			}
		}
	}

	/**
	 * Entry point for one file. On success, the file is deleted directly, or, with
	 * localTransaction, a FileDeleteTask is queued and a RestartTask runs asynchronously. A failed
	 * direct deletion throws and is handled like any other system error.
	 */
	public void processFile() {
		MessageFileReader mfr = null;
		try {
			Session session = createMailSession();
			mfr = new MessageFileReader(messageFile.getAbsolutePath());
			MimeMessage m = new MimeMessage(session, mfr);
			processMessage(m);
			try {
				mfr.close();
				mfr = null;
			} catch (Exception x) {
			}
			if (localTransaction) {
				File f = messageFile;
				services.processBatch(0, new FileDeleteTask(f), false);
				services.processAsync(0, new RestartTask(this), false);
			} else if (!messageFile.delete())
				throw new Exception("Could not remove file once parsed:" + messageFile.getAbsolutePath());
		} catch (Throwable e) {
			if (mfr != null)
				try {
					mfr.close();
					mfr = null;
				} catch (Exception x) {
				}
			errorMessage = e.getMessage();
			// Expected mail-level errors are logged at level 5 and others at level 0. Only a
			// MailProcessingException skips the retry queue.
			boolean soe = e instanceof MailProcessingException || e instanceof QuotaExceededException
					|| e instanceof LocalizedException || e instanceof javax.mail.MessagingException;
			logger.logToLevels(140, soe ? 5 : 0,
					"Exception assigning message - file: " + messageFile.getName());
			logger.logToLevels(140, soe ? 5 : 0, e);
			if (e instanceof MailProcessingException)
				moveToPermanentErrorQueue();
			else {
				// system error. Moving to retry queue
				moveToRetryQueue();
			}
		} finally {
			// Closes the reader if either earlier close was skipped.
			if (mfr != null) {
				try {
					mfr.close();
					mfr = null;
				} catch (Exception x) {
				}
			}
		}
	}

	/**
	 * Session.getDefaultInstance returns the JVM-wide default session, so the system properties
	 * and the debug setting apply to that shared session.
	 */
	protected Session createMailSession() {
		Properties props = System.getProperties();
		Session session = Session.getDefaultInstance(props, null);
		session.setDebug(false);
		return session;
	}

	/**
	 * Subclasses return the envelope sender; it becomes the initial filter label and the
	 * auto-reply log context.
	 */
	protected abstract String getSenderAddress() throws Exception;

	/**
	 * These hooks read the retry limit and the spool folder paths from pathProvider; subclasses
	 * may override them.
	 */
	protected int getMaxRetries() {
		return pathProvider.getRetryMaxCycles();
	}

	protected String getQuarantinePath() {
		return pathProvider.getPath(8);
	}

	protected String getPermanentErrorPath() {
		return pathProvider.getPath(2);
	}

	protected String getRetryPath() {
		return pathProvider.getPath(1);
	}

	protected String getProcessedPath() {
		return pathProvider.getPath(3);
	}

	/**
	 * messageFile is replaced by moveToPermanentErrorQueue after a successful move; errorMessage
	 * is set by processFile and by the quarantine branch.
	 */
	protected LeveledLogger logger;
	protected java.io.File messageFile;
	protected SpoolPaths pathProvider;
	protected String errorMessage;
	/**
	 * Static and shared by every instance; the first constructor call fills it from
	 * ServiceRegistry.
	 */
	protected static ServerContext services;

	/**
	 * The first constructor call also builds the shared direct-in and SMTP spool paths; later
	 * instances only store their own file and path provider.
	 */
	protected MailProcessor(File msgFile, SpoolPaths paths) throws Exception {
		if (services == null) {
			services = ServiceRegistry.getContext();
			directInPaths = new SpoolPaths(services.getProperties(), "Mail.DirectIn");
			smtpPaths = new SpoolPaths(services.getProperties(), "Mail.SMTP");
		}
		pathProvider = paths;
		logger = services.getLogger();
		messageFile = msgFile;
	}
}
