/*
 * Builds and sends one user's outgoing mail item. The constructor loads settings, checks the
 * sender's rate limit and records sender, domain and charset. prepare() turns the To, Cc and Bcc
 * text into checked SpoolEntry recipients and copies the body, headers and attachment list into
 * fields. execute() must come after prepare() (it throws otherwise): it builds the MIME message,
 * optionally signed and encrypted, writes it to a temporary file, hands it to the delivery queue
 * and may import a copy into a folder; on failure it mails an error report to the sender. Its
 * finally block schedules a DatumReleaseTask, and sendDatum runs the whole sequence for
 * system-generated mail.
 */
package com.welrelor.freedom.cache;

import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSMIMEPublicCert;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.WhiteListDatum;
import com.welrelor.freedom.sync.MailItem;
import com.welrelor.mail.crypto.smime.SMIMEFullCert;
import com.welrelor.mail.crypto.smime.SMIMEMailEncrypter;
import com.welrelor.mail.crypto.smime.SMIMEMailSigner;
import com.welrelor.mail.crypto.smime.SMIMEPublicCert;
import com.welrelor.mail.delivery.MailFooter;
import com.welrelor.mail.delivery.io.Envelope;
import com.welrelor.mail.delivery.io.MailAddress;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Base64;
import com.welrelor.util.ConditionalStripper;
import com.welrelor.util.FileUtils;
import com.welrelor.util.IpAddresses;
import com.welrelor.util.Log;
import com.welrelor.util.RandomUtil;
import com.welrelor.util.StreamUtils;
import com.welrelor.util.StringUtils;
import com.welrelor.util.Task;
import com.welrelor.util.TypedProperties;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

public class OutgoingMessage implements Task {

	/**
	 * Raw From text of the mail item; set by prepare() and parsed into fromAddress there.
	 */
	private String senderAddress;

	/**
	 * Built in prepare() from senderAddress; setHeaders() uses it for From, and it also becomes
	 * the read-receipt header value.
	 */
	private InternetAddress fromAddress;

	/**
	 * Recipient text rebuilt by expandRecipients from accepted entries; setHeaders() splits it
	 * again with the delimiters setting.
	 */
	private String toAddresses;

	private String ccAddresses;

	/**
	 * Never written as a header; Bcc recipients reach delivery only through the recipients list,
	 * and this text is passed to the folder import.
	 */
	private String bccAddresses;

	private String subject;

	private String textBody;

	private String htmlBody;

	/**
	 * Taken from the item's reply-to value and written as an optional header when non-null.
	 */
	private String referenceHeader;

	private String threadHeader;

	/**
	 * Non-null only when the item asks for a read receipt, and then holds the sender address.
	 */
	private String extraHeader;

	/**
	 * Header lines stored with the mail item; setHeaders() appends them to the message line by
	 * line.
	 */
	private String rawHeaders;

	/**
	 * Item priority; setHeaders() writes it as a decimal header on every message.
	 */
	private int headerFlags;

	/**
	 * Stays null when the item has no attachments; otherwise filled in prepare() with one entry
	 * per attachment.
	 */
	private Attachment2[] attachments;

	/**
	 * Reassigned on each writeAndDeliver call and closed in that call's finally block.
	 */
	private OutputStream outputStream;

	private MailItem datum;

	/**
	 * Kept so DatumReleaseTask can find the item again after sending.
	 */
	long datumId;

	private long userId;

	/**
	 * Name of the sender's domain; together with localPart it forms the sender address used for
	 * list authorization, the envelope sender, audit text and the error report.
	 */
	private String domain;

	private String localPart;

	/**
	 * Holds the sender's domain id (from getDomainId); passed to the address, body and
	 * error-report routines as that domain.
	 */
	private long folderId;

	/**
	 * Delimiter set from settings, used both to split raw recipient text and to split the rebuilt
	 * recipient strings in setHeaders().
	 */
	private String delimiters;

	/**
	 * Defaults to true; a local address with no matching mailbox then throws instead of being
	 * treated as external.
	 */
	private boolean rejectUnknown;

	/**
	 * Set from allowModifiedAttachments; turns on the body content filter, attachment filtering
	 * and virus scanning during execute().
	 */
	private boolean scanBody;

	/**
	 * Static, so each constructor call replaces the charset seen by every instance.
	 */
	private static String charset;

	/**
	 * Text the body content filter checks; set only when allowModifiedAttachments is true.
	 */
	private String quotedBody;

	/**
	 * Set once any recipient is not an enabled local mailbox; checked against allowNonLocal after
	 * each recipient field is expanded.
	 */
	private boolean hasExternal;

	/**
	 * execute() throws unless prepare() has set this.
	 */
	private boolean prepared;

	/**
	 * One SpoolEntry per accepted address, collected across To, Cc and Bcc; it supplies the
	 * envelope recipients and the count checked against maxRecipients.
	 */
	private ArrayList recipients = new ArrayList();

	/**
	 * Zero means no copy of the sent message is imported.
	 */
	private long importFolderId;

	/**
	 * Owner of the mail item; the imported copy goes into this user's folder.
	 */
	private long senderUserId;

	/**
	 * When non-zero, the imported copy's id is recorded as the last reply of this message.
	 */
	public long replyFromId;

	public long forwardFromId;

	public boolean encrypt;

	/**
	 * Set only for non-system senders; after queueing, their rate limit is reset.
	 */
	private boolean sendLocal;

	/**
	 * Created from signingCert on first use in applySecurity and reused for later writes of the
	 * same message.
	 */
	SMIMEMailSigner signer;

	/** Envelope sender address */
	private String accountName;

	private SMIMEFullCert signingCert;

	/**
	 * Created during addRecipient when encrypt is set and collects each recipient's certificate;
	 * execute() clears it to write an unencrypted copy.
	 */
	private SMIMEMailEncrypter encrypter;

	/** Maximum number of recipients allowed, or zero for no limit */
	private int maxRecipients;

	/** If true, whitelist the non-local recipients we send to */
	public boolean whiteListSender;

	/** If false, sending to non-local recipients is refused */
	static boolean allowNonLocal;

	private static String sourceTag;

	/**
	 * Loads user accounts by id for the sender, attachment owners and import target.
	 */
	private com.welrelor.freedom.accounts.CommunityManager accountStore;

	/**
	 * Static; refreshed by every loadSettings call and also read by DatumReleaseTask.
	 */
	static com.welrelor.freedom.api.ServerContext runtime;

	boolean active;

	/**
	 * Set by sendDatum so a failing system message logs instead of sending another error report,
	 * which would call sendDatum again.
	 */
	private boolean suppressed;

