/*
 * Turns a stored message request of a user account into MIME mail and spools it for delivery. The
 * constructor reads settings, then loads the request, expanding To, Cc and Bcc into AccountHolder
 * recipients. Each recipient is marked secure when it is a local user or a community mailbox, and
 * that marking decides whether the message goes to the SMTP spool, the direct-in spool or both.
 * run then writes one master MIME file into a work directory and copies it behind an SMTP envelope
 * and/or behind per-recipient delivery headers. It moves those copies into the spool directories
 * and wakes the daemons that read them. Instance fields are filled once by the constructor and
 * then read by run, and the static fields are reset by every loadSettings call.
 */
package com.welrelor.freedom.account;

import com.welrelor.freedom.datum.BaseAttachment;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.mail.DirectInDaemon;
import com.welrelor.freedom.mail.SmtpDaemon;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.datum2.MessageDatum;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.services.MailService;
import com.welrelor.freedom.services.VirusScanner;
import com.welrelor.mail.AddressParser;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.RandomStrings;
import com.welrelor.mail.encoding.Base64Codec;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.TextUtil;
import com.welrelor.util.ThrowingRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Implements ThrowingRunnable so a caller can construct an instance and then invoke run, as
 * sendPostmasterMail does; all address checks and attachment copying happen in the constructor,
 * before run.
 */
public class MailSender implements ThrowingRunnable {
	
	/**
	 * Set by appendAddress when a recipient is outside, or for every recipient when
	 * internalDelivery is on; makes run write an SMTP envelope file.
	 */
	private boolean smtpRequired;
	/**
	 * Set by appendAddress for a secure recipient while internalDelivery is off; makes run write
	 * one direct-in file per secure recipient.
	 */
	private boolean directRequired;
	/**
	 * AccountHolder entries for every To, Cc and Bcc address in order; sendEnvelope and run read
	 * their secure, host and username fields.
	 */
	private ArrayList recipients = new ArrayList();
	private String charset;
	private boolean checkRecipients;
	

	/**
	 * Copied from MailService.useEmbeddedPop3; when true, secure recipients are also routed
	 * through SMTP, and sendEnvelope writes RCPT TO for every recipient.
	 */
	private boolean internalDelivery;

	private String returnPathPrefix;
	private String deliveredToPrefix;
	private SpoolPaths smtpSettings;
	private SpoolPaths directInSettings;
	private static String footerText;

	/**
	 * When true, loadRequest appends footerText to every body; being public and static, it applies
	 * to all instances.
	 */
	public static boolean appendFooter = true;
	
	
	static {
		// The stored text is reversed and then Base64-decoded when the class loads; the result
		// becomes footerText.
		footerText = "t92Yuc3but2clRmL3d3dv8iOwRHdopgclZnclNHIu9Wa0FmcvJWYsx2bjBiJgwWah1GIlVmcGBSLgUGdpxEI39mTrNXZEByZul2c1BCduV2cgMXY3BSZnF2czVWbgMXaoRlCt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLt0SLtogC";
		StringBuffer buffer = new StringBuffer(footerText);
		buffer.reverse();
		footerText = Base64Codec.decode(buffer.toString());
	}
	
	
	/**
	 * Utility method to send a message to the 'postmaster@'  address of the
	 * domain of the user.
	 * @param message Message to send
	 * @param accountId ID of the account sending the message
	 */
	public static void sendPostmasterMail(MailMessage message, long accountId) throws Exception{
		
		UserAccount account = ServiceRegistry.getContext().getSecurityManager().findUserById(accountId);
		UserDomain domain = ServiceRegistry.getContext().getSecurityManager().findUserDomainByKey(accountId);
		
		MessageDatum datum = new MessageDatum(account, ServiceRegistry.getContext().getResourceStore(), message);
				
		try {
			// The postmaster address becomes the envelope recipient, which run writes into the
			// SMTP envelope and the Return-Path line; a null charset selects Mail.OutputCharset.
			MailSender sender = new MailSender(account, "postmaster@" + domain.getName4(), datum, null);
		
			sender.run();
		} finally {
		
		
			// The datum is deleted even when construction or sending throws.
			datum.delete();
		}
	}

	
	/**
	 * Appends CRLF and writes to whichever stream run last assigned to output; the bytes use the
	 * platform default charset.
	 */
	private void writeLine(String line) throws IOException {
		line += "\r\n";
		output.write(line.getBytes());
	}
	
