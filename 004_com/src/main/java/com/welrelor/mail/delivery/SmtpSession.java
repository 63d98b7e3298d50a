/*
 * Runs one SMTP conversation on an accepted socket. The constructor picks listener settings and
 * calls runSession, which sets up the streams, checks the client address against allow and relay
 * rules, sends a greeting and passes each line to processCommand until it returns false. The
 * handlers share the sessionData map: HELO/EHLO store the client's name, AUTH the user, MAIL FROM
 * the sender, RCPT TO the checked recipients, and DATA reads the message, prepends trace headers
 * and hands it to the file store. storeSessionInfo resets the map between transactions, and the
 * DNS-based sender checks are cached in fields for later RCPT commands.
 */
package com.welrelor.mail.delivery;

import com.selsabex.rules.DnsTxtResolver;
import com.selsabex.rules.Lookup;
import com.welrelor.freedom.mail2.AntispamService;
import com.welrelor.mail.MailUtil;
import com.welrelor.io.support.LimitExceededException;
import com.welrelor.io.support.LimitedInputStream;
import com.welrelor.io.support.MailAddress;
import com.welrelor.io.support.MailHeaders;
import com.welrelor.io.support.MessageHeader;
import com.welrelor.io.support.MimeCodec;
import com.welrelor.io.support.NewlinePrintWriter;
import com.welrelor.io.support.ReadFailureException;
import com.welrelor.io.support.StoredMessage;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.IOUtils;
import com.welrelor.util.LogFacade;
import com.welrelor.util.NetworkAddresses;
import com.welrelor.util.Semaphor;
import com.welrelor.util.TeeInputStream;
import com.welrelor.util.TeeOutputStream;
import com.welrelor.util.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import javax.mail.MessagingException;
import javax.mail.internet.MailDateFormat;
import javax.net.ssl.SSLSocket;

/**
 *  This class handles an SMTP client session.
 *  It reads commands from the client using a java.io.DataInputStream, and
 *  returns responses to the user using a PrintWriter.
 *  Received messages are handed to the file store of the mail context.
 */
class SmtpSession {

	/** This key represents the protocol error key */
	public static final String keyProtocolError = xorDecode(xorChars(""));

	/** This key represents the message session ID */
	public static final String keySessionId = xorDecode(xorChars(""));

	/** This key represents the recipient list key */
	public static final String keyRecipients = xorDecode(xorChars(""));

	/** This key represents the client address key */
	public static final String keyClientAddress = xorDecode(xorChars(""));

	/** This key represents the message size declared with MAIL FROM */
	public static final String keyDeclaredSize = xorDecode(xorChars(""));

	/** This key represents the client host key */
	public static final String keyClientHost = xorDecode(xorChars(""));

	/** This key represents the local server key */
	public static final String keyServerName = xorDecode(xorChars(""));

	/** This key represents the greeting banner key */
	public static final String keyBanner = xorDecode(xorChars(""));

	/** This key represents the authenticated user ID */
	public static final String keyAuthUser = xorDecode(xorChars(""));

	/** This key represents the MAIL FROM address */
	public static final String keyRecipient = xorDecode(xorChars(""));

	/** This key represents the HELO or EHLO command given by the client */
	public static final String keyMailCommand = xorDecode(xorChars(""));

	/** This key represents the host name given with HELO or EHLO */
	public static final String keyMailAddress = xorDecode(xorChars(""));

	public static final char[] emptyChars = new char[] {};

	/** Decodes an obfuscated string literal */
	private static String xorDecode(char[] chars) {
		int len = chars.length;
		// Each char is XORed in place with one of five keys, picked by its index modulo 5, so the
		// array passed in is changed and cannot be reused.
		for (int i = 0; i < len; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 92;
					break;
				case 1:
					key = 120;
					break;
				case 2:
					key = 87;
					break;
				case 3:
					key = 108;
					break;
				default:
					key = 19;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes every equal decoded string the same pooled instance.
		return new String(chars).intern();
	}

	/** Turns a literal into chars for decoding; a literal shorter than two chars gets an extra XOR */
	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		// For a one-char literal the first char is XORed here once before xorDecode applies its
		// own position key to it.
		if (chars.length < 2) {
			chars[0] ^= 19;
		}
		return chars;
	}

	// decoded string table
	private static String[] strings;