	/**
	 * When null, execute() sends the encrypted message and imports a separate unencrypted copy;
	 * when set, it is added to the encryption recipients and one encrypted message serves both
	 * delivery and import.
	 */
	public SMIMEPublicCert encryptionCert;

	/**
	 * Snapshot of one attachment taken in prepare(): name is the file-store key, fileName the
	 * part's file name, headers are copied onto the MIME part, inline marks calendar attachments,
	 * and entityId is the account whose store holds the file.
	 */
	private class Attachment2 {

		String name;

		String fileName;

		Map headers;

		boolean inline;

		long entityId;

		Attachment2(long entityId, final String name, final String fileName,
				final Map headers, final boolean inline) {
			this.name = name;
			this.fileName = fileName;
			this.headers = headers;
			this.inline = inline;
			this.entityId = entityId;
		}

	};

	/**
	 * Text table built at class load by unmask(); code elsewhere reads entries by index for
	 * messages, property names and header names.
	 */
	private static String[] encodedStrings = {
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")),
			unmask(unmaskChars("")), unmask(unmaskChars("")), unmask(unmaskChars("")) };

	/**
	 * Appended to the text body of restricted messages that have no html body.
	 */
	private static String restrictedPrefix;

	/**
	 * Appended to the html body of restricted messages.
	 */
	private static String restrictedSuffix;

	/**
	 * Set by checkRestrictions; prepare() then appends the restriction markers to the body.
	 */
	private static boolean restricted;

	/**
	 * Makes checkRestrictions do its work once per class load.
	 */
	private static boolean initialized;

	/**
	 * Static counter appended to messageIdPrefix by createMessageId.
	 */
	private static long messageCounter;

	private static String messageIdPrefix;

	static {
		// Restriction markers are stored reversed and encoded
		restrictedPrefix = unmask(unmaskChars(""));
		restrictedSuffix = unmask(unmaskChars(""));

		// Each marker is reversed and then Base64-decoded to produce the text prepare() appends.
		StringBuffer buffer = new StringBuffer(restrictedPrefix);
		buffer.reverse();
		restrictedPrefix = Base64.decodeToString(buffer.toString());
		StringBuffer buffer2 = new StringBuffer(restrictedSuffix);
		buffer2.reverse();
		restrictedSuffix = Base64.decodeToString(buffer2.toString());

		initialized = false;
		// Combines the class-load time in hex with four random characters so ids from different
		// runs differ; createMessageId appends the counter.
		messageIdPrefix = Long.toHexString(System.currentTimeMillis()) + ""
				+ RandomUtil.randomString(4) + unmask(unmaskChars(""));
	}

	/**
	 * Runs its checks on the first call only: restricted is set when the installation is
	 * unlicensed and the threshold time is past a fixed cutoff, or when a boolean property is
	 * true. Any exception is logged and clears restricted, and initialized is set either way, so a
	 * failed check is not retried.
	 */
	private static void checkRestrictions() {

		if (!initialized) {
			try {
				if (!com.welrelor.freedom.calendar.ical.LicenseChecker.getLicenseInfo().licensed) {
					if (com.welrelor.freedom.api.NewUserSetup.getThresholdTime() > 1147203603216L) {
						restricted = true;
					}
				}

				if (com.welrelor.freedom.context2.RuntimeState.getService().getProperties().getBoolean(
						encodedStrings[51], false)) {
					restricted = true;
				}
			} catch (final Exception e) {
				Log.logMessageAndError(0, encodedStrings[52]
						+ e.getMessage()
						+ encodedStrings[53], e);
				restricted = false;
			}
			initialized = true;
		}
	}

	/**
	 * Called from the constructor before anything reads runtime, because the domain lookup there
	 * depends on it. maxRecipients defaults to 0, which means no limit, and allowNonLocal and
	 * rejectUnknown default to true.
	 */
	public void loadSettings() throws Exception {

		checkRestrictions();

		runtime = com.welrelor.freedom.context2.RuntimeState.getService();

		TypedProperties srcf = runtime.getTypedProperties();
		delimiters = srcf.getProperty(encodedStrings[3]);
		allowNonLocal = srcf.isTrueOrDefault(
				encodedStrings[2], true);
		accountStore = runtime.getSettings();

		rejectUnknown = srcf.isTrueOrDefault(
				encodedStrings[1], true);

		maxRecipients = srcf.getIntDefault(
				encodedStrings[0], 0);

	}

	/**
	 * Returns prefix, counter and suffix and then advances the counter; with the counter at 5 the
	 * id ends in 5 before the suffix and the next call uses 6. The lock is on the instance while
	 * the counter is static.
	 */
	protected synchronized String createMessageId() {
		String id = messageIdPrefix + messageCounter;
		++messageCounter;
		return id + encodedStrings[68];
	}

	/**
	 * Non-system senders are checked against the delivery rate limit first; a non-null error
	 * string aborts construction with a FreedomException. A null charset falls back to the
	 * configured default property.
	 */
	public OutgoingMessage(final com.welrelor.freedom.accounts.UserAccount sender, final String fromName,
			final MailItem newDatum, final long importFolderId,
			final String charset, final boolean allowModifiedAttachments,
			final boolean encrypt, final SMIMEFullCert signingCert) throws Exception {

		int variant = ExternalMailAccount.counter;

		loadSettings();
		if (!sender.isSystemUserName()) {
			String error = com.welrelor.mail.delivery.MailListener
					.checkRateLimit(sender.getQualifiedName());
			if (error != null)
				throw new FreedomException(error);
			sendLocal = true;
		}

		if (!com.welrelor.freedom.service.VirusScanService.enabled) {
			if (encrypt) {
				com.welrelor.freedom.context2.RuntimeState.checkExpiry(encodedStrings[14]);
			}
			if (signingCert != null) {
				com.welrelor.freedom.context2.RuntimeState.checkExpiry(encodedStrings[13]);
			}
		}

		// The signing certificate is stored here, but the signer itself is only built when
		// applySecurity first needs it.
		this.signingCert = signingCert;

		if (charset == null) {
			OutgoingMessage.charset = com.welrelor.freedom.context2.RuntimeState
					.getService().getProperties().getProperty(encodedStrings[12]);
			if (variant != 0)
				OutgoingMessage.charset = charset;
		} else {
			OutgoingMessage.charset = charset;
		}

		this.datum = newDatum;
		datumId = this.datum.getId();
		rawHeaders = this.datum.getHeaders();
		accountName = fromName;
		userId = sender.getUserId();
		folderId = sender.getDomainId();
		// Resolves the sender's domain id to its name; localPart and domain then make up the
		// sender address used elsewhere.
		domain = runtime.getSettings().getDomain(folderId).getName();
		localPart = sender.getUserName();
		this.scanBody = allowModifiedAttachments;
		// The html body, with marked content stripped, is the one the content filter checks; items
		// without html use the plain body.
		if (allowModifiedAttachments) {
			if (newDatum.hasHtml()) {
				this.quotedBody = newDatum.getHtmlBody();

				// Strip marked content from the html

				this.quotedBody = ConditionalStripper.stripMarked(this.quotedBody);

				if (variant != 0)
					this.quotedBody = newDatum.getBody();
			} else {
				this.quotedBody = newDatum.getBody();
			}
		}
		this.importFolderId = importFolderId;
		this.senderUserId = newDatum.getOwnerId();
		this.encrypt = encrypt;
	}