	private String extractDisplayName(String address) {
		
		int index = address.indexOf("<");
		if (index == -1) return "";
		if (address.indexOf(">", index) == -1) return "";
		
		return address.substring(0, index).trim();
	}
	

	/**
	 * Writes the lines that precede the message copy in the SMTP spool file: the account id, the
	 * envelope recipient, one RCPT TO line per recipient that leaves through SMTP, then DATA; run
	 * appends the master message right after them.
	 */
	private void sendEnvelope() throws Exception {
		
		writeLine(Long.toString(this.accountId));
		writeLine(this.envelopeRecipient);
		
		for (Iterator iter = recipients.iterator();iter.hasNext();) {
			AccountHolder holder = (AccountHolder)iter.next();
			// Matches the routing in appendAddress: outside recipients always get a line, and
			// secure ones only when internalDelivery sends everything through SMTP.
			if (!holder.secure || this.internalDelivery) {
				String line = "RCPT TO:" + holder.host;
				writeLine(line);
			}
		}
		writeLine("DATA");
		
	}
	
	/**
	 * Prefixes each direct-in copy with Return-Path: <envelope recipient> and Delivered-To: the
	 * recipient's full address, using the prefixes read in loadSettings.
	 */
	private void writeHeaders(String userAccount) throws Exception {
		
		String returnPath = this.returnPathPrefix + '<' + this.envelopeRecipient + '>';
		writeLine(returnPath);
		
		String deliveredTo = this.deliveredToPrefix + userAccount;
		writeLine(deliveredTo);
	}


	// Creates the message with its headers set; the caller adds the body.
	private MimeMessage createHeaderMessage() throws Exception {
		
		MimeMessage message = new MimeMessage( Session.getDefaultInstance(System.getProperties(), null) );
		
		String addr = this.sender;
		String personal = this.extractDisplayName(sender);
		personal = this.encodePersonal(personal);
		
		addr = extractAddress(addr);
		
		InternetAddress addressFrom = new InternetAddress(addr, personal);
		message.setFrom(addressFrom);
		
		// Reads the expanded list, whose entries appendAddress wrote as name <address>, so each
		// token splits back into a display name and an address.
		StringTokenizer tokens = new StringTokenizer(this.toList, addressSeparators);
		while (tokens.hasMoreTokens()) {
			addr = tokens.nextToken().trim();
			
			personal = extractDisplayName(addr);
			personal = this.encodePersonal(personal);
			
			addr = extractAddress(addr);
			
			message.addRecipient(Message.RecipientType.TO, new InternetAddress(addr, personal));
		}
		
		// The expanded Cc list is empty, never null, when no Cc was given. Bcc addresses are never
		// written to headers; they reach delivery only through the recipients list.
		if (ccList.compareTo("") != 0) {
			tokens = new StringTokenizer(this.ccList, addressSeparators);
			while (tokens.hasMoreTokens()) {
				addr = tokens.nextToken().trim();
				
				personal = extractDisplayName(addr);
				personal = this.encodePersonal(personal);
				
				addr = extractAddress(addr);
				
				message.addRecipient(Message.RecipientType.CC, new InternetAddress(addr, personal));
			}
		}
		
		// encodeText leaves plain ASCII text as it is and Q-encodes other text in charset; the
		// subject field keeps the encoded form.
		if (subject != null && subject.length() > 0) {
			subject = MimeUtility.encodeText(subject, charset, "Q");
			message.setSubject(subject);
		}
		
		message.setSentDate(new Date());
		
		return message;
	}
	
	/**
	 * Strips one pair of surrounding double quotes, then Q-encodes the name as a MIME word in
	 * charset. If the charset is unsupported, the error is logged and the unencoded name is kept;
	 * a null name is returned as null.
	 */
	private String encodePersonal(String personal) {
		
		if (personal != null) {
			
			// We remove the quotation marks surrounding the display name, if any.
			int len = personal.length();
			if (len > 1) {
				if (personal.charAt(0) == '\"' && personal.charAt(len - 1) == '\"') {
					
					personal = personal.substring(1, len - 1);
				}
			}

			try {
				personal = MimeUtility.encodeWord(personal, charset, "Q");
			} catch (UnsupportedEncodingException e) {
				LeveledLogger.getInstance().log(2, e);
			}
		}
		
		return personal;
	}
	