	static {
		// The table is filled in a local array and assigned to strings only after all 184 entries
		// are set, so no other initializer sees it half-filled.
		final String[] _s = new String[184];
		_s[0] = xorDecode(xorChars(""));
		_s[1] = xorDecode(xorChars(""));
		_s[2] = xorDecode(xorChars(""));
		_s[3] = xorDecode(xorChars(""));
		_s[4] = xorDecode(xorChars(""));
		_s[5] = xorDecode(xorChars(""));
		_s[6] = xorDecode(xorChars(""));
		_s[7] = xorDecode(xorChars(""));
		_s[8] = xorDecode(xorChars(""));
		_s[9] = xorDecode(xorChars(""));
		_s[10] = xorDecode(xorChars(""));
		_s[11] = xorDecode(xorChars(""));
		_s[12] = xorDecode(xorChars(""));
		_s[13] = xorDecode(xorChars(""));
		_s[14] = xorDecode(xorChars(""));
		_s[15] = xorDecode(xorChars(""));
		_s[16] = xorDecode(xorChars(""));
		_s[17] = xorDecode(xorChars(""));
		_s[18] = xorDecode(xorChars(""));
		_s[19] = xorDecode(xorChars(""));
		_s[20] = xorDecode(xorChars(""));
		_s[21] = xorDecode(xorChars(""));
		_s[22] = xorDecode(xorChars(""));
		_s[23] = xorDecode(xorChars(""));
		_s[24] = xorDecode(xorChars(""));
		_s[25] = xorDecode(xorChars(""));
		_s[26] = xorDecode(xorChars(""));
		_s[27] = xorDecode(xorChars(""));
		_s[28] = xorDecode(xorChars(""));
		_s[29] = xorDecode(xorChars(""));
		_s[30] = xorDecode(xorChars(""));
		_s[31] = xorDecode(xorChars(""));
		_s[32] = xorDecode(xorChars(""));
		_s[33] = xorDecode(xorChars(""));
		_s[34] = xorDecode(xorChars(""));
		_s[35] = xorDecode(xorChars(""));
		_s[36] = xorDecode(xorChars(""));
		_s[37] = xorDecode(xorChars(""));
		_s[38] = xorDecode(xorChars(""));
		_s[39] = xorDecode(xorChars(""));
		_s[40] = xorDecode(xorChars(""));
		_s[41] = xorDecode(xorChars(""));
		_s[42] = xorDecode(xorChars(""));
		_s[43] = xorDecode(xorChars(""));
		_s[44] = xorDecode(xorChars(""));
		_s[45] = xorDecode(xorChars(""));
		_s[46] = xorDecode(xorChars(""));
		_s[47] = xorDecode(xorChars(""));
		_s[48] = xorDecode(xorChars(""));
		_s[49] = xorDecode(xorChars(""));
		_s[50] = xorDecode(xorChars(""));
		_s[51] = xorDecode(xorChars(""));
		_s[52] = xorDecode(xorChars(""));
		_s[53] = xorDecode(xorChars(""));
		_s[54] = xorDecode(xorChars(""));
		_s[55] = xorDecode(xorChars(""));
		_s[56] = xorDecode(xorChars(""));
		_s[57] = xorDecode(xorChars(""));
		_s[58] = xorDecode(xorChars(""));
		_s[59] = xorDecode(xorChars(""));
		_s[60] = xorDecode(xorChars(""));
		_s[61] = xorDecode(xorChars(""));
		_s[62] = xorDecode(xorChars(""));
		_s[63] = xorDecode(xorChars(""));
		_s[64] = xorDecode(xorChars(""));
		_s[65] = xorDecode(xorChars(""));
		_s[66] = xorDecode(xorChars(""));
		_s[67] = xorDecode(xorChars(""));
		_s[68] = xorDecode(xorChars(""));
		_s[69] = xorDecode(xorChars(""));
		_s[70] = xorDecode(xorChars(""));
		_s[71] = xorDecode(xorChars(""));
		_s[72] = xorDecode(xorChars(""));
		_s[73] = xorDecode(xorChars(""));
		_s[74] = xorDecode(xorChars(""));
		_s[75] = xorDecode(xorChars(""));
		_s[76] = xorDecode(xorChars(""));
		_s[77] = xorDecode(xorChars(""));
		_s[78] = xorDecode(xorChars(""));
		_s[79] = xorDecode(xorChars(""));
		_s[80] = xorDecode(xorChars(""));
		_s[81] = xorDecode(xorChars(""));
		_s[82] = xorDecode(xorChars(""));
		_s[83] = xorDecode(xorChars(""));
		_s[84] = xorDecode(xorChars(""));
		_s[85] = xorDecode(xorChars(""));
		_s[86] = xorDecode(xorChars(""));
		_s[87] = xorDecode(xorChars(""));
		_s[88] = xorDecode(xorChars(""));
		_s[89] = xorDecode(xorChars(""));
		_s[90] = xorDecode(xorChars(""));
		_s[91] = xorDecode(xorChars(""));
		_s[92] = xorDecode(xorChars(""));
		_s[93] = xorDecode(xorChars(""));
		_s[94] = xorDecode(xorChars(""));
		_s[95] = xorDecode(xorChars(""));
		_s[96] = xorDecode(xorChars(""));
		_s[97] = xorDecode(xorChars(""));
		_s[98] = xorDecode(xorChars(""));
		_s[99] = xorDecode(xorChars(""));
		_s[100] = xorDecode(xorChars(""));
		_s[101] = xorDecode(xorChars(""));
		_s[102] = xorDecode(xorChars(""));
		_s[103] = xorDecode(xorChars(""));
		_s[104] = xorDecode(xorChars(""));
		_s[105] = xorDecode(xorChars(""));
		_s[106] = xorDecode(xorChars(""));
		_s[107] = xorDecode(xorChars(""));
		_s[108] = xorDecode(xorChars(""));
		_s[109] = xorDecode(xorChars(""));
		_s[110] = xorDecode(xorChars(""));
		_s[111] = xorDecode(xorChars(""));
		_s[112] = xorDecode(xorChars(""));
		_s[113] = xorDecode(xorChars(""));
		_s[114] = xorDecode(xorChars(""));
		_s[115] = xorDecode(xorChars(""));
		_s[116] = xorDecode(xorChars(""));
		_s[117] = xorDecode(xorChars(""));
		_s[118] = xorDecode(xorChars(""));
		_s[119] = xorDecode(xorChars(""));
		_s[120] = xorDecode(xorChars(""));
		_s[121] = xorDecode(xorChars(""));
		_s[122] = xorDecode(xorChars(""));
		_s[123] = xorDecode(xorChars(""));
		_s[124] = xorDecode(xorChars(""));
		_s[125] = xorDecode(xorChars(""));
		_s[126] = xorDecode(xorChars(""));
		_s[127] = xorDecode(xorChars(""));
		_s[128] = xorDecode(xorChars(""));
		_s[129] = xorDecode(xorChars(""));
		_s[130] = xorDecode(xorChars(""));
		_s[131] = xorDecode(xorChars(""));
		_s[132] = xorDecode(xorChars(""));
		_s[133] = xorDecode(xorChars(""));
		_s[134] = xorDecode(xorChars(""));
		_s[135] = xorDecode(xorChars(""));
		_s[136] = xorDecode(xorChars(""));
		_s[137] = xorDecode(xorChars(""));
		_s[138] = xorDecode(xorChars(""));
		_s[139] = xorDecode(xorChars(""));
		_s[140] = xorDecode(xorChars(""));
		_s[141] = xorDecode(xorChars(""));
		_s[142] = xorDecode(xorChars(""));
		_s[143] = xorDecode(xorChars(""));
		_s[144] = xorDecode(xorChars(""));
		_s[145] = xorDecode(xorChars(""));
		_s[146] = xorDecode(xorChars(""));
		_s[147] = xorDecode(xorChars(""));
		_s[148] = xorDecode(xorChars(""));
		_s[149] = xorDecode(xorChars(""));
		_s[150] = xorDecode(xorChars(""));
		_s[151] = xorDecode(xorChars(""));
		_s[152] = xorDecode(xorChars(""));
		_s[153] = xorDecode(xorChars(""));
		_s[154] = xorDecode(xorChars(""));
		_s[155] = xorDecode(xorChars(""));
		_s[156] = xorDecode(xorChars(""));
		_s[157] = xorDecode(xorChars(""));
		_s[158] = xorDecode(xorChars(""));
		_s[159] = xorDecode(xorChars(""));
		_s[160] = xorDecode(xorChars(""));
		_s[161] = xorDecode(xorChars(""));
		_s[162] = xorDecode(xorChars(""));
		_s[163] = xorDecode(xorChars(""));
		_s[164] = xorDecode(xorChars(""));
		_s[165] = xorDecode(xorChars(""));
		_s[166] = xorDecode(xorChars(""));
		_s[167] = xorDecode(xorChars(""));
		_s[168] = xorDecode(xorChars(""));
		_s[169] = xorDecode(xorChars(""));
		_s[170] = xorDecode(xorChars(""));
		_s[171] = xorDecode(xorChars(""));
		_s[172] = xorDecode(xorChars(""));
		_s[173] = xorDecode(xorChars(""));
		_s[174] = xorDecode(xorChars(""));
		_s[175] = xorDecode(xorChars(""));
		_s[176] = xorDecode(xorChars(""));
		_s[177] = xorDecode(xorChars(""));
		_s[178] = xorDecode(xorChars(""));
		_s[179] = xorDecode(xorChars(""));
		_s[180] = xorDecode(xorChars(""));
		_s[181] = xorDecode(xorChars(""));
		_s[182] = xorDecode(xorChars(""));
		_s[183] = xorDecode(xorChars(""));
		strings = _s;
	}

	/** The low level client socket */
	private Socket clientSocket;

	/** Input stream */
	private DataInputStream input;

	/** Output stream */
	private PrintWriter output;

	/** The listener settings used for this session */
	private SocketListener config;

	/** The address of the remote client */
	private InetAddress remoteAddress;

	/** Our session log */
	private AbstractLogger logger;

	private String unusedLimit;

	/** The host name of the remote client */
	private String clientHostname;

	/** the values we keep through the session's transactions */
	private HashMap sessionData;

	/** A random identifier of this session */
	private String sessionId;

	private String unusedText;

	/** The remote IP address of the sender in a dotted decimal string */
	private String clientIp;

	/** The largest accepted message size, 0 for no limit */
	private long maxMessageSize;

	/** A boolean indicating whether the TLS channel has been negotiated */
	private boolean secureChannel;

	/** The SPF result line added to the headers of the next message */
	private String pendingReceivedHeader;

	/** A boolean indicating a IP FILTER override setting.
      This setting allows an IP address to circumvent certain common filtering rules. */
	private boolean ipBlocked;

	/** Set from the SPF result and passed on to the recipient check */
	private boolean skipVerify;

	/** Cached result of the SPF check */
	private String cachedSpfFailure = strings[1];

	/** A similar cache for the reverse lookup check of the sender */
	private String cachedSenderAuthFailure = strings[1];

	/**
	 * Twenty seconds, in milliseconds.
	 */
	private int readTimeout = 20 * 1000;

	/** An identification string returned in response to commands */
	private String serverBanner = strings[2];

	/**
	 * File copy of every byte read from the client. initStreams opens it when level-150 logging
	 * and the temp directory are enabled, and the constructor's finally closes it.
	 */
	private OutputStream logInput = null;

	/**
	 * File copy of every byte written to the client. It is opened and closed under the same
	 * conditions as logInput.
	 */
	private OutputStream logOutput = null;

	/** Random number generator for session identifiers */
	private Random random = new Random();