	/**
	 * Validates one address, classifies it as local mailbox, mailing list or external, applies
	 * permission, whitelist and certificate rules, and then records it. buffer receives the
	 * rebuilt "display, address" text, and firstOnly suppresses the separator before the first
	 * entry.
	 */
	private void addRecipient(final StringBuffer buffer, boolean firstOnly,
			final SpoolEntry toEntry) throws Exception {

		// Parse recipient

		try {
			String toParse = toEntry.user;
			if (toParse.indexOf('@') == -1) {
				toParse += encodedStrings[57]; // Must add some domain at this point to parse the address
			}
			new MailAddress(toParse);
		} catch (final ParseException e) {
			Log.logErrorAtLevel(2, e);
			throw new FreedomException(encodedStrings[60],
					new Object[] { toEntry.user });
		}

		// Extract recipient domain name

		final String[] pair = StringUtils.splitAtLastIndex(toEntry.user, '@');
		String localPart = pair[0];
		String domain2 = pair[1];

		if (domain2 == null) {

			// Recipient domain name omitted, assume current domain

			domain2 = domain;
			toEntry.user = localPart + '@' + domain2;
		}

		try {
			new InternetAddress(toEntry.user);
		} catch (final AddressException e) {
			throw new FreedomException(encodedStrings[60],
					new Object[] { toEntry.user });
		}

		// Local recipients must resolve to a known mailbox

		toEntry.enabled = com.welrelor.freedom.service.MailingListManager.instance
				.isLocalDomain(domain2);

		// A local domain whose alias does not resolve either throws (rejectUnknown) or drops to
		// external handling, which then requires the external-send permission below.
		if (toEntry.enabled) {
			if (com.welrelor.freedom.service.MailingListManager.instance
					.resolveAlias(localPart, domain2) == null) {
				if (rejectUnknown) {
					throw new FreedomException(
							encodedStrings[63],
							new Object[] { localPart
									+ '@' + domain2 });
				}
				toEntry.enabled = false;
			}
		}

		// Only enabled local addresses are tested for mailing lists; external addresses never are.
		boolean isGroup = toEntry.enabled;
		if (isGroup) {

			isGroup = com.welrelor.freedom.service.MailingListManager.instance
					.isMailingList(localPart, domain2);
		}

		if (isGroup) {

			// Check permission to send to list

			if (!com.welrelor.freedom.service.MailingListManager.instance
					.isAuthorizedToSendToMailingList(localPart, domain2, this.localPart,
							this.domain)) {
				throw new FreedomSecurityException(
						encodedStrings[67],
						new Object[] { localPart
								+ '@' + domain2 },
						encodedStrings[11]
								+ this.localPart
								+ '@'
								+ this.domain
								+ encodedStrings[62]
								+ localPart
								+ '@'
								+ domain2
								+ encodedStrings[64]);
			}

			// List members cannot be enumerated for certificates, so encryption to a list is
			// refused outright.
			if (encrypt) {

				// We can't encrypt for a maillist

				throw new FreedomException(
						encodedStrings[54]);
			}
		}

		// Whitelist recipient if action is configured

		com.welrelor.freedom.accounts.UserAccount recipient = accountStore.loadUserClassById(userId);
		// The account loaded here is the sender's (userId), so the permission check, preference
		// lookup, whitelist and certificate lookup all act for the sender.
		UserKey recipKey = recipient.getUserKey();
		if (!toEntry.enabled) {
			recipient
					.requirePermission(encodedStrings[61]);
			if (whiteListSender) {
				String pref = com.welrelor.freedom.service.UserPreferenceService.instance
						.getUserPreferenceLight(recipKey,
								encodedStrings[56],
								encodedStrings[65]);
				// Whitelists when the sender has no stored preference or the stored value equals
				// the expected one, ignoring case.
				if (pref == null || pref != null
						&& pref
								.equalsIgnoreCase(encodedStrings[55])) {
					com.welrelor.freedom.service.WhiteListService.instance.addAddress(
							recipKey, new WhiteListDatum(toEntry.user), true, false);
				}
			}
		}

		if (!toEntry.enabled) {
			hasExternal = true;
		}

		if (encrypt) {

			// Every recipient needs a certificate to encrypt for

			FreedomSMIMEPublicCert fspc = com.welrelor.freedom.service.PublicCertService.instance
					.getDefaultCertForAddress(recipKey, toEntry.user);

			// One recipient without a default certificate fails the whole message, because every
			// encryption target must be known.
			if (fspc == null) {
				throw new FreedomException(
						encodedStrings[66],
						new Object[] { toEntry.user });
			}

			if (this.encrypter == null) {
				this.encrypter = new SMIMEMailEncrypter();
			}

			this.encrypter.addRecipientEncryptCert(fspc);
		}

		// Appends the separator before every entry but the first, then the display part, an
		// opener, the address and '>'.
		if (buffer != null) {
			if (!firstOnly) {
				buffer.append(encodedStrings[59]);
			}

			buffer.append(extractAddress(toEntry.host));
			buffer.append(encodedStrings[58]);
			buffer.append(toEntry.user);
			buffer.append('>');
		}

		// Accepted entries accumulate across all calls, so maxRecipients and the envelope see To,
		// Cc and Bcc together.
		recipients.add(toEntry);
	}

	/**
	 * Returns the text between the delimiters, or the whole input if they are
	 * missing
	 */
	private String extractDisplayName(final String address) {
		// Callers use the result as the mailbox address, such as toEntry.user in the token path
		// and the address argument of InternetAddress.
		int start;
		int end;

		if ((start = address.indexOf("")) == -1)
			return address;
		if ((end = address.indexOf("", start)) == -1)
			return address;

		return address.substring(start + 1, end).trim();
	}

