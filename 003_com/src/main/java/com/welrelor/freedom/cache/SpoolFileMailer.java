/*
 * Turns a file in the spool directory into a mail source for the shared MailSource pipeline.
 * isSpooled, a check for a fixed substring in the file name, picks the behaviour: spooled files
 * take their account from a hex user id in the name, skip the RBL, storage, auto-reply, security
 * and antispam checks, and stay deferred until markFinished is called. Other files take their
 * account from the first header-prefixed recipient line of the envelope, and openMessageStream
 * skips those envelope lines before the body. The prefixes and the local host name are static and
 * set by the first constructor, so every instance shares them. For non-spooled files, process may
 * restart the context's services and then send a notice built from the envelope lines.
 */
package com.welrelor.freedom.cache;

import com.welrelor.freedom.service.AntispamService;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.mail.MailUtil;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;
import com.welrelor.util.RandomUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.mail.Message;

public class SpoolFileMailer extends MailSource {

	/**
	 * Upper bound on the message characters that sendNotice copies into a notice, taken in a
	 * single read.
	 */
	final static int BUFFER_SIZE = 2048;
	/**
	 * Marks recipient lines in the envelope; getAccount, sendNotice and openMessageStream all
	 * match on it, and its length is cached for the substring calls.
	 */
	private static String headerPrefix;
	private static int headerPrefixLength;
	/**
	 * Marks the forwarding-address line; sendNotice prefers its value over the delete recipient.
	 */
	private static String addressPrefix;
	private static int addressPrefixLength;
	private static String localHostName;
		
	/**
	 * Set by getAccount (userName, domain, datumId, recipients, remote); the override hooks and
	 * sendNotice read them afterwards, so getAccount must run first.
	 */
	private String userName;
	private String domain;
	private long datumId;
	private ArrayList recipients;
	private boolean remote;
	/**
	 * Set only by markFinished; isDeferred holds spooled files back until then.
	 */
	private boolean finished;
	
	/**
	 * getSourceName keeps only the part of the file name after this value.
	 */
	public static final String fileNamePrefix;
	/**
	 * A spooled file whose name lacks this substring is forced into folder delivery.
	 */
	public static final String marker;
	/**
	 * Fixed once per class load; getFileName appends sessionCounter to it so that each generated
	 * name differs.
	 */
	private static String sessionId;
	private static long sessionCounter;
	/** Stays false: whether a notice goes out is read from the configuration. */
	private static boolean asDaemon;
	/**
	 * Lookup table of 37 entries, read by fixed index as property keys, line prefixes and log or
	 * notice texts.
	 */
	private static String[] strings;

	static {
		String[] table = new String[37];
		marker = xorToString(toXorChars(""));
		fileNamePrefix = xorToString(toXorChars(""));
		table[0] = xorToString(toXorChars(""));
		table[1] = xorToString(toXorChars(""));
		table[2] = xorToString(toXorChars(""));
		table[3] = xorToString(toXorChars(""));
		table[4] = xorToString(toXorChars(""));
		table[5] = xorToString(toXorChars(""));
		table[6] = xorToString(toXorChars(""));
		table[7] = xorToString(toXorChars(""));
		table[8] = xorToString(toXorChars(""));
		table[9] = xorToString(toXorChars(""));
		table[10] = xorToString(toXorChars(""));
		table[11] = xorToString(toXorChars(""));
		table[12] = xorToString(toXorChars(""));
		table[13] = xorToString(toXorChars(""));
		table[14] = xorToString(toXorChars(""));
		table[15] = xorToString(toXorChars(""));
		table[16] = xorToString(toXorChars(""));
		table[17] = xorToString(toXorChars(""));
		table[18] = xorToString(toXorChars(""));
		table[19] = xorToString(toXorChars(""));
		table[20] = xorToString(toXorChars(""));
		table[21] = xorToString(toXorChars(""));
		table[22] = xorToString(toXorChars(""));
		table[23] = xorToString(toXorChars(""));
		table[24] = xorToString(toXorChars(""));
		table[25] = xorToString(toXorChars(""));
		table[26] = xorToString(toXorChars(""));
		table[27] = xorToString(toXorChars(""));
		table[28] = xorToString(toXorChars(""));
		table[29] = xorToString(toXorChars(""));
		table[30] = xorToString(toXorChars(""));
		table[31] = xorToString(toXorChars(""));
		table[32] = xorToString(toXorChars(""));
		table[33] = xorToString(toXorChars(""));
		table[34] = xorToString(toXorChars(""));
		table[35] = xorToString(toXorChars(""));
		table[36] = xorToString(toXorChars(""));
		strings = table;
		// Current time in hex, then four random characters, then a table value.
		sessionId = Long.toHexString(System.currentTimeMillis()) + "" + RandomUtil.randomString(4) + xorToString(toXorChars(""));		
	}
	