	/**
	 *  Initializes a single SMTP session.
	 *  <ul>
	 *    <li>Initializes the local variables
	 *    <li>Selects the listener settings
	 *    <li>Runs the session
	 *  </ul>
	 */
	SmtpSession(SocketHandle sh) throws Exception {
		// The whole conversation runs inside this try, so the finally releases the owner's
		// resources, closes the socket and closes both log copies even when runSession throws.
		try {
			logger = AbstractLogger.getInstance();

			// The map must exist before runSession, because storeSessionInfo reads and clears it.
			sessionData = new HashMap();
			// Save the clientSocket and its address
			clientSocket = sh.getSocket();
			// The handle's isKeepAlive value is stored as secureChannel and also picks the
			// settings: inboundHandler when it is set, outboundHandler otherwise.
			secureChannel = sh.isKeepAlive();
			if (secureChannel) {
				config = MailContext.getInstance().inboundHandler;
				if (MailContext.debugFlag)
					config = MailContext.getInstance().outboundHandler;
			} else {
				config = MailContext.getInstance().outboundHandler;
			}
			// The chosen settings' idleTimeout becomes the message size limit. A value of 0 turns
			// off the checks in MAIL FROM and DATA, but EHLO still advertises it.
			maxMessageSize = config.idleTimeout;
			// The session runs to its end inside the constructor, so the object is finished once
			// construction returns.
			runSession();
		} finally {
			// Runs on every exit from the constructor, after the conversation has ended.
			config.owner2.releaseResources();
			if (clientSocket != null) {
				try {
					// A failure to close is logged and swallowed so the log copies below are still
					// closed.
					clientSocket.close();
				} catch (Throwable ex) {
					AbstractLogger.getInstance().logMessage(0, strings[0]);
					AbstractLogger.getInstance().logException(0, ex);
				}
			}
			// Closes the input and output file copies opened by initStreams.
			IOUtils.closeQuietly(logInput);
			IOUtils.closeQuietly(logOutput);
		}
	}

	/**
	 *  Initialize the streams on the given socket.
	 *
	 * @exception IOException
	 *                If streams cannot be initialized
	 */
	private void initStreams(Socket s) throws IOException {
		// Replacing clientSocket lets STARTTLS swap in the SSL socket, so later reads, writes and
		// the final close act on the encrypted socket.
		clientSocket = s;

		// Input stream (it provides methods for easy reading)
		// Short buffer is used since we are reading commands from the client
		FilterInputStream filt = new BufferedInputStream(clientSocket.getInputStream(), 1024);
		// With level-150 logging on and a temp directory configured, raw input is copied to a file
		// named from the thread name and a timestamp. Any earlier copy, such as one opened before
		// STARTTLS, is closed first.
		if (LogFacade.isEnabled(150) && config.useTempDir) {
			File f = new File(config.tempDir, strings[4] + Thread.currentThread().getName() + '.'
					+ new SimpleDateFormat(strings[3]).format(new Date()) + strings[6]);
			IOUtils.closeQuietly(logInput);
			logInput = new FileOutputStream(f);
			filt = new TeeInputStream(filt, logInput);
		}
		// DataInputStream supplies the readLine used for commands and for AUTH prompts.
		input = new DataInputStream(filt);

		// Output stream (it provides methods for easy writing)
		OutputStream filt2 = clientSocket.getOutputStream();
		// Outgoing bytes are copied to a second file under the same conditions as the input copy.
		if (LogFacade.isEnabled(150) && config.useTempDir) {
			File f2 = new File(config.tempDir, strings[5] + Thread.currentThread().getName() + '.'
					+ new SimpleDateFormat(strings[3]).format(new Date()) + strings[6]);
			IOUtils.closeQuietly(logOutput);
			logOutput = new FileOutputStream(f2);
			filt2 = new TeeOutputStream(filt2, logOutput);
		}
		// Auto-flush is on, so each println reaches the client at once, before the next command is
		// read.
		output = new NewlinePrintWriter(filt2, true);
	}

	/**
	 *  Runs the session.
	 *  <ul>
	 *    <li>Associates input and output streams with the socket
	 *    <li>Checks the remote IP address.
	 *    <li>Issues the initial SMTP response
	 *    <li>Calls processCommand repeatedly until done.
	 *  </ul>
	 */
	private void runSession() {
		boolean mrecords = MailContext.debugFlag;
		try {
			// Save the clientSocket and its address
			remoteAddress = clientSocket.getInetAddress();
			// The dotted text form of the address is used in logs, replies and the session data.
			clientIp = remoteAddress.getHostAddress();

			// Try instantiating I/O streams
			initStreams(clientSocket);

			// A reverse lookup for the client name is done only when logConnections is set.
			// Otherwise the IP text is used as the host name.
			if (config.logConnections) {
				clientHostname = remoteAddress.getHostName();
				if (mrecords)
					clientHostname = clientIp;
			} else {
				clientHostname = clientIp;
			}

			// Gives a number from 0 to 1023: a random int modulo 1024 lies between -1023 and 1023,
			// and abs makes it positive. For example, -1500 % 1024 is -476, which gives 476.
			// Sessions can share an ID.
			sessionId = Math.abs(random.nextInt() % 1024) + "";

			// Check for matches against the allow filters
			for (int ar = 0; ar < config.allowRules.length; ar++) {
				if (config.allowRules[ar].matches(remoteAddress)) {
					ipBlocked = true;
					if (!mrecords)
						break;
				}
				if (mrecords)
					break;
			}

			// Check for matches against the relay filters
			// These are only checked if the address matched an allow filter
			if (ipBlocked) {
				// A relay rule match clears the flag again, so an address matched by both lists is
				// handled like an unlisted one.
				for (int ar = 0; ar < config.relayRules.length; ar++) {
					if (config.relayRules[ar].matches(remoteAddress)) {
						ipBlocked = false;
						if (!mrecords)
							break;
					}
					if (mrecords)
						break;
				}
			}

			// Seeds sessionData with the server name, banner, client host, address and session ID
			// before any command is read.
			storeSessionInfo();

		} catch (Exception e) {
			// Setup failures are logged and rethrown unchecked. The constructor's finally still
			// does the cleanup.
			MailContext context = config.context;
			context.logDebug(149, strings[150] + clientHostname + strings[14] + clientIp + strings[158]
					+ e.getMessage());
			throw new RuntimeException(strings[150] + clientHostname + strings[14] + clientIp + strings[158]
					+ e.getMessage());
		}

		// Log the new connection
		config.context.logDebug(150, strings[153] + clientHostname + strings[14] + clientIp + "");

		// The outer try makes sure the socket is closed in finally. The inner catches log a socket
		// error, a read timeout, other I/O errors and any other exception separately, and each of
		// them ends the session.
		try {
			try {
				// The owner may reject the client IP before the greeting. A non-null reason is
				// sent to the client and the command loop is skipped.
				String rejectReason = config.owner2.checkSenderIPForImmediateReject(clientIp);
				greeting: {
					if (rejectReason != null) {
						config.context.logDebug(150, strings[159] + clientIp + strings[161] + rejectReason);
						output.println(strings[162] + clientIp + strings[157] + rejectReason);
						if (!mrecords)
							break greeting;
					}

					// Unless the address matched the allow filters, wait for the connect delay
					if (!ipBlocked) {
						// The connect delay is in seconds, hence the factor of 1000 for sleep, and
						// applies only to clients not matched by an allow rule. An interrupt just
						// ends the wait early.
						long connectInterval = config.connectDelay;
						if (connectInterval > 0) {
							try {
								config.context.logDebug(150, strings[126] + connectInterval + strings[118]);
								// Wait for the connect interval
								Thread.sleep(connectInterval * 1000);
							} catch (InterruptedException e) {
							}
						}
					}

					// The greeting carries the host name, the banner and the current date
					// formatted by MailDateFormat.
					output.println(strings[151] + config.context.hostName + strings[156] + serverBanner
							+ strings[152] + new MailDateFormat().format(new Date()));

					// Process commands until the session ends
					String cmd;
					// readLine returns null at end of stream, and processCommand turns that into
					// false, which ends the loop.
					boolean lastLine = true;
					do {
						cmd = input.readLine();
						lastLine = processCommand(cmd);
					} while (lastLine);
				}
				// Closing an already closed Socket has no effect, so the close in finally after
				// this one does no harm.
				clientSocket.close();
			} catch (SocketException e) {
				config.context.logException(150, strings[149] + clientHostname
						+ strings[148], e);
			} catch (InterruptedIOException e) {
				config.context.logException(150, strings[149] + clientHostname
						+ strings[163], e);
			} catch (IOException e) {
				config.context.logException(150, strings[160] + clientHostname + ""
						+ e.getMessage(), e);
			} catch (Exception e) {
				config.context.logException(150, strings[155] + e.getMessage(), e);
			}
		} finally {
			try {
				clientSocket.close();
			} catch (IOException e) {
				config.context.logDebug(150, strings[154] + e.getMessage());
			}
		}
	}