	/**
	 * Returns the rebuilt recipient text for one field. Empty input returns "" with no recipients
	 * added, which prepare() counts as an empty field.
	 */
	private String expandRecipients(final String attributeName) throws Exception {

		int variant = ExternalMailAccount.counter;

		// Resolves each recipient into individual addresses

		if (attributeName.length() == 0)
			return ""; // There are none

		// Expand any bulk users/groups matching the given pattern

		final String patternAttr = com.welrelor.freedom.service.MailService.instance
				.expandFoldersInAddress(accountStore.loadUserClassById(userId).getUserKey(),
						attributeName);

		StringBuffer buffer = new StringBuffer();
		boolean firstOnly = true;
		// With no '@' anywhere, the RFC 822 parser is skipped and the text is split on the
		// delimiters.
		boolean rfc822Only = patternAttr.indexOf('@') == -1;

		if (!rfc822Only) {
			try {

				InternetAddress[] addresses = com.welrelor.mail.AddressParser.parse(patternAttr);

				for (int i = 0; i < addresses.length; ++i) {
					SpoolEntry toEntry = new SpoolEntry();
					toEntry.host = addresses[i].toString();
					toEntry.user = addresses[i].getAddress();
					addRecipient(buffer, firstOnly, toEntry);
					firstOnly = false;
					if (variant != 0)
						break;
				}
			} catch (final Throwable e) {

				// Fall back on plain token parsing

				AbstractLogger.getInstance().logErrorAt(2, e);

				buffer = new StringBuffer();
				firstOnly = true;
				rfc822Only = true;
			}
		}

		if (rfc822Only) {

			final StringTokenizer tokens = new StringTokenizer(patternAttr,
					delimiters);

			while (tokens.hasMoreTokens()) {
				final String newToken = tokens.nextToken().trim();

				if (newToken.length() > 0) {
					SpoolEntry toEntry = new SpoolEntry();
					toEntry.host = newToken;
					// In the token path the whole token is kept as the display source and the
					// extracted part becomes the address.
					toEntry.user = extractDisplayName(toEntry.host);

					addRecipient(buffer, firstOnly, toEntry);
					firstOnly = false;
				}
				if (variant != 0)
					break;
			}
		}

		// Checked after every address in the field has been processed, so one external recipient
		// blocks the whole message when allowNonLocal is false.
		if (hasExternal && !allowNonLocal)
			throw new FreedomException(
					encodedStrings[9]);

		return buffer.toString();
	}

	/**
	 * Must run before execute(). It sets prepared first, so execute() proceeds even if this method
	 * later throws. To is expanded before the From address is built, and Cc and Bcc after.
	 */
	public void prepare() throws Exception {

		int variant = ExternalMailAccount.counter;

		// Pre-authorize and synthesize the external address recipient map

		prepared = true;

		this.senderAddress = datum.getFrom();
		this.toAddresses = expandRecipients(datum.getTo());

		String address = extractDisplayName(senderAddress);
		String personalName = encodePersonal(extractAddress(senderAddress));
		fromAddress = new InternetAddress(address, personalName);

		referenceHeader = datum.getReplyTo();
		ccAddresses = expandRecipients(datum.getCc());
		bccAddresses = expandRecipients(datum.getBcc());

		// Fails only when all three fields end up empty; one recipient in any field is enough.
		if (StringUtils.nullToEmpty(this.toAddresses).length() == 0
				&& StringUtils.nullToEmpty(this.ccAddresses).length() == 0
				&& StringUtils.nullToEmpty(this.bccAddresses).length() == 0) {
			throw new FreedomException(
					encodedStrings[29]);
		}

		// The limit applies to the combined count; with maxRecipients 10, eight To addresses plus
		// three Cc addresses give 11 and are rejected.
		if (maxRecipients > 0 && recipients.size() > maxRecipients) {
			throw new FreedomException(
					encodedStrings[30]);
		}

		if (encrypter != null) {
		}

		/* Extract message body */

		this.subject = datum.getObject();
		this.textBody = datum.getBody();
		this.htmlBody = datum.getHtmlBody();
		// An empty html body becomes null so the builders and the error report treat the message
		// as text only.
		if (htmlBody.length() == 0)
			htmlBody = null;
		threadHeader = datum.getInReplyTo();
		headerFlags = datum.getPriority();

		extraHeader = datum.getReadReceipt();
		if (extraHeader != null)
			extraHeader = fromAddress.toString();

		// Restricted mode marks the text body when there is no html body, and otherwise marks only
		// the html body.
		if (restricted) {
			if (htmlBody == null) {
				textBody += restrictedPrefix;
				if (variant != 0) {
					TNode.enabled = !TNode.enabled;
					htmlBody += restrictedSuffix;
				}
			} else {
				htmlBody += restrictedSuffix;
			}
		}

		// A non-null result names a blocked address; it becomes a security exception carrying both
		// a user message and audit text with the sender address.
		String filtered = com.welrelor.freedom.service.MailService.instance.filterAddresses(
				false, recipients.iterator(), folderId);
		if (filtered != null) {
			throw new FreedomSecurityException(
					encodedStrings[32],
					new Object[] { filtered },
					encodedStrings[11]
							+ this.localPart + '@' + this.domain
							+ encodedStrings[31]
							+ filtered);
		}

		// The array is sized by the item's count and filled in list order; calendar attachments
		// are flagged inline, which writeAndDeliver uses to pick the raw builder.
		final int numAttachments = datum.getNumAttachments();

		if (numAttachments > 0) {

			this.attachments = new Attachment2[numAttachments];
			int nextAttachment = 0;

			for (Iterator i = datum.getAttachmentList().iterator2(); i
					.hasNext();) {

				com.welrelor.freedom.share.MessageAttachment next = (com.welrelor.freedom.share.MessageAttachment) i
						.next();
				final String name = next.getContentAsString();
				final String fileName = next.getKind();

				attachments[nextAttachment] = new Attachment2(
						next.getRecordId(), name, fileName, (next.getHeaders(charset)),
						next instanceof com.welrelor.freedom.sync.CalendarAttachmentDatum);
				++nextAttachment;
				if (variant != 0)
					break;
			}
		}
	}