	/**
	 * The shared prefixes and host name are filled only while still null, so the first instance
	 * fixes them for the whole class. A failing host lookup propagates out of the constructor.
	 */
	public SpoolFileMailer(File file, StorageConfig sc) throws Exception {
		super(file, sc);
		if (headerPrefix == null) {
			headerPrefix = context.getTypedProperties().getProperty(strings[4], strings[5]);
			headerPrefixLength = headerPrefix.length();
		}
		if (addressPrefix == null) {
			addressPrefix = context.getTypedProperties().getProperty(strings[3], strings[6]);
			addressPrefixLength = addressPrefix.length();
		}
		if (localHostName == null) {
			localHostName = InetAddress.getLocalHost().getHostName();
		}
	}
	
	@Override
	public void process() {
		// Base processing runs first; the notice check below only applies to files that are not
		// spooled.
		super.process();
		
		boolean needsPurge = false;
		
		if (!isSpooled()) {
			try {
				// asDaemon picks exactly one source for the decision: a context call returning a
				// Boolean, or a boolean property whose default is true.
				if (asDaemon && ((Boolean) context.invoke2(strings[35], strings[34])).booleanValue()) {
					needsPurge = true;
				}
				if (!asDaemon && context.getTypedProperties().getBoolean(strings[36], true)) {
					needsPurge = true;
				}
				context.restartServices();
			} catch (Throwable e) {
				try {
					context.shutdown();
				} catch (Exception f) {}
				context.getErrorLogger().logErrorAt(0, e);
			}
		}
	
		if (needsPurge) {
			sendNotice();
		}		
		
	}

	@Override
	protected UserAccount getAccount() throws Exception {
		UserAccount ua;
		BufferedReader br = null;
		
		// Reset on each call so that isSenderBlocked only sees this file's recipients.
		recipients = new ArrayList();
		CommunityManager communityManager = DatabaseManager.getHandler();
		try {
			
			if (isSpooled()) {
				// spooled file names carry the user id in hex, starting at position 7 and ending at '_'
				String fileName = messageFile.getName();
				// Example: a name of seven characters followed by "1f_x" yields "1f", parsed as
				// hex to 31. A name with no '_' after position 7, or non-hex digits, throws and
				// aborts the lookup.
				long userId = Long.parseLong(fileName.substring(7, fileName.indexOf('_', 7)), 16);
				ua = communityManager.loadUserClassById(userId);
				userName = ua.getUserName();
				datumId = ua.getDomainId();
				domain = communityManager.getUsageRecord(datumId).getName();
			} else {
			
				br = new BufferedReader(new FileReader(messageFile));

				String address;
				String line = br.readLine();
				// An empty file, or one with no header-prefixed line before EOF, fails with a
				// message that includes headerPrefix.
				if (line == null) throw new Exception(strings[33] + headerPrefix + strings[32]);

				while (true) {
					// The first header line gives the address used for the account. Further header
					// lines up to the first empty line or EOF only extend recipients.
					if (line.startsWith(headerPrefix)) {

						address = line.substring(headerPrefixLength).trim();
						recipients.add(address);

						line = br.readLine();
						while (line != null && line.length() > 0) {
							if (line.startsWith(headerPrefix)) {
								recipients.add(line.substring(headerPrefixLength).trim());
							}
							line = br.readLine();
						}
						break;

					} else {
						line = br.readLine();
						if (line == null) throw new Exception(strings[33] + headerPrefix + strings[32]);
					}
				}
					
				String[] sa = StringUtils.splitAtLastIndex(address, '@');
				userName = sa[0];
				// When this property is on (its default is true), a date suffix is stripped from
				// the user part before lookup.
				if (context.getTypedProperties().getBoolean(strings[30], true)) {
					userName = MailUtil.removeExpiredDateSuffix(userName, false);		
				}
				domain = sa[1];
				if (domain == null) {
					throw new FreedomException(strings[29] + address);
				}
				// The address returned by the context replaces the parsed one and is split again.
				// A null result aborts with the original user@domain in the message.
				address = (String) context.invokeWithTwoArgs(strings[2], strings[0], userName, domain);
				if (address == null) {
					throw new FreedomException(strings[31] + userName + '@' + domain);
				}
				
				sa = StringUtils.splitAtLastIndex(address, '@');
				userName = sa[0];
				domain = sa[1];
				
				// The community id comes from the domain, and the account is then looked up by
				// name within that community.
				datumId = communityManager.getCommunityIdByName(domain);
				ua = communityManager.getUserClassByNameAndId(userName, datumId);
			}
			
		} finally {
			// Any exception from closing is ignored, including on the spooled path where no reader
			// was opened.
			try {
				br.close();
			} catch (Exception e) {}
		}
		
		// Resource accounts are marked remote and bypass the permission check. All other accounts
		// need the strings[27] permission.
		remote = ua.isResource();
		if (!ua.hasPermission2(strings[27]) && !remote) {
			throw new FreedomException(strings[28]);
		}
		
		return ua;
	}