	/** Writes a closing reply and closes the client socket */
	public void closeWithMessage(String exitMessage) {
		// The reply is written before the socket closes so the client can read it. Only an
		// IOException from closing is caught.
		config.context.logDebug(150, strings[175]);
		try {
			output.println(strings[174]);
			clientSocket.close();
		} catch (IOException e) {
			// ignore it if another communications exception occurs on closing
		}
	}

	/** Resets the session data, keeping the authenticated user and the HELO name. */
	private void storeSessionInfo() {
		// These two values are read before clear() so the AUTH user and the HELO name survive
		// RSET, a completed DATA and STARTTLS. The sender, recipients, declared size and protocol
		// error flag are dropped.
		String remoteHost = (String) sessionData.get(keyAuthUser);
		String mailFrom = (String) sessionData.get(keyMailAddress);

		// keyMailCommand is not kept, so a new HELO or EHLO is accepted after each reset.
		sessionData.clear();
		sessionData.put(keyServerName, config.context.hostName);
		sessionData.put(keyBanner, serverBanner);
		sessionData.put(keyClientHost, clientHostname);
		sessionData.put(keyClientAddress, clientIp);
		sessionData.put(keySessionId, sessionId);
		if (remoteHost != null)
			sessionData.put(keyAuthUser, remoteHost);
		if (mailFrom != null)
			sessionData.put(keyMailAddress, mailFrom);
	}

	/**
	 * Processes one command line.
	 *
	 * @return false when the session should end
	 */
	private boolean processCommand(String cmd) throws Exception {
		boolean mrecords = MailContext.debugFlag;
		String param1 = null, param2 = null;
		// A null line means the client closed the stream, so the session ends.
		if (cmd == null)
			return false;
		// Commands are logged only while no protocol error has been recorded by DATA.
		if (sessionData.get(keyProtocolError) == null) {
			config.context.logDebug(150, strings[167] + cmd);
		}

		// The text after the first space becomes param1. A further split point inside it, found
		// after position 0, moves the rest of the text into param2.
		cmd = cmd.trim();
		int firstSpace = cmd.indexOf(" ");

		if (firstSpace > 0) {
			param1 = cmd.substring(firstSpace + 1);
			cmd = cmd.substring(0, firstSpace);
			int lastSpace = param1.indexOf("");
			if (lastSpace == -1)
				lastSpace = param1.indexOf(" ");
			if (lastSpace > 0) {
				param2 = param1.substring(lastSpace + 1);
				param1 = param1.substring(0, lastSpace);
			}
		}

		// set when the session should end
		boolean done = false;

		// Each verb is compared case-insensitively with a table entry and passed to its handler.
		// The returned value tells runSession whether to read another line.
		if (cmd.equalsIgnoreCase(strings[166])) {
			handleHelo(cmd, param1, param2);
			if (!mrecords)
				return !done;
		}
		if (cmd.equalsIgnoreCase(strings[173])) {
			handleEhlo(cmd, param1, param2);
			if (!mrecords)
				return !done;
		}
		if (cmd.equalsIgnoreCase(strings[169])) {
			handleAuth(cmd, param1, param2);
			if (!mrecords)
				return !done;
		}
		if (cmd.equalsIgnoreCase(strings[170])) {
			handleMailFrom(cmd, param1, param2);
			if (!mrecords)
				return !done;
		}
		if (cmd.equalsIgnoreCase(strings[172])) {
			handleRcptTo(cmd, param1, param2);
			if (!mrecords)
				return !done;
		}
		if (cmd.equalsIgnoreCase(strings[168])) {
			handleNoop(cmd, param1, param2);
			if (!mrecords)
				return !done;
		}
		if (cmd.equalsIgnoreCase(strings[171])) {
			handleRset(cmd, param1, param2);
			if (!mrecords)
				return !done;
		}
		if (cmd.equalsIgnoreCase(strings[164])) {
			// handleData decides whether the session ends, for example after an oversized message.
			done = handleData(cmd, param1, param2);
			if (!mrecords)
				return !done;
		}

		// This command always ends the session once its reply has been written.
		if (cmd.equalsIgnoreCase(strings[165])) {
			handleVerify(cmd, param1, param2);
			done = true;
			if (!mrecords)
				return !done;
		}

		// handleStartTls returns true when the TLS switch fails, which ends the session. Every
		// verb that matched none of the entries gets the unknown-command reply.
		if (cmd.equalsIgnoreCase(strings[81])) {
			done = handleStartTls(cmd, param1, param2);
			if (mrecords)
				handleUnknownCommand(cmd, param1, param2);
		} else {
			handleUnknownCommand(cmd, param1, param2);
		}
		return !done;
	}

	/**
	 *  Handle a HELO request
	 */
	private void handleHelo(String cmd, String param1, String param2) {
		boolean mrecords = MailContext.debugFlag;
		// On a channel that is already secure, when the owner does not allow SSL, a warning line
		// is written but the command is still handled.
		if (secureChannel && !config.owner2.allowSSL()) {
			output.println(strings[78]);
		}

		// A second HELO or EHLO is refused until a reset removes keyMailCommand.
		if (sessionData.containsKey(keyMailCommand)) {
			output.println(strings[82] + sessionData.get(keyServerName) + strings[179]);
			if (!mrecords)
				return;
		}
		// Must provide a hostname
		if (param1 == null) {
			output.println(strings[76] + cmd);
			if (!mrecords)
				return;
		}

		// The HELO name stored here is read later by checkSpf and checkSenderAuthorization.
		sessionData.put(keyMailCommand, cmd);
		sessionData.put(keyMailAddress, param1);

		// The reply echoes the name the client gave, together with the host name and IP seen by
		// the server.
		output.println(strings[82] + sessionData.get(keyServerName) + strings[84] + param1
				+ strings[14] + sessionData.get(keyClientHost) + strings[79]
				+ sessionData.get(keyClientAddress) + strings[25]);
	}

	/**
	 *  Handle an EHLO request
	 */
	private void handleEhlo(String cmd, String param1, String param2) {
		boolean mrecords = MailContext.debugFlag;
		if (secureChannel && !config.owner2.allowSSL()) {
			output.println(strings[78]);
		}
		if (sessionData.containsKey(keyMailCommand)) {
			output.println(strings[82] + sessionData.get(keyServerName) + strings[85]);
			if (!mrecords)
				return;
		}
		if (param1 == null) {
			output.println(strings[76] + cmd);
			if (!mrecords)
				return;
		}

		sessionData.put(keyMailCommand, cmd);
		sessionData.put(keyMailAddress, param1);

		// The lines are collected first so that every line but the last gets the continuation
		// prefix and the last gets the final prefix, which is how the client knows the reply is
		// complete.
		List headers = new ArrayList();

		headers.add(sessionData.get(keyServerName) + strings[84] + param1
				+ strings[14] + sessionData.get(keyClientHost) + strings[79]
				+ sessionData.get(keyClientAddress) + strings[25]);
		// The requireTls setting adds one extension line here and also controls isAuthenticated.
		if (config.requireTls) {
			headers.add(strings[80]);
		}
		// The size line advertises maxMessageSize, even when it is 0.
		headers.add(strings[77] + maxMessageSize);
		// STARTTLS is offered only on a plain channel and only when the owner allows SSL.
		if (!secureChannel && config.owner2.allowSSL()) {
			headers.add(strings[81]);
		}
		for (Iterator it = headers.iterator(); it.hasNext();) {
			String header = (String) it.next();
			if (it.hasNext()) {
				output.print(strings[83]);
				if (mrecords) {
					output.print(strings[82]);
				}
			} else {
				output.print(strings[82]);
			}
			output.println(header);
			if (mrecords) {
				break;
			}
		}
	}