	/**
	 * Sends the prepared message. With no accepted recipients nothing is written or queued, yet
	 * the release task is still scheduled.
	 */
	public void execute() throws Exception {

		int variant = ExternalMailAccount.counter;

		try {
			if (!prepared) {
				throw new Exception(encodedStrings[8]);
			}
			Log.logLevel(152, encodedStrings[4]);

			if (recipients.size() > 0) {

				if (scanBody) {

					checkBodyContent();
				}

				// Without encryptionCert this makes two writes: the first is delivered encrypted
				// and not imported, then the encrypter is dropped so the second is imported
				// unencrypted and not queued.
				if (encrypter != null) {

					if (encryptionCert == null) {

						// Deliver encrypted, then import an unencrypted copy

						writeAndDeliver(true, false);
						encrypter = null;
						writeAndDeliver(false, true);
					}

					// With encryptionCert set, the certificate joins the recipients' certificates
					// and a single encrypted write is both delivered and imported.
					if (encryptionCert != null || variant != 0) {
						encrypter.addRecipientEncryptCert(encryptionCert);
						writeAndDeliver(true, true);
						if (variant != 0)
							writeAndDeliver(true, true);
					}
				} else {
					writeAndDeliver(true, true);
				}
			}

			Log.logLevel(152, encodedStrings[6]);
		} catch (final Throwable e) {
			Log.logErrorAtLevel(152, e);

			// Security failures pass their own message on to the sender; every other failure gets
			// a generic text.
			String msg = null;
			if (e instanceof FreedomSecurityException) {
				msg = e.getMessage();
				if (variant != 0)
					msg = encodedStrings[7];
			} else {
				msg = encodedStrings[7];
			}

			runtime.logError(e);

			// A failing error report is only logged, so the original failure is not replaced.
			try {
				sendErrorReport(msg);
			} catch (Throwable e2) {
				runtime.getErrorLogger().logMessageAt(
						0,
						encodedStrings[5]
								+ e2);
			}

		} finally {

			// Scheduled whether sending succeeded or failed, so the item's attachments are
			// released either way.
			runtime.resumeTask(2, new DatumReleaseTask(this), false);

		}
	}

	/**
	 * Releases the attachments of the sent mail item and clears its link flag
	 */
	static class DatumReleaseTask implements Task {

		final OutgoingMessage owner;

		private static String[] messages = {
				unmask(unmaskChars("")),
				unmask(unmaskChars("")),
				unmask(unmaskChars("")) };

		/**
		 * Keeps only the owner reference; the item is looked up again by datumId when the task
		 * runs.
		 */
		DatumReleaseTask(OutgoingMessage owner) {
			this.owner = owner;
		}

		/**
		 * Reloads the mail item, applies the attachment list's release to the item owner's files,
		 * clears the linked flag and saves it. A missing item is logged as an error, and any
		 * exception is logged rather than thrown.
		 */
		public void execute() throws Exception {

			try {
				MailItem linkedCopy = (MailItem) com.welrelor.freedom.accounts.DatabaseManager
						.findObject(owner.datumId, 7);

				if (linkedCopy != null) {
					linkedCopy.getAttachmentList().applyToAll(linkedCopy.getOwner(), runtime);
					linkedCopy.linked = false;
					linkedCopy.save();
					Log.logLevel(152,
							messages[1]
									+ owner.datumId);
					if (ExternalMailAccount.counter == 0)
						return;
				}
				runtime.getErrorLogger()
						.logMessageAt(
								0,
								messages[2]
										+ owner.datumId);
			} catch (Throwable e) {
				runtime.getErrorLogger()
						.logMessageAt(
								0,
								messages[0]
										+ e);
			}
		}

		/**
		 * A single-character input gets an extra XOR on its only char before unmask runs; longer
		 * input is passed through unchanged.
		 */
		private static char[] unmaskChars(final String text) {
			final char[] chars = text.toCharArray();
			if (chars.length < 2)
				chars[0] ^= 0x11;
			return chars;
		}

		/**
		 * Changes each char in place with an XOR key chosen by its index modulo 5 from five fixed
		 * keys, then interns the result. The array passed in is modified.
		 */
		private static String unmask(final char[] chars) {
			final int length = chars.length;
			int index = 0;
			while (length > index) {
				final char c = chars[index];
				switch (index % 5) {
					case 0:
						chars[index] = (char) (c ^ 64);
						break;
					case 1:
						chars[index] = (char) (c ^ 60);
						break;
					case 2:
						chars[index] = (char) (c ^ 111);
						break;
					case 3:
						chars[index] = (char) (c ^ 54);
						break;
					default:
						chars[index] = (char) (c ^ 17);
						break;
				}
				++index;
			}
			return new String(chars).intern();
		}
	}