	/**
	 * Puts the body text in the first part, then adds one part per attachment, read through
	 * AttachmentDataSource from the account's resource store by key and named with its display
	 * name.
	 */
	private MimeMessage buildMultipartMessage() throws Exception {
		
		int numAttachments = attachments.length;
		
		MimeMessage message = createHeaderMessage();

		MimeBodyPart body = new MimeBodyPart();
		body.setText(this.bodyText, charset);
		Multipart multi = new MimeMultipart();
		multi.addBodyPart(body);
		
		ServerContext ctx = ServiceRegistry.getContext();
		UserAccount account = accountDirectory.findUserByKey(accountId);
		
		for (int a = 0;a < numAttachments;a++) {
			MimeBodyPart child = new MimeBodyPart();
			
			// key is the resource store path and value is the display name, as loadRequest filled
			// them; when removeAfterSend is set, key names the per-message copy.
			AttachmentDataSource dataSource = new AttachmentDataSource(ctx, account, attachments[a].key, attachments[a].value);

			DataHandler dh = new DataHandler(dataSource);
			
			child.setDataHandler(dh);
			
			child.setFileName(attachments[a].value);
			
			multi.addBodyPart(child);
		}
		
		message.setContent(multi);
		return message;
	}
	
	private MimeMessage buildTextMessage() throws Exception {
		
		MimeMessage message = createHeaderMessage();
		
		message.setText(this.bodyText, charset);
		
		return message;
	}