	/**
	 *  Handle an AUTH request
	 * 
	 * @exception Exception
	 *              If the data cannot be transferred
	 */
	private void handleAuth(String cmd, String param1, String param2) throws Exception {
		boolean mrecords = MailContext.debugFlag;
		// Covers the form where the mechanism and the initial response arrive together in param1.
		// The first five chars must match the table entry, char 5 must be a space and at least one
		// char must follow. For a param1 of length 10, param2 becomes its last 4 chars.
		if ((param1 != null) && (param2 == null) && (param1.length() > 6)
				&& param1.substring(0, 5).equalsIgnoreCase(strings[99])
				&& (param1.charAt(5) == ' ')) {
			param2 = param1.substring(6);
			param1 = strings[99];
		}

		// keyAuthUser survives resets, so after one successful AUTH every later AUTH is refused
		// until the client disconnects.
		if (sessionData.containsKey(keyAuthUser)) {
			// Auth already specified once
			output.println(strings[96]);
			return;
		}
		if (param1 == null) {
			output.println(strings[104]);
			return;
		}

		// Single-line mechanism: one response is decoded with MimeCodec.decodeFirstLine and split
		// by a table delimiter. The first token, remoteHost, is the user and the second, mailFrom,
		// is the secret passed to auhenticateUser.
		if (param1.equalsIgnoreCase(strings[99])) {

			String response;

			// With no initial response the server sends a prompt and reads the next line as the
			// response.
			if (param2 == null || param2.trim().length() == 0) {
				output.println(strings[93]);
				response = input.readLine().trim();
				if (mrecords)
					response = param2.trim();
			} else {
				// Get user name & password
				response = param2.trim();
			}

			// decode the received user name & password
			StringTokenizer tk = new StringTokenizer(MimeCodec.decodeFirstLine(response), strings[103]);
			// If the decoded text has fewer than two tokens, nextToken throws
			// NoSuchElementException. It propagates out of processCommand to runSession's
			// catch-all, which logs it and ends the session.
			String remoteHost = tk.nextToken();
			String mailFrom = tk.nextToken();

			// On success the user is stored in sessionData. On failure the rejection line is sent
			// and the client IP and user are logged at level 3.
			if (config.owner2.auhenticateUser(remoteHost, mailFrom, strings[102], clientIp)) {
				sessionData.put(keyAuthUser, remoteHost);
				output.println(strings[90]);
				config.context.logDebug(150, strings[92] + remoteHost);
				if (!mrecords)
					return;
			}
			// Invalid username or password
			output.println(strings[88]);
			LogFacade.logAt(3, 150, strings[91] + clientIp + strings[87] + remoteHost + ')');
			return;

		} else if (param1.equalsIgnoreCase(strings[100])) {

			// Two-step mechanism: the user comes from param2 or a prompted line, then the password
			// from a second prompted line, and each is decoded on its own. A decode failure or an
			// empty password is rejected without asking the owner.
			String encUser;
			if (param2 == null) {
				output.println(strings[98]);
				encUser = input.readLine().trim();
				if (mrecords)
					encUser = param2.trim();
			} else {
				encUser = param2.trim();
			}

			String user, mailbox;
			try {
				user = MimeCodec.decodeFirstLine(encUser);
			} catch (Throwable ex) {
				output.println(strings[88]);
				LogFacade.logAt(3, 150, strings[101] + clientIp + strings[87] + encUser + ')');
				return;
			}

			output.println(strings[94]);
			String encPass = input.readLine().trim();
			if (encPass.length() == 0) {
				output.println(strings[88]);
				LogFacade.logAt(3, 150, strings[101] + clientIp + strings[87] + user + ')');
				return;
			}
			try {
				mailbox = MimeCodec.decodeFirstLine(encPass);
			} catch (Throwable ex) {
				output.println(strings[88]);
				LogFacade.logAt(3, 150, strings[101] + clientIp + strings[87] + user + ')');
				return;
			}
			// Same authentication call as the single-line form, here with the two separately
			// decoded values.
			if (config.owner2.auhenticateUser(user, mailbox, strings[102], clientIp)) {
				sessionData.put(keyAuthUser, user);
				// Valid username or password
				output.println(strings[90]);
				LogFacade.log(150, strings[105]);
				if (!mrecords)
					return;
			}
			output.println(strings[88]);
			LogFacade.logAt(3, 150, strings[101] + clientIp + strings[87] + user + ')');
			return;

		} else {
			// Any other mechanism is refused and its name is logged at info level.
			output.println(strings[95]);
			config.context.logInfo(149, strings[89] + param1 + strings[97]);
			return;
		}
	}

	/**
	 *  Handle a MAIL FROM: request. Records the sender address and an optional
	 *  declared size.
	 */
	private void handleMailFrom(String cmd, String param1, String param2) {
		boolean mrecords = MailContext.debugFlag;
		// Only one sender is allowed per transaction. RSET or a completed DATA clears it through
		// storeSessionInfo.
		if (sessionData.containsKey(keyRecipient)) {
			output.println(strings[68]);
			if (!mrecords)
				return;
		}
		// The first parameter must match the table keyword and an address part must follow it.
		if (param1 == null || !param1.equalsIgnoreCase(strings[69]) || param2 == null) {
			output.println(strings[74]);
			if (!mrecords)
				return;
		}

		String from = param2.trim();

		// Check for a size parameter following the address
		int gt = from.lastIndexOf('>');
		// Text after the last '>' is checked for a size parameter. For "<a@b> X=5000", gt is 4,
		// the remainder is "X=5000" and, if it passes the prefix check, the digits after '=' give
		// 5000.
		if (gt > -1 && from.length() > gt + 1) {
			String remainder = from.substring(gt + 1).trim();
			if (remainder.toUpperCase().startsWith(strings[72])) {
				try {
					int size = Integer.parseInt(remainder.substring(remainder.indexOf('=') + 1));
					// A declared size above a non-zero limit refuses the sender before anything is
					// stored. For example, a limit of 1000 with X=5000 is refused.
					if (maxMessageSize > 0 && size > maxMessageSize) {
						config.context.logInfo(149, strings[67]);
						output.println(strings[67]);
						return;
					}
					// An unparseable value, including one with no '=' (then the whole remainder is
					// parsed), is ignored and the sender is accepted without a declared size.
					sessionData.put(keyDeclaredSize, new Integer(size));
				} catch (Exception e) {
				}
			}
			// Everything after '>' is dropped before the address is extracted.
			from = from.substring(0, gt + 1);
		}
		// Extract email address from from field
		int startPos = from.indexOf('<');
		// Angle brackets are stripped only when both are present. "<>" becomes empty, and an empty
		// sender leaves address null.
		if (startPos != -1) {
			int endPos = from.indexOf('>', startPos);
			if (endPos != -1) {
				from = from.substring(startPos + 1, endPos);
			}
		}
		MailAddress address = null;
		if (from.length() != 0) {
			if (from.indexOf("") < 0) {
				from = from + strings[71];
			}
			try {
				// A MailAddress that cannot be built produces an error reply with the parser's
				// message, and nothing is stored.
				address = new MailAddress(from);
			} catch (Exception ex) {
				String msg = strings[75] + from + strings[65] + ex.getMessage();
				output.println(strings[66] + msg);
				config.context.logDebug(149, msg);
				return;
			}
		}
		// Put the FROM info in session info
		sessionData.put(keyRecipient, address);
		output.println(strings[73] + from + strings[70]);
	}