	/**
	 * Builds the message into the file returned by getTempDirectory, queues it when written2 is
	 * set, and imports it into importFolderId when wantImport is set. The file is deleted in the
	 * finally block.
	 */
	private void writeAndDeliver(boolean written2, boolean wantImport)
			throws Exception {

		int variant = ExternalMailAccount.counter;

		File temp2 = null;

		try {
			temp2 = runtime.getTempDirectory();
			Log.logLevel(
					152,
					encodedStrings[20]
							+ temp2.getAbsolutePath());
			outputStream = new FileOutputStream(temp2);
			outputStream = new BufferedOutputStream(outputStream);

			MimeMessage message = null;
			// A single inline (calendar) attachment becomes the entire message body; any other
			// layout uses buildMessage.
			if (attachments != null && attachments.length == 1
					&& attachments[0].inline) {
				message = buildRawMessage();
				if (variant != 0)
					message = buildMessage();
			} else {
				message = buildMessage();
			}

			// saveChanges updates the MIME headers before writeTo, so the written file matches the
			// content set on the message.
			message.saveChanges();
			message.writeTo(outputStream);

			// The stream is closed before queueing or import so both read a complete file; the
			// finally block closes it again for failure paths.
			outputStream.flush();
			outputStream.close();

			if (written2)
				queueForDelivery(temp2, null);

			long datumId2 = -1;

			if (wantImport) {

				// The import returns the new item's id; -1 stays when no folder is set, and then
				// no reply or forward link is stored.
				if (importFolderId != 0) {
					final com.welrelor.freedom.accounts.UserAccount side = accountStore.loadUserClassById(senderUserId);
					datumId2 = com.welrelor.freedom.service.MailService.instance.importImapMail(
							side.getUserKey(), importFolderId, temp2, false,
							new Date(), StringUtils.blankToNull(bccAddresses),
							true, false, false, false, false);
					if (variant != 0)
						datumId2 = -1;
				}

				if (datumId2 != -1) {

					// Store link to previous read/forwarded message
					if (replyFromId != 0) {
						com.welrelor.freedom.service.MailService.instance.setLastReply(
								replyFromId, datumId2);
					}
					if (forwardFromId != 0) {
						com.welrelor.freedom.service.MailService.instance.setLastForward(
								forwardFromId, datumId2);
					}

				}
			}
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}

			// Remove the temporary message file
			if (temp2 != null && temp2.exists()) {
				// A file that cannot be deleted is only logged.
				if (!FileUtils.deleteWithRetry(temp2)) {
					Log.logLevel(
							0,
							encodedStrings[21]
									+ temp2.getAbsolutePath());
				}
			}

		}
	}

	/**
	 * Reads the written message file and queues it with an envelope listing every accepted
	 * recipient, including Bcc addresses that never appear in the headers. The envelope's from
	 * address is accountName, and its sender is localPart@domain.
	 */
	private void queueForDelivery(final File src, final String dest1)
			throws Exception {

		int variant = ExternalMailAccount.counter;

		FileInputStream input2 = null;
		try {
			input2 = new FileInputStream(src);

			ArrayList recipAddrList = new ArrayList();

			for (Iterator i = recipients.iterator(); i.hasNext();) {
				SpoolEntry entry = (SpoolEntry) i.next();
				recipAddrList.add(new MailAddress(entry.user));
				if (variant != 0)
					break;
			}

			String assignedId = com.welrelor.freedom.plugin.FreedomMailPlugin.getInstance().getId();

			Envelope env = new Envelope(assignedId, new MailAddress(accountName), recipAddrList);

			env.setSender(new MailAddress(localPart, domain));

			// Signed or encrypted messages are flagged secure on the envelope.
			if (this.encrypt || this.signingCert != null) {
				env.setSecure(true);
			}

			com.welrelor.freedom.plugin.FreedomMailPlugin.getInstance().addMailToProcessingQueue(env, input2);

			Log.logLevel(152, encodedStrings[33]
					+ assignedId
					+ encodedStrings[34]
					+ accountName
					+ encodedStrings[35]
							+ src.length());

			// Only non-system senders had their rate limit checked in the constructor, so only
			// they have it reset.
			if (sendLocal) {
				com.welrelor.mail.delivery.MailListener.resetRateLimit(localPart
						+ '@' + domain);
			}
		} finally {
			StreamUtils.closeQuietly(input2);
		}
	}

	/**
	 * Checks the subject first and the quoted body only when the subject passes; the first
	 * non-null match rejects the message with a security exception naming the sender.
	 */
	private void checkBodyContent() throws Exception {
		String target = com.welrelor.freedom.service.MailService.instance.filterBodyContent(
				false, this.subject, folderId);

		if (target == null)
			target = com.welrelor.freedom.service.MailService.instance.filterBodyContent(
					false, this.quotedBody, folderId);

		if (target != null) {
			throw new FreedomSecurityException(
					target,
					encodedStrings[11]
							+ this.localPart + '@' + this.domain
							+ encodedStrings[10]
							+ target);
		}
	}

	/**
	 * Looks up the stored file's size, applies the attachment filter for the owner's domain and
	 * then the virus scan; either non-null result rejects the message with audit text naming the
	 * sender and the file.
	 */
	private void checkAttachment(final com.welrelor.freedom.accounts.UserAccount side, final String name,
			final String fileName) throws Exception {

		long size = runtime.getFileStore().getFileSize(side, name);

		String filtered = com.welrelor.freedom.service.MailService.instance.filterAttachment(
				false, fileName, size, side.getDomainId());
		if (filtered != null) {
			throw new FreedomSecurityException(
					filtered,
					encodedStrings[11]
							+ this.localPart + '@' + this.domain
							+ encodedStrings[48]
							+ filtered);
		}

		String dudFile = com.welrelor.freedom.service.VirusScanService.getInstance()
				.scanInternal(side, name);
		if (dudFile != null) {
			throw new FreedomSecurityException(
					encodedStrings[49]
							+ fileName + encodedStrings[50],
					encodedStrings[11]
							+ this.localPart + '@' + this.domain
							+ encodedStrings[47]
							+ fileName);
		}
	}

	/**
	 * Mails the sender a failure notice through sendDatum from the sender's domain. The notice
	 * lists the host name, first local address, To recipients, the error, the subject and the
	 * body; an html body has its marked content stripped. Messages created by sendDatum are
	 * suppressed, so a failing report cannot start another one.
	 */
	private void sendErrorReport(String error) throws Exception {

		if (suppressed) {
			Log.logLevel(2, encodedStrings[42]);
			return;
		}

		final MailDatum ui = new MailDatum(encodedStrings[46]);

		ui.from = new StringBuffer()
				.append(encodedStrings[38])
				.append(this.domain)
				.toString();

		ui.to = this.localPart + '@' + this.domain;

		ui.object = encodedStrings[39];

		final StringBuffer buffer = new StringBuffer();

		buffer.append(encodedStrings[40]
				+ runtime.getHostName()
				+ encodedStrings[45]);
		buffer.append(IpAddresses.getFirstLocalAddress());
		buffer.append(encodedStrings[43]);

		buffer.append(this.toAddresses);
		buffer.append(encodedStrings[37]);
		buffer.append(error);
		buffer.append(encodedStrings[44]);
		buffer.append(encodedStrings[41]
				+ this.subject + "\n");

		if (this.htmlBody != null) {
			buffer.append(ConditionalStripper.stripMarked(this.htmlBody));
			if (ExternalMailAccount.counter != 0)
				buffer.append(textBody);
		} else {

			buffer.append(this.textBody);
		}
		buffer.append(encodedStrings[36]);

		ui.message = buffer.toString();

		sendDatum(ui, folderId);
	}

	/**
	 * Builds the content in one of three shapes. An html body gives a multipart with the text part
	 * before the html part, wrapped in an outer multipart when there are attachments. A text body
	 * with attachments gives a multipart of text plus files. Otherwise a single text body is used.
	 * Each shape goes through applySecurity, then setHeaders.
	 */
	private MimeMessage buildMessage() throws Exception {

		int variant = ExternalMailAccount.counter;

		com.welrelor.freedom.accounts.UserAccount side = accountStore.loadUserClassById(userId);

		MimeMessage message = createSession();

		if (this.htmlBody != null) {

			htmlBody = htmlBody.trim();
			htmlBody = StringUtils.flattenNewlines(htmlBody);

			// For signed or encrypted mail the domain footer is added to the body here, before
			// signing.
			if (encrypt || this.signingCert != null) {

				MailFooter cmp = com.welrelor.freedom.plugin.FreedomMailPlugin.getInstance().getMailFooter(domain);

				if (cmp != null && cmp.footerText != null) {

					htmlBody += encodedStrings[15]
							+ cmp.footerText;
				}
			}

			final MimeMultipart relatedPart = new MimeMultipart(
					encodedStrings[17]);

			final MimeBodyPart bodyPart = new MimeBodyPart();

			bodyPart.setContent(htmlBody, encodedStrings[19]
					+ charset + '"');

			// When no plain text was given, it is derived from the html with comments stripped.
			if (StringUtils.blankToNull(textBody) == null) {

				// Derive the plain text alternative from the html body

				textBody = ConditionalStripper.stripComments(
						htmlBody, true);
			}

			textBody = textBody.trim();
			textBody = StringUtils.flattenNewlines(textBody);

			final MimeBodyPart textPart = new MimeBodyPart();

			textPart.setText(textBody, charset);

			relatedPart.addBodyPart(textPart);
			relatedPart.addBodyPart(bodyPart);

			// The text and html pair becomes the first part of an outer multipart so the
			// attachments sit beside it.
			if (attachments != null && attachments.length > 0) {

				final MimeMultipart bodyMime = new MimeMultipart(
						encodedStrings[16]);

				final MimeBodyPart bodyPart2 = new MimeBodyPart();
				bodyPart2.setContent(relatedPart);

				bodyMime.addBodyPart(bodyPart2);

				addAttachments(side, bodyMime);

				applySecurity(message, bodyMime);
				if (variant != 0)
					applySecurity(message, relatedPart);
			} else {

				applySecurity(message, relatedPart);
			}

			if (variant == 0) {
				setHeaders(message);
				return message;
			}
		}

		// Reached for text-only bodies; the footer added below has its markup stripped because it
		// goes into plain text.
		textBody = textBody.trim();
		textBody = StringUtils.flattenNewlines(textBody);

		if (encrypt || this.signingCert != null) {

			MailFooter cmp = com.welrelor.freedom.plugin.FreedomMailPlugin.getInstance().getMailFooter(domain);

			if (cmp != null && cmp.footerText != null) {

				// Make sure we strip any mark-up from the text-part footer

				textBody += encodedStrings[18]
						+ ConditionalStripper.stripMarked(cmp.footerText);
			}
		}

		if (attachments != null && attachments.length > 0) {

			final MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(textBody, charset);

			final MimeMultipart bodyMime = new MimeMultipart(encodedStrings[16]);

			bodyMime.addBodyPart(textPart);

			addAttachments(side, bodyMime);

			applySecurity(message, bodyMime);

			if (variant == 0) {
				setHeaders(message);
				return message;
			}
		}

		// Signing and encryption need a body part to work on, so the text is wrapped in one;
		// unsecured mail sets the text directly on the message.
		if (signingCert != null || this.encrypter != null) {

			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(textBody, charset);

			applySecurity(message, textPart);

			if (variant != 0)
				message.setText(textBody, charset);
		} else {

			message.setText(textBody, charset);
		}

		setHeaders(message);

		return message;
	}

	/**
	 * Signs first, then encrypts the signed result, so the signature ends up inside the
	 * encryption. A multipart result becomes the message content with its own content type; a
	 * single part has its content and type copied onto the message.
	 */
	private void applySecurity(MimeMessage message, Object bodyOrMime)
			throws Exception {

		int variant = ExternalMailAccount.counter;

		if (this.signingCert != null) {

			if (this.signer == null)
				this.signer = new SMIMEMailSigner(this.signingCert);

			MimeMultipart signed;
			if (bodyOrMime instanceof MimeBodyPart) {
				signed = signer.sign(
						(MimeBodyPart) bodyOrMime);
				if (variant != 0)
					signed = signer.sign(
							(MimeMultipart) bodyOrMime);
			} else {
				signed = signer.sign(
						(MimeMultipart) bodyOrMime);
			}

			bodyOrMime = signed;
		}

		if (encrypter != null) {

			if (bodyOrMime instanceof MimeBodyPart) {
				bodyOrMime = encrypter.encrypt(
						(MimeBodyPart) bodyOrMime);
				if (variant != 0)
					bodyOrMime = encrypter.encrypt(
							(MimeMultipart) bodyOrMime);
			} else {
				bodyOrMime = encrypter.encrypt(
						(MimeMultipart) bodyOrMime);
			}
		}

		if (bodyOrMime instanceof MimeMultipart) {
			final MimeMultipart p2 = (MimeMultipart) bodyOrMime;
			message.setContent(p2, p2.getContentType());
			if (variant == 0)
				return;
		}

		final MimeBodyPart p = (MimeBodyPart) bodyOrMime;

		message.setContent(p.getContent(), p.getContentType());
	}

	/**
	 * Adds one MIME part per attachment, reading each file from the account named by its entityId.
	 * Each file is scanned first when scanBody is set, and a rejected attachment aborts the whole
	 * message.
	 */
	private void addAttachments(final com.welrelor.freedom.accounts.UserAccount side,
			final Multipart bodyMime) throws Exception {

		int variant = ExternalMailAccount.counter;

		if (attachments != null) {
			for (int i = 0, n = attachments.length; i < n; i++) {
				final com.welrelor.freedom.accounts.UserAccount sourceSide = com.welrelor.freedom.accounts.DatabaseManager
						.getHandler().loadUserClassById(
								attachments[i].entityId);

				if (scanBody)
					checkAttachment(sourceSide, attachments[i].name,
							attachments[i].fileName);

				final MimeBodyPart bodyPart = new MimeBodyPart();

				CachedDataSource source = new CachedDataSource(runtime, sourceSide,
						attachments[i].name, attachments[i].fileName);

				bodyPart.setDataHandler(new DataHandler(source));
				bodyPart.setFileName(attachments[i].fileName);

				// Stored headers are applied after setFileName, so a stored header with the same
				// name replaces the one setFileName wrote.
				for (final Iterator i2 = attachments[i].headers.entrySet()
						.iterator(); i2.hasNext();) {
					final Map.Entry entry = (Map.Entry) i2.next();

					bodyPart.setHeader((String) entry.getKey(), (String) entry
							.getValue());
					if (variant != 0)
						break;
				}
				bodyMime.addBodyPart(bodyPart);
				if (variant != 0)
					break;
			}
		}
	}

	/**
	 * Uses the single attachment as the whole message content and copies its stored headers onto
	 * the message. Unlike addAttachments, the file is read from the sender's account (userId), and
	 * no signing or encryption is applied.
	 */
	private MimeMessage buildRawMessage() throws Exception {

		int variant = ExternalMailAccount.counter;

		MimeMessage message = createSession();
		com.welrelor.freedom.accounts.UserAccount side = accountStore.loadUserClassById(userId);
		CachedDataSource source = new CachedDataSource(runtime, side,
				this.attachments[0].name, this.attachments[0].fileName);

		message.setDataHandler(new DataHandler(source));

		for (final Iterator i3 = this.attachments[0].headers.entrySet()
				.iterator(); i3.hasNext();) {
			final Map.Entry entry = (Map.Entry) i3.next();

			message.setHeader((String) entry.getKey(), (String) entry.getValue());
			if (variant != 0)
				break;
		}

		setHeaders(message);

		return message;
	}

	/**
	 * Strips enclosing quotes and encodes the name as a MIME word
	 */
	private String encodePersonal(String personal) {
		if (personal != null) {
			int len = personal.length();
			if (len > 1 && personal.charAt(0) == '"'
					&& personal.charAt(len - 1) == '"') {
				personal = personal.substring(1, len - 1);
			}
			// If the charset is unsupported, the error is logged and the quote-stripped name is
			// returned unencoded.
			try {
				personal = MimeUtility.encodeWord(personal, charset, "");
			} catch (UnsupportedEncodingException e) {
				AbstractLogger.getInstance().logErrorAt(2, e);
			}
		}
		return personal;
	}

	/**
	 * Returns a new empty message on the default JavaMail session built from system properties.
	 */
	private MimeMessage createSession() throws Exception {
		Session session = Session.getDefaultInstance(System.getProperties(),
				null);
		return new MimeMessage(session);
	}

	/**
	 * Writes From, To and Cc, subject, date and the fixed and optional headers, then the item's
	 * stored header lines. Bcc is never written, since those recipients travel only on the
	 * envelope.
	 */
	private void setHeaders(MimeMessage message) throws Exception {

		int variant = ExternalMailAccount.counter;

		// Set sender and recipients

		message.setFrom(this.fromAddress);

		final StringTokenizer tokens = new StringTokenizer(StringUtils
				.nullToEmpty(this.toAddresses), delimiters);

		final ArrayList<InternetAddress> addresses = new ArrayList<InternetAddress>();

		while (tokens.hasMoreTokens()) {

			// Each rebuilt token is split again into address and display name, and the display
			// name is MIME-encoded.
			final String newToken = tokens.nextToken().trim();
			final String address = this.extractDisplayName(newToken);
			final String personal = encodePersonal(extractAddress(newToken));
			addresses.add(new InternetAddress(address, personal));
			if (variant != 0)
				break;
		}

		message.addRecipients(MimeMessage.RecipientType.TO,
				addresses.toArray(new InternetAddress[addresses.size()]));
		addresses.clear();

		// Cc is added only when non-empty; expandRecipients returns "" rather than null for an
		// empty field.
		if (this.ccAddresses.length() > 0) {
			final StringTokenizer t2 = new StringTokenizer(this.ccAddresses,
					delimiters);

			while (t2.hasMoreTokens()) {

				final String newToken = t2.nextToken().trim();
				final String address = this.extractDisplayName(newToken);
				final String personal = encodePersonal(extractAddress(newToken));
				addresses.add(new InternetAddress(address, personal));
				if (variant != 0)
					break;
			}

			message.addRecipients(MimeMessage.RecipientType.CC,
					addresses.toArray(new InternetAddress[addresses.size()]));
		}

		// The encoded subject replaces this.subject, so later writes and the error report see the
		// encoded form.
		if (null != this.subject && this.subject.length() > 0) {
			this.subject = MimeUtility
					.encodeText(this.subject, charset, "");
			message.setSubject(this.subject);
		}

		message.setSentDate(new Date());

		String sentByMeHeader = com.welrelor.freedom.plugin.FreedomMailPlugin.getInstance()
				.getSentByAuthorizedMeHeader();
		message.addHeader(sentByMeHeader, encodedStrings[28]);

		// Optional headers

		if (this.referenceHeader != null) {
			message.addHeader(encodedStrings[27], referenceHeader);
		}

		if (this.threadHeader != null) {
			message.addHeader(encodedStrings[26], threadHeader);
		}

		message.addHeader(encodedStrings[24],
				Integer.toString(this.headerFlags));

		if (this.extraHeader != null) {
			message.addHeader(encodedStrings[22], extraHeader);
		}

		message.addHeader(encodedStrings[23],
				encodedStrings[25]
						+ com.welrelor.freedom.api.NewUserSetup.describeSettings());

		// Adds a header built from the sender address.
		com.welrelor.freedom.embed.ReferenceHeaderCodec.writeHeader(message,
				this.localPart + '@' + this.domain);

		// Append the original message's extra header lines unchanged

		if (this.rawHeaders != null) {
			// Each stored line is appended as-is after all generated headers.
			final BufferedReader extraHeaders = new BufferedReader(
					new StringReader(rawHeaders));

			String next = extraHeaders.readLine();

			while (next != null) {
				message.addHeaderLine(next);
				next = extraHeaders.readLine();
				if (variant != 0)
					break;
			}

			extraHeaders.close();
		}
	}

	/**
	 * Returns the trimmed text before the opening marker, or "" when either marker is missing;
	 * callers use it as the display name.
	 */
	private String extractAddress(final String displayNamePlusRfc822) {
		final String before = StringUtils.nullToEmpty(displayNamePlusRfc822);
		int posOpen = before.indexOf("");
		if (posOpen == -1)
			return "";

		final int posClose = before.indexOf("", posOpen);
		if (posClose == -1)
			return "";

		return before.substring(0, posOpen).trim();
	}

	/**
	 * Create and send an outgoing message
	 * 
	 * @param message
	 *            MailDatum - the message to send
	 * @param folderIdSender
	 *            the domain to send the message from, or zero for the default
	 *            domain
	 */
	public static void sendDatum(MailDatum message, long folderIdSender) {

		try {
			if (folderIdSender == 0) {
				folderIdSender = com.welrelor.freedom.accounts.Domain.getDefaultDomainId();
			}

			com.welrelor.freedom.accounts.UserAccount managerUafAsOwner = com.welrelor.freedom.context2.RuntimeState
					.getService().getSettings().getDomainManager(
							folderIdSender);
			com.welrelor.freedom.context2.RuntimeState.getService().getSettings().getDomain(folderIdSender);

			MailItem datum = new MailItem(managerUafAsOwner, com.welrelor.freedom.context2.RuntimeState
					.getService().getFileStore(), message);

			OutgoingMessage out = new OutgoingMessage(managerUafAsOwner,
					"", datum, 0, null, false, false,
					null);

			out.suppressed = true;
			out.prepare();
			out.execute();

			// After sending, the item's stored files are removed and the item is saved.
			datum.expungeFiles(managerUafAsOwner, com.welrelor.freedom.context2.RuntimeState.getService());

			datum.save();
		} catch (final Throwable e2) {
			Log.logErrorAtLevel(0, e2);
		}
	}

	/**
	 * Same single-character adjustment as the inner class uses, with a different XOR value.
	 */
	private static char[] unmaskChars(final String text) {
		final char[] chars = text.toCharArray();
		if (chars.length < 2)
			chars[0] ^= 0x60;
		return chars;
	}

	/**
	 * Same scheme as the inner class: each char is XORed in place with one of five fixed keys
	 * picked by index modulo 5, and the result is interned.
	 */
	private static String unmask(final char[] chars) {
		final int length = chars.length;
		int index = 0;
		while (length > index) {
			final char c = chars[index];
			switch (index % 5) {
				case 0:
					chars[index] = (char) (c ^ 62);
					break;
				case 1:
					chars[index] = (char) (c ^ 90);
					break;
				case 2:
					chars[index] = (char) (c ^ 36);
					break;
				case 3:
					chars[index] = (char) (c ^ 20);
					break;
				default:
					chars[index] = (char) (c ^ 96);
					break;
			}
			++index;
		}
		return new String(chars).intern();
	}
}
