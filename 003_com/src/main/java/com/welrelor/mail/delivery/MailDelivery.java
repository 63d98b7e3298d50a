/*
 * Delivers one spooled message. The constructor reads the spool entry and, when enabled, runs it
 * past an external SMTP filter. It then sorts the envelope recipients and any configured BCC
 * copies into RecipientGroup buckets and runs the virus, attachment and body filters. Finally it
 * writes one copy per local recipient and one queue entry per group with remote recipients.
 * addRecipients and addRecipient fill the shared group list, the local/remote flags and
 * recipientDomains, which filterAttachments reads, so recipients must be collected before
 * scanning. A Throwable copies the spool file into store directory 10, and the finally block
 * deletes the spool file.
 */
package com.welrelor.mail.delivery;

import com.welrelor.directory.DirectoryConfig;
import com.welrelor.freedom.service.VirusScanService;
import com.welrelor.mail.MailFile;
import com.welrelor.mail.MailUtil;
import com.welrelor.mail.SmimeMailParser;
import com.welrelor.mail.delivery.io.Envelope;
import com.welrelor.mail.delivery.io.MailAddress;
import com.welrelor.mail.delivery.io.SpoolMessage;
import com.welrelor.mail.mime.SmtpClient2;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ConditionalStripper;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Log;
import com.welrelor.util.RandomUtil;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StreamUtils;
import com.welrelor.util.StringUtils;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.ParseException;

class MailDelivery {

	/**
	 * The spool entry being delivered; its stream is reopened for every local copy, queue entry
	 * and scan.
	 */
	private SpoolMessage mailFile;
	/**
	 * Envelope of the entry. The constructor changes its message id per group and its recipient
	 * list before each remote queue save, so later reads see the changed values.
	 */
	private Envelope mailInfo;
	private MailServer context;

	/**
	 * Set only when the message passes the filter step; compared case-insensitively with recipient
	 * domains to choose between the internal and external footer.
	 */
	private String senderDomain;
	/**
	 * Host names already looked up by addBccAddress, so each name gets one getAllBcc lookup per
	 * delivery.
	 */
	private HashSet seenAddresses = new HashSet();
	/**
	 * Extra recipients from the BCC configuration, created on the first hit and passed to
	 * addRecipients after the envelope recipients.
	 */
	private HashSet bccAddresses;
	private MailFooter domainFooter = null;

	/**
	 * Set by addRecipient and read by filterAttachments to decide which filter directions run.
	 */
	private boolean hasLocalRecipient;
	private boolean hasRemoteRecipient;
	/**
	 * Domains of recipients judged local; each one is passed to the local attachment and body
	 * filters.
	 */
	private Set recipientDomains = new HashSet();

	/**
	 * Shared group for recipients that get the sender domain footer, created on first use.
	 */
	private RecipientGroup domainRecipients;
	/**
	 * Shared group for recipients with neither a list expansion nor a footer.
	 */
	private RecipientGroup defaultRecipients;
	/**
	 * Groups in creation order. The constructor delivers them in this order, and the first group
	 * keeps the original message id.
	 */
	private List recipientGroups = new ArrayList(1);

	/**
	 * Returned by filterAttachments when no filter reports a hit; the constructor reads null as no
	 * hit.
	 */
	private Pop3Flags scanResult = null;

	/**
	 * Marks addresses that come from the BCC configuration; it adds no behaviour to MailAddress.
	 */
	private class BccAddress extends MailAddress {
		BccAddress(String address) throws ParseException {
			super(address);
		}
	}

	/**
	 * Recipients that receive the same rewritten copy. options holds the reply-to and footer. Both
	 * maps are keyed by the lower-cased address string with the MailAddress as value, and each is
	 * created when its first address arrives.
	 */
	private class RecipientGroup {
		ExtraHeaders options = new ExtraHeaders();
		HashMap localRecipients;
		HashMap remoteRecipients;
	}