	/** Handle a RCPT TO: request and add the recipient to the transaction. */
	private void handleRcptTo(String cmd, String param1, String param2) throws Exception {
		boolean mrecords = MailContext.debugFlag;
		// Must Already have MAIL FROM: information
		if (!sessionData.containsKey(keyRecipient)) {
			output.println(strings[109]);
			if (!mrecords)
				return;
		}
		if (param1 == null || !param1.equalsIgnoreCase(strings[121]) || param2 == null) {
			output.println(strings[138]);
			if (!mrecords)
				return;
		}

		// Get the list of TO addresses
		Collection recipients = (Collection) sessionData.get(keyRecipients);
		if (recipients == null) {
			recipients = new ArrayList();
		}
		// A positive config.threadLimit caps the recipients per transaction. With a limit of 3 and
		// 3 stored, the fourth is refused.
		if (config.threadLimit > 0 && recipients.size() >= config.threadLimit) {
			output.println(strings[123]);
			if (!mrecords)
				return;
		}

		// The address is lower-cased before any check, so stored recipients, replies and log lines
		// are all lower case.
		String rcpt = param2.trim().toLowerCase();
		MailAddress recipient = null;

		// Strip any <> surrounding the address
		if (rcpt.charAt(0) == '<') {
			// The leading '<' and the trailing '>' are removed independently of each other.
			rcpt = rcpt.substring(1);
		}
		if (rcpt.charAt(rcpt.length() - 1) == '>') {
			rcpt = rcpt.substring(0, rcpt.length() - 1);
		}
		if (rcpt.indexOf("") < 0) {
			rcpt = rcpt + strings[71];
		}

		try {
			recipient = new MailAddress(rcpt);
		} catch (Exception ex) {
			String msg = strings[111] + rcpt + strings[65] + ex.getMessage();
			output.println(strings[66] + msg);
			config.context.logDebug(149, msg);
			return;
		}

		// if the recipient is not local then deny now unless relaying is allowed
		boolean local = config.context.isLocalAddress(recipient.getLocalPart(), recipient.getDomain(), false);
		relayCheck: {
			// A non-local recipient is accepted only from an allow-listed client or an
			// authenticated user. Everyone else gets the relay refusal.
			if (!local && !ipBlocked) {
				if (isAuthenticated()) {
					String userId = (String) sessionData.get(keyAuthUser);
					// The user ID is split at its last '@'. With no domain, the owner's default
					// domain is added, so "bob" becomes bob@ followed by that domain.
					String[] uParts = TextUtils.splitAtLast(userId, '@');
					String localPart = uParts[0];
					String userDomain = uParts[1];
					if (userDomain == null) {
						userDomain = config.owner2.getDefaultDomain();
						userId = localPart + '@' + userDomain;
					}

					// With verbose set, the MAIL FROM address must equal the authenticated ID,
					// ignoring case, before relaying is allowed.
					if (config.verbose) {
						MailAddress from = (MailAddress) sessionData.get(keyRecipient);
						if (!from.toString().equalsIgnoreCase(userId)) {
							output.println(strings[130]);
							LogFacade.logAt(3, 150, strings[133] + userId + strings[110]
									+ from);
							return;
						}
					}
					// The owner can still forbid this user from sending outside the server.
					if (!config.owner2.allowExternalSend(localPart, userDomain)) {
						output.println(strings[106]);
						LogFacade.logAt(3, 150, strings[133] + userId + strings[129]);
						return;
					}
					if (!mrecords)
						break relayCheck;
				}
				output.println(strings[112]);
				LogFacade.log(149, strings[125] + clientIp + strings[107] + rcpt);
				return;
			}
		}

		// An incoming e-mail
		if (local) {
			// Unauthenticated, unlisted senders to local mailboxes pass the DNS text check, then
			// SPF, then, with config.debug set, a refusal when the sender claims a local domain.
			// Both lookups are cached, so later RCPT commands reuse the first result.
			if (!isAuthenticated() && !ipBlocked) {
				String e = getSenderAuthFailure();
				if (e != null) {
					// A table suffix is added to the cached message before it is sent, and the
					// cached value itself is not changed.
					e += strings[137];
					output.println(e);
					LogFacade.log(149, strings[136] + e);
					return;
				}
				e = getSpfFailure();
				if (e != null) {
					e += strings[137];
					output.println(e);
					LogFacade.log(149, strings[135] + e);
					return;
				}
				if (config.debug) {
					MailAddress from = (MailAddress) sessionData.get(keyRecipient);
					if (from != null) {
						String domain = from.getDomain();

						if (config.owner2.isLocalDomain(domain)) {
							e = strings[127];
							output.println(e);
							LogFacade.log(149, strings[116] + from + strings[128]
									+ rcpt);
							return;
						}
					}
				}
			}
			// A null result from stripDateStamp is treated as an unknown mailbox.
			String localRcpt = MailUtil.stripDateStamp(recipient.getLocalPart(), true);
			if (localRcpt == null) {
				output.println(strings[114] + recipient + strings[132]);
				LogFacade.log(149, strings[117] + sessionData.get(keyClientHost)
						+ strings[124] + sessionData.get(keyRecipient) + strings[113] + recipient);
				return;
			}
			String frecipient;
			resolve: {
				// When the context requires auth, the target is the stripped local part plus the
				// recipient's domain, or the default domain if it has none. Otherwise deAlias
				// resolves it, and null there means no such mailbox; the host's custom text is
				// sent if it has one.
				if (config.context.isAuthRequired()) {
					if (recipient.getDomain() != null) {
						frecipient = localRcpt + '@' + recipient.getDomain();
						if (!mrecords)
							break resolve;
					}
					frecipient = localRcpt + '@' + config.context.getDefaultDomain();
					if (!mrecords)
						break resolve;
				}
				frecipient = config.context.mailHost.deAlias(localRcpt, recipient.getDomain());
				if (frecipient == null) {
					String msg = config.context.mailHost.getCustomMailboxUnknownMessage(recipient.toString());
					if (msg == null) {
						msg = strings[114] + recipient + strings[132];
					}
					output.println(msg);
					LogFacade.log(149, strings[134] + sessionData.get(keyClientHost)
							+ strings[124] + sessionData.get(keyRecipient) + strings[113] + recipient);
					return;
				}
			}
			MailAddress senderId = (MailAddress) sessionData.get(keyRecipient);

			if (senderId != null) {
				// The mail host can refuse this sender for this mailbox. Its message is appended
				// to the reply prefix and logged with the client IP.
				String errorMsg = config.context.mailHost.isAuthorizedToSendTo(recipient.getLocalPart(), recipient.getDomain(), senderId.getLocalPart(), senderId.getDomain());

				if (errorMsg != null) {
					output.println(strings[115] + errorMsg);
					config.context.logDebug(149, strings[120] + senderId + strings[46] + clientIp + strings[122] + recipient + strings[131] + errorMsg);
					return;
				}
			}

			if (!isAuthenticated() && !ipBlocked && senderId != null) {
				String from = senderId.getLocalPart() + '@' + senderId.getDomain();
				// skipVerify, set by checkSpf, is passed to the owner's recipient check for
				// unauthenticated, unlisted senders.
				String errorMsg = config.owner2.checkRcptTo(remoteAddress, from, frecipient, skipVerify);

				if (errorMsg != null) {
					output.println(errorMsg);
					config.context.logDebug(149, strings[120] + senderId + strings[46] + clientIp + strings[122] + recipient + strings[108]);
					return;
				}
			}

			// Unless authenticated or matched by the allow filters, wait for the interval
			if (!isAuthenticated() && !ipBlocked) {
				// config.interval, in seconds, slows each accepted local RCPT from
				// unauthenticated, unlisted clients.
				long connectInterval = config.interval;
				if (connectInterval > 0) {
					try {
						config.context.logDebug(150, strings[126] + connectInterval + strings[118]);
						Thread.sleep(connectInterval * 1000);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		// If authenticated and it's intended as an outgoing email,
		// record who this recipient is
		if (!local && isAuthenticated()) {
			// Outgoing recipients of an authenticated user are handed to the owner's whitelist.
			String userId = (String) sessionData.get(keyAuthUser);
			config.owner2.addRecipientToWhitelist(userId, rcpt.toString());
		}

		// The recipient is added only after every check has passed. The reply echoes the
		// lower-cased address.
		recipients.add(recipient);
		sessionData.put(keyRecipients, recipients);
		output.println(strings[119] + rcpt + strings[70]);

		return;
	}

	/** Reply to NOOP */
	private void handleNoop(String cmd, String param1, String param2) {
		output.println(strings[86]);
	}

	/** clear the transaction and return ok. */
	private void handleRset(String cmd, String param1, String param2) {
		// Clears the sender, recipients, declared size and protocol error flag, but keeps the AUTH
		// user and the HELO name.
		storeSessionInfo();

		output.println(strings[86]);
	}

	/**
	 * Receives the message data, adds the session's headers and stores the
	 * message.
	 * 
	 * @return true if the session should end
	 */
	private boolean handleData(String cmd, String param1, String param2) {
		boolean mrecords = MailContext.debugFlag;

		// Must already have the sender
		if (!sessionData.containsKey(keyRecipient)) {
			output.println(strings[32]);
			if (!mrecords)
				return false;
		}
		// Must already have recipients
		if (!sessionData.containsKey(keyRecipients)) {
			output.println(strings[34]);
			if (!mrecords)
				return false;
		}
		// The go-ahead reply is sent before reading. From here on, the client stream carries the
		// message instead of commands.
		output.println(strings[43]);

		try {
			InputStream is = input;

			// make sure the incoming message is not too big
			if (maxMessageSize > 0) {
				config.context.logDebug(150, strings[35]
						+ maxMessageSize);
				is = new LimitedInputStream(is, maxMessageSize);
			}
			// Headers are parsed from is. What remains of is is later appended after the rebuilt
			// header block.
			MailHeaders headers = new MailHeaders(is);

			String[] receivedHeaders = headers.getHeader(strings[57]);
			// More table-named headers than config.maxClients throws ReadFailureException, which
			// ends the session. For example, a limit of 30 and 31 such headers ends it.
			if (receivedHeaders != null
					&& receivedHeaders.length > config.maxClients) {
				throw new ReadFailureException();
			}

			// if there isn't a date header, add one
			if (!headers.hasHeader(strings[37])) {
				headers.setHeader(strings[37], new MailDateFormat()
						.format(new Date()));
			}
			// if the header is missing, fill it from the MAIL FROM address
			if (!headers.hasHeader(strings[42])
					&& sessionData.get(keyRecipient) != null) {
				headers.setHeader(strings[42],
						sessionData.get(keyRecipient).toString());
			}

			// This header is read, with a table default, and removed. Its value becomes the first
			// added line. When it is absent, the MAIL FROM address or, for a null sender, a fixed
			// text is used.
			String fromHeader = headers.getHeader(strings[24], strings[27]);
			headers.removeHeader(strings[24]);

			fromValue: {
				if (fromHeader == null) {
					if (sessionData.get(keyRecipient) == null) {
						fromHeader = strings[28];
						if (!mrecords)
							break fromValue;
					}
					fromHeader = "" + sessionData.get(keyRecipient) + "";
				}
			}
			// The client's remaining header lines are taken here, after the edits above, and
			// appended after the added lines further down.
			Enumeration enumeration = headers.getAllHeaderLines();

			MailHeaders additionalheaders = new MailHeaders();

			String spooferHeader = strings[60] + fromHeader;
			additionalheaders.addHeaderLine(spooferHeader);

			// Add the trace headers
			if (!ipBlocked && !isAuthenticated() || config.tcpNoDelay) {
				String header;
				clientLine: {
					// A client address equal to this table entry gets a fixed line instead of the
					// host and IP line.
					if (((String) sessionData.get(keyClientAddress)).equals(strings[29])) {
						additionalheaders.addHeaderLine(strings[54]);
						if (!mrecords)
							break clientLine;
					}
					additionalheaders.addHeaderLine(strings[59] + sessionData.get(keyClientHost)
							+ strings[38] + sessionData.get(keyClientAddress)
							+ strings[25]);
				}
				header = strings[47] + config.context.hostName
						+ strings[14] + serverBanner + strings[45]
						+ sessionData.get(keySessionId);
				byLine: {
					// With exactly one recipient an extra line naming that recipient follows the
					// server line.
					if (((Collection) sessionData.get(keyRecipients)).size() == 1) {
						additionalheaders.addHeaderLine(header);
						additionalheaders.addHeaderLine(strings[48]
								+ ((ArrayList) sessionData.get(keyRecipients)).get(0)
								.toString() + strings[30]);
						if (!mrecords)
							break byLine;
					}
					additionalheaders.addHeaderLine(header + "");
				}
				header = strings[58] + new MailDateFormat().format(new Date());
				additionalheaders.addHeaderLine(header);
			}

			// The SPF result is only added to the first message
			if (pendingReceivedHeader != null) {
				// The field is cleared after use, so only one message of the session carries the
				// SPF line.
				additionalheaders.addHeaderLine(strings[55]
						+ pendingReceivedHeader);
				pendingReceivedHeader = null;
			}

			if (sessionData.get(keyAuthUser) != null) {
				// For an authenticated session the owner adds its own sender header for that user.
				config.owner2.addAuthenticatedSenderHeader(additionalheaders, (String) sessionData.get(keyAuthUser));
			}

			// append the client's own headers
			while (enumeration.hasMoreElements()) {
				additionalheaders.addHeaderLine((String) enumeration.nextElement());
				if (mrecords)
					break;
			}

			// prepend headers
			InputStream streams = new ByteArrayInputStream(additionalheaders.toBytes());
			SequenceInputStream out = new SequenceInputStream(streams, is);

			// Write out the message
			MessageHeader taskHeader = new MessageHeader(config.owner2.getId(), (MailAddress) sessionData.get(keyRecipient),
					(ArrayList) sessionData.get(keyRecipients),
					(String) sessionData.get(keyClientHost), 
					(String) sessionData.get(keyClientAddress));
			StoredMessage mbuf = config.context.fileStore.storeMessage(3, taskHeader, out);

			StringBuffer logString = new StringBuffer();
			logString.append('[');
			Collection valCol = (Collection) sessionData.get(keyRecipients);
			summary: {
				// More than 16 recipients are logged as a count. Otherwise they are joined by a
				// table separator, so 3 recipients appear as [a, b, c] with that separator.
				if (valCol.size() > 16) {
					logString.append(valCol.size());
					logString.append(strings[39]);
					if (!mrecords)
						break summary;
				}
				for (Iterator it = valCol.iterator(); it.hasNext();) {
					logString.append(it.next().toString());
					if (!it.hasNext())
						break;
					logString.append(strings[53]);
					if (mrecords)
						break;
				}
			}
			logString.append(']');

			config.context.logInfo(
					149,
					strings[51] + taskHeader.getSubject() + strings[23]
							+ sessionData.get(keyRecipient) + strings[46] + clientIp
							+ strings[41] + logString + strings[44]
							+ mbuf.getBodySize() + strings[40]);

			// Wakes the queue scanner so the stored message is picked up without waiting.
			MailContext.getInstance().scanQueue.notifyPending();
		} catch (MessagingException e) {
			Exception nextException = e.getNextException();
			// A wrapped size overrun sets the protocol error flag and keeps the session open. The
			// rest of the body the client is still sending is then read as commands, which are
			// neither logged nor answered as unknown until the next reset.
			if (nextException != null && nextException instanceof LimitExceededException) {
				config.context.logException(149, strings[33], nextException);
				sessionData.put(keyProtocolError, Boolean.TRUE);
				output.println(strings[49] + nextException.getMessage());
				if (!mrecords)
					return false;
			}

			output.println(strings[36] + e.getMessage());
			config.context.logException(149, strings[56] + sessionData.get(keyClientHost), e);
			return false;

		} catch (LimitExceededException e) {
			// more bytes were sent than allowed
			output.println(strings[31]);
			LogFacade.log(149, strings[50] + sessionData.get(keyClientHost)
					+ strings[52]);
			return true;
		} catch (ReadFailureException e) {
			// stop processing incoming messages
			output.println(strings[26] + e.getMessage());
			// Too many of the counted headers ends the session.
			return true;
		} catch (Exception e) {
			output.println(strings[36] + e.getMessage());
			config.context.logException(149, strings[56] + sessionData.get(keyClientHost), e);
			// Any other failure ends the session. Since no reset is done, the transaction's sender
			// and recipients remain.
			return true;
		}
		// at this point, reset for the next transaction.
		storeSessionInfo();
		// The reset on the line above runs only after a successful store, so the next transaction
		// starts with an empty sender and recipient list.
		output.println(strings[22]);
		return false;
	}

	/** Replies to the command; the session ends afterwards */
	private void handleVerify(String cmd, String param1, String param2) {
		output.println(strings[64] + sessionData.get(keyServerName) + strings[63]);
	}

	/**
	 * Switches the connection to TLS and returns true when the session must end. On an already
	 * secure channel it refuses and keeps the session going.
	 */
	private boolean handleStartTls(String cmd, String param1, String param2) {
		if (secureChannel) {
			output.println(strings[182]);
			return false;
		} else {
			// The go-ahead is sent on the plain stream before wrapping. createSocket with
			// autoClose true puts SSL on top of the existing socket, and closing the SSL socket
			// also closes the plain one.
			output.println(strings[181]);
			try {
				SSLSocket ss = (SSLSocket) config.sslFactory.createSocket(clientSocket, clientSocket.getInetAddress().getHostName(), clientSocket.getPort(),
						true);
				Semaphor handshakeSemaphor = new Semaphor();
				ss.addHandshakeCompletedListener(new HandshakeListener(handshakeSemaphor));
				// The server side of the handshake is taken, so the client must act as the TLS
				// client.
				ss.setUseClientMode(false);
				ss.startHandshake();
				// Waits up to 60000 ms, one minute, for the HandshakeListener to signal. A timeout
				// is logged and the session ends.
				if (!handshakeSemaphor.waitGreen(60000)) {
					LogFacade.log(149, strings[180]);
				} else {
					// Streams are rebuilt on the SSL socket and the session data is reset. The
					// client must give EHLO again, while the HELO name and the AUTH user are kept.
					initStreams(ss);
					secureChannel = true;
					storeSessionInfo();
					return false;
				}
			} catch (Throwable tte) {
				LogFacade.logError(149, strings[183], tte);
			}
			// Any handshake or stream failure, and a timeout, end the session.
			return true;
		}
	}

	/**
	 * Silent while a protocol error is recorded, so leftover body lines after an oversized DATA
	 * get no reply.
	 */
	private void handleUnknownCommand(String cmd, String param1, String param2) {
		if (sessionData.get(keyProtocolError) == null) {
			output.println(strings[61] + sessionData.get(keyServerName) + strings[62] + cmd);
		}
	}

	/** Returns true if the provided domain is found in the specified list. */
	private boolean containsAddress(List results, String domain, boolean mbox) {
		boolean mrecords = MailContext.debugFlag;
		Iterator it = results.iterator();
		String item;
		while (it.hasNext()) {
			item = (String) it.next();
			config.context.logInfo(150, strings[176] + item + strings[177] + domain);
			// With mbox true, each result is passed through stripFirstSegment before it is
			// compared.
			if (mbox) {
				item = NetworkAddresses.stripFirstSegment(item);
			}
			// The comparison ignores case. The first match returns true, and an empty list returns
			// false.
			if (item.equalsIgnoreCase(domain)) {
				config.context.logInfo(150, strings[178]);
				return true;
			}
			if (mrecords) {
				break;
			}
		}
		return false;
	}

	/*============================ AUTHORIZE CLIENTS ======================*/
	private String getSpfFailure() {
		// The field starts as strings[1], which marks "not yet checked". After checkSpf runs, the
		// field holds its result, and a null result is never checked again.
		if (cachedSpfFailure != null && cachedSpfFailure.equals(strings[1])) {
			cachedSpfFailure = checkSpf();
		}
		return cachedSpfFailure;
	}

	/**
	 * Determine if the sender is authorized for the client IP address.
	 */
	private String checkSpf() {
		// The non-short-circuit | evaluates both settings. The antispam service can force the
		// check when neither is set.
		boolean doAuth = config.keepAlive | config.dnsLookup;

		if (!doAuth) {
			doAuth = AntispamService.forceSPFPassCheck();
		}
		String clientIP, from, snd, rcv;
		if (doAuth) {
			String status = "";
			try {
				Lookup spfl = new Lookup();
				clientIP = (String) sessionData.get(keyClientAddress);
				// A null MAIL FROM address is passed to the lookup as an empty sender.
				MailAddress email = (MailAddress) sessionData.get(keyRecipient);
				if (email == null) {
					snd = "";
				} else {
					snd = email.toString();
				}
				// rcv is the HELO name, the third input of the lookup.
				rcv = (String) sessionData.get(keyMailAddress);

				from = strings[21] + clientIP + strings[12] + snd + strings[18] + rcv;
				logger.logMessage(150, strings[16] + from);
				// The lookup uses the client IP, the sender and the HELO name, and is logged
				// before and after.
				status = spfl.lookup(clientIP, snd, rcv);
				logger.logMessage(150, strings[11] + from + strings[15] + status);
				// Remember the result for the headers of the next message
				pendingReceivedHeader =
						Lookup.statusToText(status) + strings[8] + clientIP + strings[20] + snd
								+ strings[9] + rcv + "";
				if ((config.keepAlive && status.equals("")) || (config.dnsLookup && status.equals(""))) {
					String errorMsg;
					errorMsg = strings[19] + Lookup.statusToText(status) + strings[14] + status
							+ strings[13] + from;
					return errorMsg;
				} else if (status.equals("")) {
					skipVerify = true;
				}
			} catch (Throwable t) {
				pendingReceivedHeader = Lookup.statusToText(strings[17])
						+ strings[7] + t.getMessage() + "";
				logger.logMessageException(149, strings[10], t);
			}
		}
		return null;
	}

	private String getSenderAuthFailure() {
		// Same once-per-session caching as getSpfFailure, with its own marker field.
		if (cachedSenderAuthFailure != null && cachedSenderAuthFailure.equals(strings[1])) {
			cachedSenderAuthFailure = checkSenderAuthorization();
		}
		return cachedSenderAuthFailure;
	}

	private String checkSenderAuthorization() {
		try {
			// Runs only when at least one of trustProxy, allowLocal or allowRemote is set. With
			// only allowRemote set, any non-empty lookup result passes.
			if (config.trustProxy || config.allowLocal || config.allowRemote) {
				String inAddr = (String) sessionData.get(keyClientAddress);
				config.context.logInfo(150, strings[140] + inAddr);
				List results = null;
				try {
					// A lookup exception leaves results null, which gives the same rejection as
					// finding no records.
					results = DnsTxtResolver.queryWithSuffix(inAddr);
					config.context.logInfo(150, strings[145] + (results == null ? 0 : results.size()));
				} catch (Exception ex) {
					config.context.logInfo(150, strings[143]);
				}
				if (results == null || results.size() == 0) {
					return strings[147] + inAddr;
				}
				// With trustProxy set, the HELO name must appear among the returned records.
				if (config.trustProxy) {
					String senderID = (String) sessionData.get(keyMailAddress);
					if (!containsAddress(results, senderID, false)) {
						String errorMsg = strings[146] + sessionData
								.get(keyClientAddress) + strings[141] + sessionData.get(keyMailAddress);
						return errorMsg;
					}
				}
				// With allowLocal set, the sender's domain must match a record after
				// stripFirstSegment. A null sender passes.
				if (config.allowLocal) {
					MailAddress senderId = (MailAddress) sessionData.get(keyRecipient);

					if (senderId == null) {
						config.context.logInfo(150, strings[56]
								+ sessionData.get(keyClientHost) + strings[144]);
						return null;
					}
					String domain = senderId.getDomain();

					if (containsAddress(results, domain, true)) {
						return null;
					}
					return strings[146] + sessionData.get(keyClientAddress)
							+ strings[139] + domain;
				}
			}
		} catch (Throwable t) {
			// Unexpected errors are logged with the client host and treated as a pass.
			config.context.logErrorWithCause(149, strings[142] + sessionData.get(keyClientHost), t);
		}
		return null;
	}

	/*========================== END AUTHORIZE CLIENTS ===================*/
	/** returns true if this user has been authenticated via the AUTH SMTP command */
	private boolean isAuthenticated() {
		// Authenticated here means requireTls is set and AUTH succeeded. With requireTls off, an
		// AUTH user still gets its DATA header and whitelist entries but is never authenticated
		// for the relay and delivery checks.
		return config.requireTls && sessionData.get(keyAuthUser) != null;
	}
}
