/*
 * Handles a mail append request: rebuilds the command's tokens so quoted runs become single
 * entries, then reads a folder name, optional flags, an optional date and a byte count from them.
 * After sending a continuation line, apply copies exactly that many message bytes from the session
 * input into a temporary file, dropping leading CR/LF bytes. It then appends the file to the
 * looked-up mailbox with the parsed flags and date and replies OK. While the bytes are read, the
 * session is marked idle; afterwards the service state is set and the temporary file is deleted
 * whatever the outcome.
 */
package com.welrelor.mail.command;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.mail.imap.CommandContext;
import com.welrelor.mail.imap.FolderNotFoundException;
import com.welrelor.mail.imap.ImapSession;
import com.welrelor.mail.imap.ListParseException;
import com.welrelor.mail.imap.MailFlags;
import com.welrelor.mail.imap.Mailbox;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Log;
import com.welrelor.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.internet.MailDateFormat;

class AppendCommand extends ReplyRule {

	@Override
	public boolean execute(CommandContext commandContext, ImapSession imapSession) throws Exception {
		boolean sDebug = FetchCommand2.sDebug;
		/* Tokenizer may do naughty things, so handle quoted strings specially */
		StringTokenizer tok = commandContext.getTokenizer();
		// Receives the tokens in order, with each quoted run joined back into one entry whose
		// pieces are separated by a space.
		List tokenList = new ArrayList();

		// State carried across loop passes: quoted is true while a quoted run is open, and
		// completedToken accumulates its pieces until a closing token arrives.
		boolean quoted = false;
		String completedToken = "";
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			if (token.startsWith("") || token.startsWith("")) {
				// Because && binds tighter than ||, the length test applies only to the second
				// endsWith check; a token that opens and closes at once is added whole.
				if (token.endsWith("") || token.endsWith("") && token.length() > 1) {
					tokenList.add(token);
					if (!sDebug) {
						continue;
					}
				}
				quoted = true;
				completedToken = completedToken + token;
				if (!sDebug) {
					continue;
				}
			}
			if (token.endsWith("") || token.endsWith("")) {
				String d = completedToken;
				// A space goes between the accumulated text and the closing piece only when more
				// than one character has been collected.
				if (d.length() > 1) {
					d = d + " ";
				}
				completedToken = "";
				quoted = false;
				tokenList.add(d + token);
				if (!sDebug) {
					continue;
				}
			}
			if (quoted) {
				if (completedToken.length() > 1) {
					completedToken = completedToken + " ";
				}
				completedToken = completedToken + token;
				if (sDebug) {
					tokenList.add(token);
				}
			} else {
				tokenList.add(token);
			}
			if (sDebug) {
				break;
			}
		}
		// apply reads the rebuilt list by position, so its entry count decides how the arguments
		// are interpreted.
		return apply(commandContext, imapSession, tokenList);
	}

	@Override
	protected boolean apply(CommandContext commandContext, ImapSession imapSession, List tokenList) throws Exception {
		boolean sDebug = FetchCommand2.sDebug;
		File f = null;
		OutputStream fout = null;

		ServerContext appContext = RuntimeState.getService();
		try {
			PrintWriter out = imapSession.getWriter();
			InputStream in = imapSession.getInputStream();
			String folder = null;
			String flags = null;
			String internalDate = null;
			String byteSize = null;
			int pos = 0;
			// The first entry is the folder; on an empty list get(0) throws
			// IndexOutOfBoundsException before any reply is written.
			folder = (String) tokenList.get(pos++);
			if (folder != null && folder.startsWith("") && folder.endsWith("")) {
				folder = folder.substring(1, folder.length() - 1);
			}

			// Process optional flags
			switch (tokenList.size()) {
				case 2 :
					// No flags, no date
					byteSize = (String) tokenList.get(pos++);
					if (!sDebug) {
						break;
					}
				case 3 :
					// Either flags or date
					String s = (String) tokenList.get(pos++);
					if (s.startsWith("")) {
						flags = s;
					} else {
						internalDate = s;
					}
					byteSize = (String) tokenList.get(pos++);
					break;
				case 4 :
					// Flags and date
					flags = (String) tokenList.get(pos++);
					internalDate = (String) tokenList.get(pos++);
					byteSize = (String) tokenList.get(pos++);
					break;
				default : // Error
					throw new ListParseException(STRINGS[9]);
			}


			if (internalDate != null && internalDate.startsWith("") && internalDate.endsWith("")) {
				internalDate = internalDate.substring(1, internalDate.length() - 1).trim();
			}
			Log.logLevel(31, STRINGS[8] + byteSize + STRINGS[2] + flags + STRINGS[3] + internalDate);

			if (byteSize.startsWith("") && byteSize.endsWith("")) {
				// The text between the size markers must parse as a long, otherwise
				// NumberFormatException ends the command.
				long bytes = Long.parseLong(byteSize.substring(1, byteSize.length() - 1));
				// The session is marked idle and the continuation line is sent before reading,
				// because the message bytes follow only after that line.
				imapSession.setIdle(true);
				appContext.restartServices();
				out.println(STRINGS[10]);
				f = File.createTempFile(STRINGS[0], STRINGS[6]);
				fout = new FileOutputStream(f);
				byte[] buf = new byte[1024];

				boolean atHeader = true;
				while (bytes > 0) {
					// Each read asks for at most 1024 bytes and never more than remain, so nothing
					// past the message is taken from the stream.
					int toRead = (int) Math.min(bytes, buf.length);
					int read = in.read(buf, 0, toRead);
					// Skip CRs/LFs at the beginning of the message
					int start = 0;
					// Skipped leading CR/LF bytes are not subtracted from the count, so more bytes
					// are read to make up for them; for example, bytes=10 and a first read of
					// "\r\nABCDEFGH" give start=2, 8 bytes written, and 2 left to read.
					if (atHeader && read > 0) {
						for (;start < read; start++) {
							if (buf[start] != ('\r') && buf[start] != ('\n')) {
								atHeader = false;
								break;
							}
						}
					}
					fout.write(buf, start, read - start);
					bytes = bytes - (read - start);
					if (sDebug) {
						break;
					}
				}

				// The file is closed before the append so the mailbox sees the complete message;
				// the idle flag is cleared only after the copy.
				fout.close();
				appContext.setState(2);
				imapSession.setIdle(false);

				try {
					Mailbox mailbox = lookup(imapSession, folder, this.getName());
					MailFlags mf = new MailFlags();
					// The flag text is prefixed with STRINGS[7] before MailFlags parses it.
					mf.parseFlags(STRINGS[7] + flags);
					// With no date token the date is null; text that MailDateFormat cannot parse
					// throws ParseException.
					Date date = (internalDate == null) ? null : new MailDateFormat().parse(internalDate);
					mailbox.appendFile(f, mf, date, true);
					imapSession.sendOk(this);
					return true;
				} catch (FolderNotFoundException e) {
					// A missing folder is answered with a BAD reply instead of an exception, and
					// the command still counts as handled.
					imapSession.sendBad(this, STRINGS[1], STRINGS[4]);
					return true;
				}
			} else {
				throw new ListParseException(STRINGS[5]);
			}
		} finally {
			// Runs on success and failure alike: the stream is closed quietly and the temporary
			// file is removed.
			StreamUtils.closeQuietly(fout);
			if (f != null && f.exists()) {
				FileUtils.deleteWithRetry(f);
			}
		}
	}

	// obfuscated string literals
	private static String[] STRINGS = new String[] { decodeChars(prepareChars("")),   // 0
		decodeChars(prepareChars("")), // 1
		decodeChars(prepareChars("")),  // 2
		decodeChars(prepareChars("")), // 3
		decodeChars(prepareChars("")), // 4
		decodeChars(prepareChars("")),  // 5
		decodeChars(prepareChars("")), // 6
		decodeChars(prepareChars("")), // 7
		decodeChars(prepareChars("")),   // 8
		decodeChars(prepareChars("")), // 9
		decodeChars(prepareChars("")) // 10
	};

	/**
	 * A one-character initializer has its first character XORed with 0x2F here, before decodeChars
	 * applies its own key.
	 */
	private static char[] prepareChars(String intializer) {
		char[] chars = intializer.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ 0x2F);
		}
		return chars;
	}

	/**
	 * XORs each character in place with one of five keys picked by index mod 5, then interns the
	 * result; index 7, for example, gives 7 % 5 = 2 and key 0x6F.
	 */
	private static String decodeChars(char[] chars) {
		for (int i = 0, length = chars.length; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 0x2B;
					break;
				case 1:
					key = 0x45;
					break;
				case 2:
					key = 0x6F;
					break;
				case 3:
					key = 0x5C;
					break;
				default:
					key = 0x2F;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return (new String(chars)).intern();
	}
}