	/**
	 * Looks the footer up once while a sender domain is known; a null lookup result is retried on
	 * the next call.
	 */
	private MailFooter getDomainFooter() {
		if (domainFooter == null && senderDomain != null) {
			domainFooter = context.host.getMailFooter(senderDomain);
		}
		return domainFooter;
	}

	MailDelivery(SpoolFileSource tag) throws Exception {
		// When MailServer.breakLoops is set, the recipient and group loops below stop after their
		// first item, and the filter and bounce branches take different paths.
		boolean t$ = MailServer.breakLoops;
		File spoolFile = tag.getFile();
		this.context = MailServer.getInstance();

		try {
			FileCache cache = context.messageStore;
			this.mailFile = cache.readEntry(spoolFile);
			this.mailInfo = this.mailFile.getInfo();
			boolean ok = true;

			// The external filter runs only for a non-empty sender and only when the queue manager
			// enables it.
			MailAddress replyPath = mailInfo.getSender();
			if (replyPath != null
					&& replyPath.toString().length() > 0
					&& context.queueManager.filterEnabled) {

				// Any non-null answer stops delivery; only whether a report goes out differs.
				String error = filterMessage();
				if (error != null) {
					ok = false;
					// this filter answer gets no report
					if (error.equals(encodedStrings[20])) {
						if (t$) {
							ReportMailer.sendReport(this.mailFile, error, mailInfo.getRecipients());
							ok = false;
						}
					}
					else {
						// send report, the message is not delivered
						ReportMailer.sendReport(this.mailFile, error, mailInfo.getRecipients());
						ok = false;
					}
				}
			}

			// Counts the groups handled so far. Every group after the first gets a suffix of -1,
			// -2 and so on.
			int agent = 0;

			if (ok) {
				if (replyPath != null) {
					// Set before recipients are added, since the footer choice in addRecipients
					// compares recipient domains against it.
					senderDomain = replyPath.getDomain();
					// collect the bcc address configured for the sender
					addBccAddress(replyPath.toString().toLowerCase());
				}

				MailAddress replyTo = mailInfo.getReplyTo();
				// collect the bcc address configured for Reply-To unless it equals the sender
				if (replyTo != null) {
					boolean differ = true;
					if (replyPath != null) {
						if (replyPath.toString().equals
											(replyTo.toString())) {
							differ = false;
						}
					}
					if (differ) {
						addBccAddress(replyTo.toString().toLowerCase());
					}
				}

				// Captured before the loop because the id is changed per group. For id abc the
				// groups get abc, abc-1, abc-2, never a suffix stacked on an earlier one.
				String fileName = mailInfo.getMessageId();
				// Envelope recipients are added with BCC collection on, so their configured BCC
				// addresses reach bccAddresses before the next call. The BCC addresses are added
				// with it off, so they pull in no further ones.
				addRecipients(mailInfo.getRecipients(), true);

				if (bccAddresses != null) {
					addRecipients(this.bccAddresses, false);
				}

				// Scanning runs after recipient collection because filterAttachments reads
				// hasLocalRecipient, hasRemoteRecipient and recipientDomains.
				if (context.host.useVirusScanOrFiltering()) {

					Pop3Flags result = filterAttachments();

					if (result != null) {
						bounce:
						{
							// With enabled set, the bounce depends on the virus scan service
							// setting. Without breakLoops the block ends after that bounce.
							if (result.enabled) {
								if (!VirusScanService.getInstance()
													.isMailBackToSender()) {
									break bounce;
								}
								sendBounceTo(result.label);
								if (!t$) {
									break bounce;
								}
							}
							// send bounce if user wants bounces on normal error
							if (result.secure) {
								// With breakLoops set, an enabled result that was already bounced
								// also reaches this check.
								if (context.host.sendBounceOnNormalError()) {
									sendBounceTo(result.label);
								}
							}
						}
					}

					if (result != null) {

						// A filter hit copies the spool file into store directory 11, logs the
						// message id, remote address, sender, copy path and result label, then
						// drops the message. The finally block still deletes the spool file.
						File target = cache.copyIntoDir(spoolFile, 11);
						StringBuffer buffer = new StringBuffer();
						buffer.append(encodedStrings[18]);
						buffer.append(mailFile.getInfo().getMessageId());
						buffer.append(encodedStrings[26]);
						buffer.append(mailFile.getInfo().getRemoteAddress());
						buffer.append(encodedStrings[24]);
						buffer.append(mailFile.getInfo().getSender());
						buffer.append(encodedStrings[28]);
						buffer.append(target.getAbsolutePath());
						buffer.append(encodedStrings[31]);
						buffer.append(result.label);
						AbstractLogger log = AbstractLogger.getInstance();
						log.logMessageAt(3, buffer.toString());

						// drop message now
						return;
					}
				}

				Iterator it = recipientGroups.iterator();
				while (it.hasNext()) {

					RecipientGroup group = (RecipientGroup) it.next();
					File tmpFile = null;
					boolean tmpFileCreated = false;

					// When the envelope disables BCC, the group's footer is cleared before its
					// headers are applied.
					if (mailInfo.isBccDisabled()) {
						group.options.setFooter(null);
					}

					try {

						// A temp copy is made only when the group has headers and applyTo reports
						// a change; otherwise recipients read from the spool entry.
						if (group.options.hasHeaders()) {

							MimeMessage jmm = mailFile.createMimeMessage(
										ReportMailer.createSession());

							try {

								if (group.options.applyTo(jmm)) {

									// Created in the default temp directory; the outer finally
									// deletes it even when the write below fails.
									tmpFile = File.createTempFile(encodedStrings[32],
															encodedStrings[27]);
									try {
										mailFile.writeTo(tmpFile);
										tmpFileCreated = true;
									}
									catch (Exception e) {
										// A failed write leaves tmpFileCreated false, so the group
										// falls back to the spool stream.
										Log.logLevel(2, encodedStrings[22]);
									}
								}

							}
							finally {
								if (!tmpFileCreated) {
									mailFile.release();
								}
							}
						}

						if (agent > 0) {
							mailInfo.setMessageId(fileName + '-' + agent);
						}
						agent += 1;

						if (group.localRecipients != null) {
							// Each local copy is named after the group's id plus a running index.
							// Two local recipients of the second group get abc-1-0 and abc-1-1.
							int recipId = 0;
							Iterator it2 = group.localRecipients.values().iterator();
							while (it2.hasNext()) {

								InputStream in = null;
								try {
									// A new stream is opened for each recipient and closed in the
									// finally block below.
									if (tmpFileCreated) {
										in = new FileInputStream(tmpFile);
									}
									else {
										in = mailFile.openStream();
									}
									String msgName = mailInfo.getMessageId() + '-'
																+ recipId;
									MailAddress toAddr = (MailAddress) it2.next();
									cache.writeTempAndNotify(toAddr.getUser(), toAddr.getDomain(),
															in, msgName);
									recipId += 1;
									String core = encodedStrings[29] + mailInfo.getMessageId()
													+ encodedStrings[25] + toAddr.toString();
									AbstractLogger.getInstance().logMessageAt(150,
														core);
								}
								finally {
									StreamUtils.closeQuietly(in);
								}
								if (t$) {
									break;
								}
							}
						}

						if (group.remoteRecipients != null) {

							InputStream in = null;
							try {
								if (tmpFileCreated) {
									in = new FileInputStream(tmpFile);
								}
								else {
									in = mailFile.openStream();
								}
								// Replaced before the queue save, so each group's queue entry
								// lists only its own remote addresses.
								mailInfo.setRecipients(group.remoteRecipients.values());

								// Saved into store directory 0, then the SMTP server is woken.
								cache.saveEntry(0, mailInfo, in);
								String info = encodedStrings[29] + mailInfo.getMessageId()
												+ encodedStrings[23];
								AbstractLogger.getInstance().logMessageAt(152,
														info);

								context.smtpServer.wakeUp();
							}
							finally {
								StreamUtils.closeQuietly(in);
							}
						}
					}
					finally {
						if (tmpFile != null) {
							// A file that cannot be deleted is only logged and does not stop the
							// remaining groups.
							if (!FileUtils.deleteWithRetry(tmpFile)) {
								Log.logLevel(0, encodedStrings[9]
													+ tmpFile.getAbsolutePath());
							}
						}
					}
					if (t$) {
						break;
					}
				}
			}
		}
		catch (Throwable t) {
			// Copies already written for earlier groups stay in place. The spool file is copied
			// into store directory 10 and the copy's path is logged; a failure while copying is
			// only logged.
			AbstractLogger.getInstance().logErrorAt(0, t);

			try {
				FileCache cache = context.messageStore;
				cache = context.messageStore;
				File failures = cache.copyIntoDir(spoolFile, 10);
				AbstractLogger.getInstance().logMessageAt(0,
								encodedStrings[30] + failures.getAbsolutePath());
			}
			catch (Throwable t2) {
				AbstractLogger.getInstance().logErrorAt(0, t2);
			}
		}
		finally {
			// Runs on every path, including the early return after a filter hit. Resources are
			// released first, then the spool file is deleted, and a failed delete is logged.
			MailServer.getInstance().host.releaseResources();
			if (spoolFile != null && spoolFile.exists() &&
			              !FileUtils.deleteWithRetry(spoolFile)) {
				AbstractLogger.getInstance().logMessageAt(0,
					encodedStrings[9] + spoolFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Mailing list addresses expand into a new group of their members. Other addresses join the
	 * footer group or the default group. applyFooter only switches on BCC collection for each
	 * address.
	 */
	private void addRecipients(Collection addresses, boolean applyFooter) {
		boolean t$ = MailServer.breakLoops;
		Iterator it;
		it = addresses.iterator();
		MailAddress address;
		while (it.hasNext()) {
			address = (MailAddress) it.next();
			String domain = address.getDomain().toLowerCase();

			if (applyFooter) {
				addBccAddress(address.toString().toLowerCase());
			}

			label_22:
			{
				// A non-null iterator means the address is a mailing list; its settings supply the
				// group's reply-to and footer.
				Iterator it2 = context.host.getMailingListAddresses(
								address.getUser(), domain);
				if (it2 != null) {
					RecipientGroup group = new RecipientGroup();
					MailingListSettings info = context.host.
							getMailingListSettings(address.getUser(), domain);
					if (info != null) {
						group.options.setReplyTo(info.replyTo);
						if (info.footer != null) {
							group.options.setFooter(info.footer.footerText);
						}
					}
					while (it2.hasNext()) {
						String mlmStr = (String) it2.next();
						if (mlmStr.indexOf('@') == -1) {
							mlmStr = mlmStr + '@' + address.getDomain();
						}
						MailAddress mlmAddr = null;
						try {
							mlmAddr = new MailAddress(mlmStr);
						}
						catch (ParseException pe) {
							// A member that fails to parse is logged and skipped; the other
							// members are still added.
							AbstractLogger.getInstance().logMessageAt(151,
									encodedStrings[1] + address.toString()
										 + encodedStrings[0] + mlmStr);
						}
						if (mlmAddr != null) {
							addRecipient(mlmAddr, group);
						}
						if (t$) {
							break;
						}
					}
					// The list group joins recipientGroups only after its members are added. While
					// it fills, the duplicate check in addRecipient sees only the other groups.
					recipientGroups.add(group);
					// Without breakLoops the list address itself gets no further delivery. With it
					// set, the address falls through to the footer or default group.
					if (!t$) {
						break label_22;
					}
				}
				MailFooter footer = getDomainFooter();
				boolean samedomain = (senderDomain != null
						&& senderDomain.equalsIgnoreCase(
								StringUtils.nullToEmpty(address.getDomain())));

				if (footer != null
						&& ((samedomain && footer.internalFooter)
						|| (!samedomain && footer.externalFooter))) {

					if (domainRecipients == null) {
						domainRecipients = new RecipientGroup();
						domainRecipients.options.setFooter(footer.footerText);
						recipientGroups.add(domainRecipients);
					}
					addRecipient(address, domainRecipients);
					if (!t$) {
						break label_22;
					}
				}

				// Addresses with no list and no footer end up here; the group is created once per
				// delivery.
				if (defaultRecipients == null) {
					defaultRecipients = new RecipientGroup();
					recipientGroups.add(defaultRecipients);
				}
				addRecipient(address, defaultRecipients);
			}
			if (t$) {
				break;
			}
		}
	}

	/**
	 * Puts one address into the group's local or remote map unless any listed group already holds
	 * the same lower-cased address of that kind. Also records the flags and domains the filters
	 * use.
	 */
	private void addRecipient(MailAddress address, RecipientGroup group) {
		boolean t$ = MailServer.breakLoops;
		boolean needRemote = false;
		// In directory remote mode every address is queued for SMTP and the local checks are
		// skipped.
		if (DirectoryConfig.getInstance().getRemote()) {
			needRemote = true;
		}
		else {
			if (context.isLocalAddress(address.getUser(), address.getDomain(), true)) {
				hasLocalRecipient = true;
				// In strict mode a local address is delivered locally only when the host forces
				// it; otherwise it is queued remotely.
				if (!context.isStrictMode() ||
						context.host.isAddressToBeForcedToLocalDelivery(
								address.toString())) {
					if (group.localRecipients == null) {
						group.localRecipients = new HashMap();
					}
					String key = address.toString().toLowerCase();

					// skip this address if an identical one is already
					// scheduled in any group.
					boolean seen = false;
					Iterator groups = recipientGroups.iterator();
					while (!seen && groups.hasNext()) {
						RecipientGroup scheduled = (RecipientGroup) groups.next();
						if (scheduled.localRecipients != null) {
							seen = scheduled.localRecipients.containsKey(key);
						}
						if (t$) {
							break;
						}
					}

					if (!seen) {
						group.localRecipients.put(key, address);
					}
				}
				else {
					needRemote = true;
				}
				// Recorded for every address judged local, whether it is stored locally or queued.
				recipientDomains.add(address.getDomain());
			}
			else {
				needRemote = true;
				// Without required authentication, an address that fails the first local check but
				// passes the second gets a report instead of being queued.
				if (!context.isAuthRequired()) {
					if (context.isLocalAddress(address.getUser(), address.getDomain(), false)) {
						ArrayList collection = new ArrayList(1);
						collection.add(address);
						ReportMailer.sendReport(mailFile, encodedStrings[2] +
												 address.getUser() + '@' + address.getDomain()
													+ encodedStrings[3],
											 collection);
						needRemote = false;
					}
				}
			}
		}

		if (needRemote) {
			if (group.remoteRecipients == null) {
				group.remoteRecipients = new HashMap();
			}
			String key = address.toString().toLowerCase();

			// skip this address if an identical one is already
			// scheduled in any group.
			boolean seen = false;
			Iterator it = recipientGroups.iterator();
			while (!seen && it.hasNext()) {
				RecipientGroup scheduled = (RecipientGroup) it.next();
				if (scheduled.remoteRecipients != null) {
					seen = scheduled.remoteRecipients.containsKey(key);
				}
				if (t$) {
					break;
				}
			}
			if (!seen) {
				group.remoteRecipients.put(key, address);
			}
			// Set even when the address was skipped as a duplicate.
			hasRemoteRecipient = true;
		}
	}

	/**
	 * Looks up the BCC address configured for original once per host name from
	 * MailUtil.getHostname; a null name is looked up every time. A configured address that fails
	 * to parse is logged and dropped.
	 */
	private void addBccAddress(String original) {

		String name = MailUtil.getHostname(original);
		if (name == null || !seenAddresses.contains(name)) {

			String newAddress = context.host.getAllBcc(original);

			if (newAddress != null) {
				if (bccAddresses == null) {
					bccAddresses = new HashSet();
				}
				try {
					BccAddress bcc = new BccAddress(newAddress);
					bccAddresses.add(bcc);
				}
				catch (ParseException pe) {
					AbstractLogger.getInstance().logErrorMessageAt(2,
									encodedStrings[33] + newAddress, pe);
				}
			}

			if (name != null) {
				seenAddresses.add(name);
			}
		}
	}

	/**
	 * Sends the message to the configured filter host over SMTP and turns the outcome into an
	 * answer for the constructor. It returns null when the remote address is exempt, one fixed
	 * answer when send returns null, and a prefixed answer carrying send's text otherwise. A third
	 * answer is returned when anything throws. The constructor calls it only with a non-empty
	 * sender.
	 */
	private String filterMessage() throws Exception {
		boolean t$ = MailServer.breakLoops;
		InputStream in = null;
		try {
			String remoteIp = null;
			// Only mail received from a remote host can be exempt, when its address is accepted by
			// filterExemptions.
			if (!mailInfo.isLocallySubmitted()) {
				remoteIp = mailInfo.getRemoteAddress();
				if (remoteIp != null) {
					if (context.queueManager.filterExemptions.accepts(InetAddress.getByName(remoteIp))) {
						return null;
					}
				}
			}

			in = mailFile.openStream();

			Collection addresses = new ArrayList();
			Iterator it = mailInfo.getRecipients().iterator();
			while (it.hasNext()) {
				addresses.add(((MailAddress) it.next()).toString());
				if (t$) {
					break;
				}
			}

			SmtpClient2 dc = new SmtpClient2(
								"" + mailInfo.getSender().toString() + "",
									 addresses, in, context.hostName);

			Log.logLevel(152,
					encodedStrings[16] + mailInfo.getMessageId() + encodedStrings[14]);

			String remoteMsg = dc.send(context.queueManager.filterHost,
										context.queueManager.filterPort);

			if (remoteMsg == null) {
				Log.logLevel(151,
					encodedStrings[18]
						+ mailInfo.getMessageId()
				     + encodedStrings[15]);

				return encodedStrings[20];
			}
			else {
				Log.logLevel(151,
					encodedStrings[13]
					+ remoteMsg);

				return encodedStrings[21] + remoteMsg;
			}
		}
		catch (Throwable t) {
			// A failure does not let the message through. The answer is non-null, so the
			// constructor reports the message and does not deliver it.
			Log.logWithCodeAndError(0, 149, encodedStrings[17] +
					context.queueManager.filterHost + ':' +
						 context.queueManager.filterPort, t);

			return encodedStrings[19];
		}
		finally {
			StreamUtils.closeQuietly(in);
		}
	}

	private void sendBounceTo(String message) {
		// Reports to the envelope's recipient list as it stands at call time, before any group
		// replaces it.
		ReportMailer.sendReport(mailFile, message, mailInfo.getRecipients());
	}

	/**
	 * Writes the message to a work file in store directory 9 and splits it into parts. Each part
	 * goes through the virus scan and the attachment filters, then the subject plus body text go
	 * through the body filters. The first hit returns a Pop3Flags carrying its label. Local
	 * filters run once per recipient domain, remote ones once with the sender domain.
	 */
	private Pop3Flags filterAttachments() {
		// locally submitted messages are only scanned when the outbox scanner is enabled
		if (mailInfo.isLocallySubmitted() && !OutboxScanner.enabled) {
			return scanResult;
		}

		InputStream in = null;
		OutputStream out = null;
		MailFile jmfin = null;
		OutputStream out2 = null;
		Reader r = null;
		File tmpFile = null;
		File tmpFile2 = null;
		String body = null;
		String fullBody;
		String fileName;
		boolean firstPart = true;
		try {

			in = mailFile.openStream();

			// Named after the message id so MailFile can parse it; the finally block deletes it.
			tmpFile = new File(
					MailServer.getInstance().messageStore.getDir(9),
					mailFile.getInfo().getMessageId() + encodedStrings[7]);

			out = new FileOutputStream(tmpFile);

			StreamCopier copier = StreamCopier.getInstance();
			copier.copyBuffered(in, out);
			in.close();
			in = null;
			out.close();
			out = null;

			jmfin = new MailFile(tmpFile.getAbsolutePath());
			MimeMessage mail = new MimeMessage(ReportMailer.createSession(),
									jmfin);

			String subject = mail.getSubject();
			if (subject != null) {
				// The decoded subject feeds the body filter; if decoding fails, the raw header
				// value is used.
				try {
					subject = MailUtil.decodeHeader(subject);
				}
				catch (Throwable t) {
					subject = mail.getSubject();
				}
			}

			SmimeMailParser parser = new SmimeMailParser();
			parser.parse((Part) mail);

			Iterator pIt = parser.getPartInfos().iterator();
			while (pIt.hasNext()) {
				SmimeMailParser.PartInfo part = (SmimeMailParser.PartInfo) pIt.next();
				fileName = part.getFileName();

				// A part without a name gets one built from the current time in hex plus eight
				// random characters.
				if (fileName.length() == 0) {
					fileName = Long.toHexString(System.currentTimeMillis())
									+ RandomUtil.randomString(8);
				}

				in = part.openStream();
				// The sanitized name is prefixed with twelve random characters so parts with equal
				// names do not collide in directory 9. Only the unprefixed name is passed to the
				// filters.
				String safeName = FileUtils.replaceChars(fileName, '_');

				tmpFile2 = new File(
					MailServer.getInstance().messageStore.getDir(9),
					RandomUtil.randomString(12) + ""   + safeName);

				out2 = new FileOutputStream(tmpFile2);
				copier = StreamCopier.getInstance();
				copier.copyBuffered(in, out2);
				out2.close();
				out2 = null;
				in.close();
				in = null;

				try {
					String result = null;

					result = MailServer.getInstance().host.
										scan(tmpFile2.getAbsolutePath(), fileName,
											(mailInfo.getSender() == null)
												? null : mailInfo.getSender().getDomain());

					// A scan hit returns at once and skips the other filters and parts.
					if (result != null) {
						return new Pop3Flags(false, true, result);
					}

					if (hasLocalRecipient) {
						Iterator domains = recipientDomains.iterator();
						while (domains.hasNext()) {
							String domain = (String) domains.next();

							result = MailServer.getInstance().host.
											filterAttachment(true, tmpFile2.getAbsolutePath(),
														fileName, domain);

							if (result != null) {
								return new Pop3Flags(true, false, result);
							}

							if (MailServer.breakLoops) {
								break;
							}
						}
					}

					if (hasRemoteRecipient) {
						result = MailServer.getInstance().host.
										filterAttachment(false, tmpFile2.getAbsolutePath(),
														 fileName,
														(mailInfo.getSender() == null)
															? null : mailInfo.getSender().getDomain());
						if (result != null) {
							return new Pop3Flags(true, false, result);
						}
					}

					// Text of a part matching the configured type and name replaces the parser's
					// body text. It is read with the charset the part reports, or the platform
					// default when none is given.
					if (firstPart && part.getContentType().match(
									encodedStrings[4])) {
						if (fileName.equalsIgnoreCase(encodedStrings[11])) {
							String encoding = null;
							try {
								encoding = part.getContent();
							}
							catch (Throwable ignore) {}

							CharArrayWriter outx = new CharArrayWriter();
							if (encoding != null) {
								r = new InputStreamReader(
											new FileInputStream(tmpFile2),
											encoding);
							}
							else {
								r = new FileReader(tmpFile2.getAbsolutePath());
							}

							copier.copyBuffered(r, outx);
							r.close();
							r = null;
							body = outx.toString();
							body = ConditionalStripper.stripMarked(body);
						}
					}
				}
				finally {
					// Each part's copy is removed before the next part is handled, hit or not.
					if (tmpFile2 != null && tmpFile2.exists()) {
						if (!tmpFile2.delete()) {
							AbstractLogger.getInstance().logMessageAt(0,
								encodedStrings[9] + tmpFile2.getAbsolutePath());
						}
					}
				}
				if (MailServer.breakLoops) {
					break;
				}
			}

			// Without body text from a part, the parser's body text is used. fullBody is the
			// subject, a newline and the body, with a null subject read as empty.
			if (firstPart) {
				if (body == null) {
					body = parser.getBodyText();
				}

				fullBody = StringUtils.nullToEmpty(subject)
									   + '\n' + body;
				String emptyStr = null;
				if (hasLocalRecipient) {
					Iterator domains = recipientDomains.iterator();
					while (domains.hasNext()) {
						String domain = (String) domains.next();

						emptyStr = MailServer.getInstance().host.
									filterBody(true, fullBody, domain);

						if (emptyStr != null) {
							return new Pop3Flags(true, false, emptyStr);
						}

						if (MailServer.breakLoops) {
							break;
						}
					}
				}

				if (hasRemoteRecipient) {
					emptyStr = MailServer.getInstance().host.
										filterBody(false, fullBody,
													(mailInfo.getSender() == null)
														? null : mailInfo.getSender().getDomain());
					if (emptyStr != null) {
						return new Pop3Flags(true, false, emptyStr);
					}
				}
			}

			return scanResult;
		}
		catch (Throwable t) {

			// A failure while scanning is logged with the message id and sender and returned as a
			// hit. The constructor then copies the message aside instead of delivering it.
			Log.logErrorWithTwoCodes(0,
						 151, 152, t);

			MailAddress from = mailFile.getInfo().getSender();
			String fromAddress = encodedStrings[6];
			if (from != null) {
				fromAddress = from.toString();
			}

			String msg = encodedStrings[8]
							+ mailFile.getInfo().getMessageId()
							+ encodedStrings[10] + fromAddress
							+ encodedStrings[5];
			Log.logMessageAndError(0, msg, t);

			return new Pop3Flags(true, false, encodedStrings[12]);
		}
		finally  {
			// Closes whatever an early return or an error left open and removes both work files;
			// close errors are ignored.
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException ignore) {}
				in = null;
			}
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException ignore) {}
				out = null;
			}
			if (jmfin != null) {
				try {
					jmfin.closeFile();
				}
				catch (IOException ignore) {}
				jmfin = null;
			}
			if (out2 != null) {
				try {
					out2.close();
				}
				catch (IOException ignore) {}
				out2 = null;
			}
			if (r != null) {
				try {
					r.close();
				}
				catch (IOException ignore) {}
				r = null;
			}
			if (tmpFile != null && tmpFile.exists()) {
				if (!tmpFile.delete()) {
					AbstractLogger.getInstance().logMessageAt(0,
							encodedStrings[9] + tmpFile.getAbsolutePath());
				}
			}
			if (tmpFile2 != null && tmpFile2.exists()) {
				if (!tmpFile2.delete()) {
					AbstractLogger.getInstance().logMessageAt(0,
							encodedStrings[9] + tmpFile2.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Message texts used above, built once at class load by passing each literal through
	 * toCharArray and then decryptString; the code refers to them only by index.
	 */
	private static String[] encodedStrings =
	 {decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray("")),
		decryptString(toCharArray(""))
	};

	/**
	 * Returns the characters of s, first XORing the first character with 70 when s has fewer than
	 * two characters.
	 */
	private static char[] toCharArray(String s) {
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char)(chars[0] ^ 70);
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by its position modulo five (57, 56, 42, 68,
	 * 70), so index 7 uses 42. Returns the interned string.
	 */
	private static String decryptString(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {

			switch(i % 5) {
				case 0:
					chars[i] = (char)(chars[i] ^ (char)57);
					break;
				case 1:
					chars[i] = (char)(chars[i] ^ (char)56);
					break;
				case 2:
					chars[i] = (char)(chars[i] ^ (char)42);
					break;
				case 3:
					chars[i] = (char)(chars[i] ^ (char)68);
					break;
				default:
					chars[i] = (char)(chars[i] ^ (char)70);
			}
		}
		return new String(chars).intern();
	}
}
