package com.welrelor.mail.daemon;

import com.welrelor.mail.encoding.LineWriter;
import com.welrelor.mail.encoding.MailInfo;
import com.welrelor.mail.encoding.Recipient;
import com.welrelor.util.LeveledLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import javax.mail.internet.MailDateFormat;
import javax.mail.internet.ParseException;

/**
 * Runs one SMTP conversation on one accepted socket, from the greeting through QUIT or
 * disconnect. A message taken with DATA is written to the spool's SMTP folder, from where the
 * MailQueueRunner hands it to the MailRouter.
 */
class SmtpHandler {
	private MailServer server;
	private ServerSettings store;
	private Socket socket;
	private InputStream input;
	private PrintWriter writer;
	private String clientAddress;
	private String clientHost;
	private String heloName;
	private String serverName;
	private boolean secure;
	private boolean acceptAuth;
	private boolean verifyIdentity;
	private String[] relayHosts;
	private String authenticatedUser;
	// the envelope: mailFrom is set by MAIL FROM (null stands for "<>")
	private boolean gotMailFrom;
	private Recipient mailFrom;
	private ArrayList recipients = new ArrayList();

	/**
	 * Reads one line up to LF, without its CR LF, as ISO-8859-1; null at the end of the stream.
	 */
	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream(128);
		int b;
		while ((b = input.read()) != -1 && b != '\n')
			line.write(b);
		if (b == -1 && line.size() == 0)
			return null;
		String s = line.toString("ISO-8859-1");
		if (s.endsWith("\r"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * The address between the angle brackets of "FROM:<a@b>" or "TO:<a@b>", with any ESMTP
	 * parameters after it dropped; null if the argument lacks the prefix.
	 */
	private static String pathOf(String argument, String prefix) {
		if (argument == null || !argument.regionMatches(true, 0, prefix, 0, prefix.length()))
			return null;
		String path = argument.substring(prefix.length()).trim();
		int lt = path.indexOf('<');
		int gt = path.indexOf('>', lt + 1);
		if (lt != -1 && gt != -1)
			return path.substring(lt + 1, gt).trim();
		int space = path.indexOf(' ');
		return space == -1 ? path : path.substring(0, space);
	}

	private boolean mayRelay() {
		if (authenticatedUser != null)
			return true;
		for (int i = 0; i < relayHosts.length; i++) {
			if (clientAddress.equals(relayHosts[i]))
				return true;
		}
		return false;
	}

	private void resetEnvelope() {
		gotMailFrom = false;
		mailFrom = null;
		recipients = new ArrayList();
	}

	private void ehlo(String argument, boolean extended) {
		heloName = argument == null ? clientHost : argument;
		resetEnvelope();
		if (!extended) {
			writer.println("250 " + serverName);
			return;
		}
		writer.println("250-" + serverName + " Hello " + heloName);
		if (acceptAuth)
			writer.println("250-AUTH LOGIN PLAIN");
		writer.println("250 8BITMIME");
	}

	private static String decode(String base64) {
		return new String(Base64.getMimeDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
	}

	private static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private void auth(String argument) throws IOException {
		if (!acceptAuth) {
			writer.println("502 Command not implemented");
			return;
		}
		if (authenticatedUser != null) {
			writer.println("503 Already authenticated");
			return;
		}
		String[] words = argument == null ? new String[0] : argument.trim().split("\\s+");
		String user;
		String password;
		if (words.length > 0 && words[0].equalsIgnoreCase("PLAIN")) {
			String response;
			if (words.length > 1) {
				response = words[1];
			} else {
				writer.println("334 ");
				response = readLine();
			}
			if (response == null)
				return;
			// authorization id NUL user NUL password
			String[] fields = decode(response).split("\u0000", -1);
			if (fields.length != 3) {
				writer.println("501 Malformed authentication data");
				return;
			}
			user = fields[1];
			password = fields[2];
		} else if (words.length > 0 && words[0].equalsIgnoreCase("LOGIN")) {
			String response;
			if (words.length > 1) {
				response = words[1];
			} else {
				writer.println("334 " + encode("Username:"));
				response = readLine();
			}
			if (response == null)
				return;
			user = decode(response);
			writer.println("334 " + encode("Password:"));
			response = readLine();
			if (response == null)
				return;
			password = decode(response);
		} else {
			writer.println("504 Unrecognized authentication type");
			return;
		}
		if (store.auhenticateUser(user, password, clientAddress)) {
			authenticatedUser = user;
			writer.println("235 Authentication successful");
		} else {
			writer.println("535 Authentication failed");
		}
	}

	private void mail(String argument) {
		if (gotMailFrom) {
			writer.println("503 Sender already given");
			return;
		}
		String path = pathOf(argument, "FROM:");
		if (path == null) {
			writer.println("501 Syntax: MAIL FROM:<address>");
			return;
		}
		Recipient from = null;
		if (path.length() > 0) {
			try {
				from = new Recipient(path);
			} catch (ParseException e) {
				writer.println("553 Bad sender address " + path);
				return;
			}
			// a sender of a local domain must have signed in, or send from a relay host
			if (verifyIdentity && server.isLocal(from.getDomain()) && !mayRelay()) {
				writer.println("553 Authentication required for sender " + path);
				return;
			}
		}
		mailFrom = from;
		gotMailFrom = true;
		writer.println("250 Sender OK");
	}

	private void rcpt(String argument) {
		if (!gotMailFrom) {
			writer.println("503 Need MAIL before RCPT");
			return;
		}
		String path = pathOf(argument, "TO:");
		if (path == null) {
			writer.println("501 Syntax: RCPT TO:<address>");
			return;
		}
		Recipient to;
		try {
			to = new Recipient(path);
		} catch (ParseException e) {
			writer.println("553 Bad recipient address " + path);
			return;
		}
		if (server.isLocal(to.getDomain())) {
			String local = store.translateAddress(to.getUser(), to.getDomain());
			if (local == null) {
				writer.println("550 No such user " + path);
				return;
			}
			try {
				to = new Recipient(local);
			} catch (ParseException e) {
				writer.println("550 No such user " + path);
				return;
			}
		} else if (!mayRelay() && !store.allowExternalSend(mailFrom == null ? "" : mailFrom.toString(), clientAddress)) {
			writer.println("550 Relaying denied for " + path);
			return;
		}
		recipients.add(to);
		writer.println("250 Recipient OK");
	}

	/**
	 * Reads the message text up to the line ".", undoing the dot stuffing, and spools it with a
	 * Received line in front.
	 */
	private void data() throws Exception {
		if (!gotMailFrom || recipients.isEmpty()) {
			writer.println("503 Need MAIL and RCPT before DATA");
			return;
		}
		writer.println("354 End data with <CR><LF>.<CR><LF>");
		ByteArrayOutputStream message = new ByteArrayOutputStream(8192);
		PrintWriter out = new LineWriter(message, false);
		out.print("Received: from " + heloName + " (" + clientHost + " [" + clientAddress + "])");
		out.println();
		out.print("\tby " + serverName + " with " + (authenticatedUser != null ? "ESMTPA" : "SMTP") + "; "
				+ new MailDateFormat().format(new Date()));
		out.println();
		out.flush();
		String line;
		while ((line = readLine()) != null && !line.equals(".")) {
			if (line.startsWith("."))
				line = line.substring(1);
			message.write(line.getBytes("ISO-8859-1"));
			message.write('\r');
			message.write('\n');
		}
		if (line == null)
			throw new IOException("Connection closed during DATA");
		MailInfo info = new MailInfo(store.getId(), mailFrom, recipients, clientHost, clientAddress);
		server.queueStore.writeMessage(MailSpool.SMTP_INDEX, info,
				new java.io.ByteArrayInputStream(message.toByteArray()));
		server.logInfo(MailServer.CODE_150, "Message " + info.getEnvelopeSender() + " accepted from "
				+ clientAddress + " for " + recipients);
		resetEnvelope();
		writer.println("250 Message accepted for delivery");
		server.housekeeper.wakeUp();
	}

	/**
	 * Handles one command line; false ends the conversation.
	 */
	private boolean processLine(String line) throws Exception {
		if (line == null)
			return false;
		String command = line.trim();
		String argument = null;
		int space = command.indexOf(' ');
		if (space != -1) {
			argument = command.substring(space + 1).trim();
			command = command.substring(0, space);
		}
		server.logDebug(MailServer.CODE_148, "SMTP command: "
				+ (command.equalsIgnoreCase("AUTH") ? "AUTH" : line));
		if (command.equalsIgnoreCase("HELO")) {
			ehlo(argument, false);
		} else if (command.equalsIgnoreCase("EHLO")) {
			ehlo(argument, true);
		} else if (command.equalsIgnoreCase("AUTH")) {
			auth(argument);
		} else if (command.equalsIgnoreCase("MAIL")) {
			mail(argument);
		} else if (command.equalsIgnoreCase("RCPT")) {
			rcpt(argument);
		} else if (command.equalsIgnoreCase("DATA")) {
			data();
		} else if (command.equalsIgnoreCase("RSET")) {
			resetEnvelope();
			writer.println("250 OK");
		} else if (command.equalsIgnoreCase("NOOP")) {
			writer.println("250 OK");
		} else if (command.equalsIgnoreCase("VRFY")) {
			writer.println("252 Cannot verify user");
		} else if (command.equalsIgnoreCase("QUIT")) {
			writer.println("221 " + serverName + " closing connection");
			return false;
		} else {
			writer.println("500 Command not recognized");
		}
		return true;
	}

	/**
	 * The whole conversation runs inside the constructor; it returns when the client has gone.
	 */
	SmtpHandler(SocketConnection connection) throws Exception {
		this.socket = connection.getSocket();
		this.secure = connection.isSecure();
		this.server = MailServer.getInstance();
		this.store = server.settings;
		try {
			if (secure) {
				SMTPSSLDaemon daemon = server.smtpSslServer;
				acceptAuth = daemon.acceptAuth;
				verifyIdentity = daemon.verifyIdentity;
				relayHosts = daemon.relayHosts;
			} else {
				SMTPDaemon daemon = server.smtpPlainServer;
				acceptAuth = daemon.acceptAuth;
				verifyIdentity = daemon.verifyIdentity;
				relayHosts = daemon.relayHosts;
			}
			input = new BufferedInputStream(socket.getInputStream());
			writer = new LineWriter(socket.getOutputStream(), true);
			clientAddress = socket.getInetAddress().getHostAddress();
			clientHost = socket.getInetAddress().getHostName();
			heloName = clientHost;
			serverName = server.getProperties().getString("ServerName", server.hostName);
			server.logInfo(MailServer.CODE_142, "SMTP connection from " + clientHost + " (" + clientAddress + ")");
			if (secure && !store.allowSSL()) {
				writer.println("554 SSL requires a commercial license");
				return;
			}
			String reject = store.checkSenderIPForImmediateReject(clientAddress);
			if (reject != null) {
				writer.println("554 " + reject);
				return;
			}
			writer.println("220 " + serverName + " ESMTP ready");
			while (processLine(readLine()))
				;
		} catch (Throwable t) {
			LeveledLogger.getInstance().log(0, t);
			if (writer != null)
				writer.println("451 Local error in processing");
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