	/**
	 * Moves a spool file into dir, making dir first when it is missing.
	 */
	private static void moveInto(File file, File dir) throws Exception {
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new Exception("Could not create directory: " + dir.getAbsolutePath());
			}
		}
		// renameTo returns false rather than throwing, so a failed move is turned into an
		// exception; the file then stays in the work directory for run's cleanup.
		if (!file.renameTo(new File(dir, file.getName()))) {
			throw new Exception("Could not move file into: " + dir.getAbsolutePath());
		}
	}

	/**
	 * Does nothing unless appendAddress marked at least one route. All file names share workName,
	 * made of hex milliseconds, an underscore, four random characters and .eml. For example,
	 * millis 255 gives ff_<random>.eml, so the master is workff_..., the SMTP copy smtpff_..., and
	 * each direct copy qmail<x>_ff_....
	 */
	public void run() throws Exception {
		
		FileInputStream input = null;
		File dest = null;
		File qmailInput = null;
		File smtpFile = null;
		try {

			if (this.directRequired || this.smtpRequired) {
				
				// The message is first written to the work directory
				File destParent = new File(this.smtpSettings.getPath(3));
				if (!destParent.exists()) {
					if (!destParent.mkdirs()) {
						throw new Exception("Could not create directory: " + destParent.getAbsolutePath());
					}
				}
				
				
				String tail = "_" + RandomStrings.generate(4);
				String workName = Long.toHexString(System.currentTimeMillis()) + tail + ".eml";
				String smtpName = "work"+workName;
				dest = new File(destParent, smtpName);
				this.output = new FileOutputStream(dest);
				
				
				// This is the master file
				MimeMessage mimeMessage;
				if (this.attachments != null && this.attachments.length > 0) {
					
					mimeMessage = buildMultipartMessage();
				} else {
					
					mimeMessage = buildTextMessage();
				}
				
				// saveChanges fills in MIME headers such as Content-Type and Message-ID from the
				// content before writeTo serializes it.
				mimeMessage.saveChanges();

				mimeMessage.writeTo(this.output);
				this.output.flush();
				this.output.close();
				
				if (this.smtpRequired) {
					smtpFile = new File(destParent, "smtp"+workName);
					this.output = new FileOutputStream(smtpFile);
					this.sendEnvelope();
					// The master file is copied byte for byte after the envelope lines.
					input = new FileInputStream(dest);
					StreamCopier.getInstance().copy(input, this.output);
					this.output.close();
					input.close();
					
					// Move the envelope file into the SMTP spool directory
					moveInto(smtpFile, new File(this.smtpSettings.getPath(0)));
					// Nulling marks the copy as handed to the spool, so the finally block deletes
					// only copies that never arrived there.
					smtpFile = null;
					
					// The daemon is woken only after the move, so it finds a complete file.
					SmtpDaemon.wakeUp();
				}
				
				if (this.directRequired) {
					
					// x counts every recipient, secure or not, so file names stay distinct. For
					// example, recipients outside, local, local give qmail1_ and qmail2_.
					int x = 0;
					for (Iterator iter = this.recipients.iterator();iter.hasNext();x++) {
						AccountHolder account = (AccountHolder)iter.next();
						if (account.secure) {
							
							qmailInput = new File(destParent, "qmail"+x+'_'+workName);
							this.output = new FileOutputStream(qmailInput);
							this.writeHeaders(account.username);
							input = new FileInputStream(dest);
							StreamCopier.getInstance().copy(input, this.output);
							this.output.close();
							input.close();
							
							moveInto(qmailInput, new File(this.directInSettings.getPath(0)));
							qmailInput = null;
						}
					}
					
					DirectInDaemon.getinstance().wakeUp();
				}
			}
			
		} finally {
			// Runs on success and failure alike: it closes open streams, deletes the master (which
			// is never spooled itself) and deletes any copy left in the work directory.
			if (input != null) input.close();
			if (this.output != null) this.output.close();

			if (dest != null && dest.exists()) dest.delete();
			if (smtpFile != null && smtpFile.exists()) smtpFile.delete();
			if (qmailInput != null && qmailInput.exists()) qmailInput.delete();
			
			// Removes the attachment copies that loadRequest made for a message with no parent,
			// whether or not sending worked.
			if (this.removeAfterSend && attachments != null) {
				UserAccount account = accountDirectory.findUserByKey(accountId);
				for (int a = 0;a < attachments.length;a++) {
					String attachKey = attachments[a].key;
					serviceLocator.getResourceStore().removeResource(account, attachKey);
				}
			}
		}
	}

	private OutputStream output;
	private AccountPair[] attachments;
	/**
	 * Static, so it is shared by all instances and reassigned by every loadSettings call.
	 */
	private static ServerContext serviceLocator;
	private static String spoolDirectory;
	
	private String bodyText;
	private String subject;
	private String sender;
	private String toList;
	private String ccList;
	private String bccList;
	private String envelopeRecipient;
	
	/**
	 * Called once from the constructor: copies the request fields, rejects a To field that
	 * normalizes to empty, builds the body, expands and checks all recipients, and prepares the
	 * attachment keys.
	 */
	private void loadRequest() throws Exception {
		
		this.sender = this.mailRequest.getFrom();
		this.toList = this.mailRequest.getTo();
		
		if (TextUtil.normalize(this.toList).length() == 0) {
			throw new LocalizedException("No recipient in the 'to' field");
		}
		
		this.ccList = this.mailRequest.getCc();
		this.bccList = this.mailRequest.getBcc();
		this.subject = this.mailRequest.getSubject();
		
		UserAccount account = accountDirectory.findUserByKey(accountId);
		this.bodyText = this.mailRequest.getHtmlBody(account, serviceLocator.getResourceStore());
		
		// When VirusScanner.scanAllowed is set, the user's domain.mail/webmailfooter preference,
		// if present, goes after the body on a new line; footerText then follows when appendFooter
		// is on.
		if (VirusScanner.scanAllowed) {
			String mailFooter = (String)serviceLocator.invokeService("UserPref", "getUserPreference", account.getUserEntry()
							, "domain.mail", "webmailfooter");

			if (mailFooter != null) {
				this.bodyText = this.bodyText + "\r\n" + mailFooter;
			}
		}
		if (appendFooter) {
			this.bodyText += footerText;
		}
		
		expandRecipients();
		
		int count = this.mailRequest.getAttachmentCount();
		// A parent id of 0 marks a message that is kept in no folder.
		this.removeAfterSend = this.mailRequest.getParentId() == 0;
		
		if (count > 0) {
			this.attachments = new AccountPair[count];
			int a = 0;
			for (Iterator iter = this.mailRequest.getChildren().iterator();iter.hasNext();) {
				BaseAttachment attachment = (BaseAttachment)iter.next();
				String key = attachment.getInternalFilePath();
				String display = attachment.getDisplayName();
				if (this.removeAfterSend) {
					// A message kept in no folder may be deleted before it is sent, so its files are
					// copied first; the copies are removed after sending.
					UserAccount owner = accountDirectory.findUserByKey(accountId);
					// The copy key appends the record id in hex; for example, key a.pdf with
					// record id 26 becomes a.pdf.1a.
					String nodeKey = key + '.' + Long.toHexString(this.mailRequest.getRecordId());
					serviceLocator.getResourceStore().copyResource(owner, key, owner, nodeKey);
					key = nodeKey;
				}
				this.attachments[a++] = new AccountPair(this, key, display);
			}
		}
	}
	
	private void expandRecipients() throws Exception {
		// Expanding early detects addresses that are not permitted

		this.toList = expandAddresses(this.toList);
		this.ccList = expandAddresses(this.ccList);
		// Bcc is expanded like the other lists, so its recipients are checked and routed too.
		this.bccList = expandAddresses(this.bccList);

	}
	
	/**
	 * Expands folder references through the MailService, then parses the result. A list containing
	 * @ goes through AddressParser, while a list without one, or one the parser rejects, is split
	 * on addressSeparators with blank tokens skipped. Each address then goes through
	 * appendAddress, which validates it, routes it and re-joins it.
	 */
	private String expandAddresses(String address) throws Exception {
		
		UserAccount account = accountDirectory.findUserByKey(accountId);
		address = (String)serviceLocator.invokeService("MailService", "expandFoldersInAddress", account.getUserEntry(), address);
		
		boolean useInternetAddress = address.indexOf('@') == -1;
		AccountHolder holder;
		StringBuffer buf = new StringBuffer();
		boolean first = true;
		if (!useInternetAddress) {
			try {
				InternetAddress[] addresses = AddressParser.parse(address);
				for (int a = 0;a < addresses.length;a++) {
					
					holder = new AccountHolder(this, null);
					holder.host = addresses[a].toString();
					holder.username = addresses[a].getAddress();
					appendAddress(buf, first, holder);
					first = false;
				}
			} catch (Throwable t) {
				LeveledLogger.getInstance().log(2, t);
				// The parser failed, so the partial output is dropped and the list is split on the
				// separators instead.
				buf = new StringBuffer();
				first = true;
				useInternetAddress = true;
			}
		}
		if (useInternetAddress) {
			// Fall back to splitting the list on the configured separators
			StringTokenizer st = new StringTokenizer(address, addressSeparators);
			String token;
			while (st.hasMoreTokens()) {
				token = st.nextToken().trim();
				if (token.length() > 0) {
					holder = new AccountHolder(this, null);
					holder.host = token;
					holder.username = extractAddress(holder.host);
					appendAddress(buf, first, holder);
					first = false;
				}
			}
		}
		
		// smtpRequired carries over between the To, Cc and Bcc calls, so an outside recipient in
		// any list triggers this error when SMTP is off.
		if (this.smtpRequired && !smtpEnabled) {
			throw new LocalizedException("This system is not configured to send emails outside");
		}
		
		return buf.toString();
	}
	
	private String extractAddress(String address) {
		
		int index = address.indexOf("<");
		if (index == -1) return address;
		int index2 = address.indexOf(">", index);
		if (index2 == -1) return address;
		return address.substring(index+1, index2).trim();
	}
	
	/**
	 * Classifies one address, sets its route flag, records the holder and appends name <address>
	 * to buf, preceded by ' , ' except for the first entry.
	 */
	private void appendAddress(StringBuffer buf, boolean first, AccountHolder holder) throws Exception {
		
		// Without an @ sign the address is a local user of the sender's domain
		int index = holder.username.indexOf('@');
		if (index == -1) {
			holder.secure = true;
			
			String alias = holder.username;
			String result = (String)serviceLocator.invokeService("MailAlias", "resolveAlias", domainName, alias);
			if (result != null) alias = result;
			
			UserDomain domain = accountDirectory.findUserDomainByKey(domainId);
			if (this.checkRecipients) {
				if (!accountDirectory.isValidLogin(alias, domain.getName4())) {
					throw new LocalizedException("No user found for {0}", new Object[] { holder.username });
				}
			}
			String fullAddress = holder.username + '@' + domain.getName4();
			holder.username = fullAddress;
			holder.host = holder.username;
		
		} else {
			
			// It's a community address or an external address
			
			try {
				// We are checking for malformed addresses
				new InternetAddress(holder.username);
			} catch (AddressException ae) {
				throw new LocalizedException("Malformed address: {0}", new Object[] { holder.username });
			}
			
			// The part after @ is lower-cased and looked up as a community; a community mailbox
			// counts as secure like a local user, and any other domain stays outside.
			String domainName = holder.username.substring(index + 1).toLowerCase();
			if (accountDirectory.existsCommunity(domainName)) {
				holder.secure = true;
				
				String mailboxName = holder.username.substring(0, index).toLowerCase();
				
				
				String alias = mailboxName;
				String result = (String)serviceLocator.invokeService("MailAlias", "resolveAlias", domainName, alias);
				if (result != null) alias = result;
				
				if (this.checkRecipients) {
					if (!accountDirectory.isValidLogin(alias, domainName)) {
						throw new LocalizedException("No user found for {0}", new Object[] { holder.username });
					}
				}
			}
		}

		// An outside recipient needs the send_emailoutside feature on the sender's account.
		if (!holder.secure) {
			// Sending to the outside requires the corresponding feature
			UserAccount account = accountDirectory.findUserByKey(accountId);
			account.checkFeature("send_emailoutside");
		}

		
		// Secure recipients go to direct-in unless internalDelivery is on; every other recipient
		// goes to SMTP.
		if (holder.secure && !internalDelivery) {
			directRequired = true;
		} else {
			smtpRequired = true;
		}
		recipients.add(holder);
		if (!first) buf.append(" , ");
		index = 0;
		buf.append(extractDisplayName(holder.host));
		buf.append(" <");
		buf.append(holder.username);
		buf.append('>');
	}
	
	
	/**
	 * True when the request has no parent; in that case loadRequest copies the attachments and run
	 * removes the copies.
	 */
	boolean removeAfterSend;
	private DomainDao accountDirectory;
	
	/**
	 * Read from Mail.SMTP.use; being static, it is reset for every instance by each loadSettings
	 * call.
	 */
	static boolean smtpEnabled;
	
	private String addressSeparators;
	
	private long domainId;
	private String domainName;

	private long accountId;
	private MessageDatum mailRequest;

	
	/**
	 * Order matters: loadSettings must supply the separators, services and spool paths, and
	 * domainName must be set, before loadRequest expands and checks the recipients. A null
	 * overrideCharset selects the Mail.OutputCharset property.
	 */
	public MailSender(UserAccount account, String envelopeRecipient, MessageDatum mailRequest, String overrideCharset) throws Exception {
		loadSettings();
		
		if (overrideCharset == null) charset = ServiceRegistry.getContext().getProperties().getProperty("Mail.OutputCharset");
		else charset = overrideCharset;
		
		this.mailRequest = mailRequest;
		this.envelopeRecipient = envelopeRecipient;

		this.accountId = account.getId();
		this.domainId = account.getDomainId();
		
		this.domainName = serviceLocator.getSecurityManager().findUserDomainByKey(this.domainId).getName4();
		
		this.internalDelivery = MailService.useEmbeddedPop3;
		
		this.loadRequest();
	}

	/**
	 * Reads configuration into both instance and static fields; the Delivered-To and Return-Path
	 * prefixes and the recipient check fall back to the defaults shown when unset.
	 */
	public void loadSettings() throws Exception {
		serviceLocator = ServiceRegistry.getContext();
		ConfigProperties config = serviceLocator.getProperties();
		
		this.addressSeparators = config.getProperty("Mail.AddressSeparators");
		smtpEnabled = config.getBoolean("Mail.SMTP.use");
		
		accountDirectory = serviceLocator.getSecurityManager();
		this.directInSettings = new SpoolPaths(config, "Mail.DirectIn");
		this.smtpSettings = new SpoolPaths(config, "Mail.SMTP");
		spoolDirectory = this.smtpSettings.getPath(0);
		this.deliveredToPrefix = config.getString("Mail.DirectIn.RecipientPrefix", "Delivered-To: ");
		this.returnPathPrefix = config.getString("Mail.DirectIn.ReturnPathPrefix", "Return-Path: ");
		
		// When false, local and community recipients are accepted without checking that the login
		// exists.
		this.checkRecipients = config.getBooleanDefault("Mail.SMTP.CheckInternalRecipientExistence", true);
	}
}