	/**
	 * Returns the trimmed text after addressPrefix on the first line that starts with it.
	 */
	private String readAddressValue() throws Exception {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(messageFile));
			String line = br.readLine();
			while (true) {
				if (line.startsWith(addressPrefix)) {
					return line.substring(addressPrefixLength).trim();
				}
				line = br.readLine();
			}
		} finally {
			try {
				br.close();
			} catch (Exception e) {}
		}
	}
	
	@Override
	protected String getSourceName() throws Exception {
		String fileName = messageFile.getName();
		int p = fileName.indexOf(fileNamePrefix);
		if (p != -1) {
			fileName = fileName.substring(p + fileNamePrefix.length());
			return strings[7] + fileName;
		}
		return strings[8];
	}
	
	/**
	 * Reads the envelope for a recipient and an identifier, then mails a notice that quotes the
	 * start of the message. Failures are logged and not rethrown.
	 */
	private void sendNotice() {
		BufferedReader reader = null;
		FileWriter fileWriter = null;
		ServerContext sc = RuntimeState.getService();
		// Captured before any change so that the finally block restarts services only if the state
		// was 0 on entry.
		int serverState = sc.getState();
		try {
			
			String deleteRecipient = null;
			String forwardRecipient = null;
			String envelopeIdentifier = null;
			reader = new BufferedReader(new FileReader(messageFile));
			char[] message;
			String line;
			int lineCount = 0;
			// The loop stops once it has the envelope identifier and either recipient. lineCount
			// is raised before the test, so the 100th line read gives up, logs and returns, and
			// the finally block still runs.
			while ((deleteRecipient == null && forwardRecipient == null) || envelopeIdentifier == null) {
				line = reader.readLine();
				if ((line == null) || (++lineCount >= 100)) {
					logger.logMessageAt(140, messageFile.getAbsolutePath() + strings[21]);
					reader.close();
					return;
				}
				if (line.startsWith(strings[25])) {
					deleteRecipient = line.substring(strings[25].length()).trim();
				}
				if (line.startsWith(addressPrefix)) {
					forwardRecipient = line.substring(addressPrefixLength).trim();
					// An address line is not also tested against headerPrefix.
					continue;
				}
				if (line.startsWith(headerPrefix)) {
					envelopeIdentifier = line.substring(headerPrefixLength).trim();
				}
			}

			// The forwarding address wins over the delete recipient.
			String recipient = forwardRecipient != null ? forwardRecipient : deleteRecipient;

			message = new char[BUFFER_SIZE];
			// A single read, so the message may hold fewer than BUFFER_SIZE characters even when
			// more text follows.
			int length = reader.read(message);
			if (length == -1) length = BUFFER_SIZE;
			reader.close();
			
			// A missing or blank recipient, or one that starts with '@', is only logged.
			if ((recipient == null) || (recipient.trim().length() == 0) || (recipient.trim().charAt(0) == '@')) {

				logger.logMessageAt(140, messageFile.getAbsolutePath() + strings[20]);
				
			} else if (recipient.equals(strings[24] + domain) || recipient.equals(strings[11]) || isSelfSent(mimeMessage)) {

				// No notice goes out when the recipient is strings[24] + domain or strings[11], or
				// when the message counts as self-sent.
				Log.logLevel(140, strings[22] + recipient + strings[15]);
				
			} else {
								
				// The notice is sent from strings[24] + domain. Its body holds the server and
				// local host names, the envelope identifier, the file name and the first
				// characters of the message.
				final MailDatum datum = new MailDatum(strings[14]);
				datum.from = strings[24] + domain;
				datum.to = recipient;
				datum.object = strings[17];

				StringBuffer buffer = new StringBuffer();

				buffer.append(strings[12] + sc.getHostName() + strings[23]);
				buffer.append(localHostName);
				buffer.append(strings[13]);
				buffer.append(envelopeIdentifier);
				buffer.append(strings[16]);
				buffer.append(fileName);
				buffer.append(strings[18]);
				buffer.append(message, 0, length);
				buffer.append(strings[26]);

				datum.message = buffer.toString();

				datum.headers = buildReplyHeaders(datum.headers);

				// The state is set to 2 before sending; the finally block checks only the state
				// captured on entry.
				sc.setState(2);
						
				OutgoingMessage.sendDatum(datum, datumId);

				logger.logMessageAt(140, strings[19]);
				
			}
			
		} catch (Throwable throwable) {
			
			throwable.printStackTrace();
			
			logger.logErrorMessageAt(140, messageFile.getAbsolutePath() + strings[10], throwable);
					
		} finally {

			if (serverState == 0) {
				try {
					sc.restartServices();
				} catch (Exception e) {
					logger.logErrorAt(0, e);
				}
			}
			
			try {
				if (reader != null) reader.close();
				if (fileWriter != null) fileWriter.close();
			} catch (Exception e) {}
			
		}		
	}

	@Override
	protected boolean isSenderBlocked(String recipient, MailDatum datum) throws Exception {
		String userName;
		String domain;
		int p = recipient.indexOf('@');
		if (p == -1) {
			domain = UserDomainDatum.getDefaultDomainName();
			userName = recipient;
		} else {
			domain = recipient.substring(p + 1);
			userName = recipient.substring(0, p);
		}
		if (!context.getSettings().hasDomain(domain)) return false;
		String address = (String) context.invokeWithTwoArgs(strings[2], strings[0], userName, domain);
		if (recipients.contains(address)) {
			return true;
		}
		if ((datum != null) && (datum.headers != null)) {
			if (datum.headers.indexOf(strings[1] + address) != -1) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected InputStream openMessageStream(boolean justHeaders) throws Exception {
		FileInputStream fis = new FileInputStream(messageFile);
		if (justHeaders) return fis;
		
		boolean foundAddress = false;
		boolean foundHeader = false;
		DataInputStream is = new DataInputStream(fis);	
		while (true) {
			
			// The test comes before each read, so the line that completes the pair is consumed and
			// nothing after it.
			if (foundAddress && foundHeader) break;
			
			String line = is.readLine();
			
			if (line.startsWith(addressPrefix)) {
				foundAddress = true;
				continue;
			}
			if (line.startsWith(headerPrefix)) {
				foundHeader = true;
			}
		}
		return is;
	}	
	
	@Override
	protected boolean isSelfSent(Message message) throws Exception {
		// Spooled files never count as self-sent.
		if (isSpooled()) return false;
		return super.isSelfSent(message);
	}

	/**
	 * Matches the substring anywhere in the name, whereas getFileName requires it at the start.
	 */
	protected boolean isSpooled() {
		return messageFile.getName().indexOf(strings[9]) != -1;
	}

	@Override
	protected boolean isRblEnabled() {
		return !isSpooled();
	}
	
	@Override
	protected boolean useSentDateFallback() {
		return isSpooled();
	}

	@Override
	protected boolean isStorageEnabled() {
		return !isSpooled();
	}

	@Override
	protected boolean allowAutoReply() {
		return !isSpooled();
	}

	@Override
	protected boolean isSecurityCheckEnabled() {
		return !isSpooled();
	}

	@Override
	protected boolean isDeferred() {
		return isSpooled() && !finished;
	}

	@Override
	protected boolean isAntispamEnabled() throws Exception {
		// remote is only set by getAccount, so the result depends on that call having run.
		return !isSpooled() && !remote && AntispamService.instance.isAntispamEnabled(userKey);
	}
	
	@Override
	protected boolean isForcedFolderDelivery() {
		return isSpooled() && (messageFile.getName().indexOf(marker) == -1);
	}
	
	/**
	 * Names starting with strings[9] get sessionId followed by the counter, e.g. sessionId + "0",
	 * then sessionId + "1". Other names come from the superclass.
	 */
	@Override
	protected synchronized String getFileName() {
		if (messageFile.getName().startsWith(strings[9])) {
			String session = sessionId + sessionCounter;
			++sessionCounter;
			return session;			
		}
		return super.getFileName();
	}
	
	public void markFinished() {
		finished = true;
	}
	
	/**
	 * Arrays shorter than two characters have their first character XORed with 115. Longer ones
	 * pass through unchanged.
	 */
	private static char[] toXorChars(String v) {
		char[] c = v.toCharArray();
		if (c.length < 2) c[0] = (char) (c[0] ^ 115);
		return c;
	}

	/**
	 * XORs each character in place with a key chosen by position modulo 5; position 7, for
	 * example, gives 7 % 5 = 2 and key 6. The result is interned.
	 */
	private static String xorToString(char[] chars) {
		int length = chars.length;
		for (int i = 0; i < (length = chars.length); i++) {
			char c = chars[i];
			switch (i % 5) {
				case 0: c = (char) (c ^ 24); break;
				case 1: c = (char) (c ^ 107); break;
				case 2: c = (char) (c ^ 6); break;
				case 3: c = (char) (c ^ 88); break;
				default: c = (char) (c ^ 115);
			}
			chars[i] = c;
		}
		return new String(chars).intern();
	}
	
}
