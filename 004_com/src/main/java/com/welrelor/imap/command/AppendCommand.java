/*
 * Parses an IMAP-style APPEND request, reads the message body from the client as a byte-counted
 * literal and adds it to a mailbox. execute regroups the request tokens into arguments and hands
 * them to run. run picks the folder, optional flags, optional date and byte count, writes the
 * message to a temporary file, then asks the resolved MailFolder to append that file. While the
 * body is read, the session's secure flag is off and the server context is shut down; both are
 * restored before the mailbox is touched, and the temporary file is always deleted on the way out.
 */
package com.welrelor.imap.command;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;
import com.welrelor.folders.MailFolder;
import com.welrelor.folders.MessageFlags;
import com.welrelor.folders.ResponseException;
import com.welrelor.folders.StoreException;
import com.welrelor.util.FileUtils;
import com.welrelor.util.IOUtils;
import com.welrelor.util.LogFacade;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.mail.internet.MailDateFormat;

class AppendCommand extends MultiStateCommand {
    /**
     * Texts used by run: 0 is written before the literal is read, 2 and 9 are error messages, 3, 1
     * and 8 label the log line, 7 and 4 are the temp-file prefix and suffix, 5 prefixes the flag
     * text, and 10 and 6 go to sendNoWithCode.
     */
    private static String[] strings = new String[]{decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars(""))};

    /**
     * Builds the argument list for run from the raw tokenizer. A token that both opens and closes
     * a delimited group is kept whole; otherwise tokens from an opener to a closer are joined with
     * single spaces, so tokens A-open, B, C-close yield the single element "A-open B C-close".
     * With flowFlag 0 each token reaches at most one branch through the continue statements.
     */
    public boolean execute(CommandContext request, ClientSession2 session) throws Exception {
        int flag = FetchCommand.flowFlag;
        StringTokenizer st = request.getTokenizer();
        List list1 = new ArrayList();
        boolean inQuotes = false;
        String strCache = "";

        // tokens between an opening and a closing delimiter are joined into one argument
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // An opening token is only cached here, not added, unless it also carries a closing
            // delimiter and is longer than one character.
            if ((token.startsWith("")) || token.startsWith("")) {
                if ((token.endsWith("")) || ((token.endsWith("")) && (token.length() > 1))) {
                    list1.add(token);
                    if (flag == 0)
                        continue;
                }
                inQuotes = true;
                strCache = strCache + token;
                if (flag == 0)
                    continue;
            }
            // A closing token flushes the cached group as one element and ends the group; the
            // space is skipped while the cache holds one character or less.
            if ((token.endsWith("")) || token.endsWith("")) {
                if (strCache.length() > 1) {
                    strCache += " ";
                }
                list1.add(strCache + token);
                inQuotes = false;
                strCache = "";
                if (flag == 0)
                    continue;
            }
            // Inside a group, the token is appended to the cache and not yet added to the list.
            if (inQuotes) {
                if (strCache.length() > 1) {
                    strCache += " ";
                }
                strCache += token;
                if (flag != 0)
                    list1.add(token);
            } else {
                list1.add(token);
            }
            if (flag != 0)
                break;
        }

        return run(request, session, list1);
    }

    /**
     * Expects list1 in the order folder, [flags], [date], byte count, as produced by execute.
     * Returns true both after a successful append and after a NO reply for a StoreException; other
     * failures propagate as exceptions.
     */
    protected boolean run(CommandContext request, ClientSession2 clientSession2, List list1) throws Exception {
        int flag = FetchCommand.flowFlag;
        OutputStream out = null;
        File file = null;
        ServerContext context = RuntimeContext.getContext();
        try {
            PrintWriter writer = clientSession2.getWriter();
            InputStream inputStream = clientSession2.getInputStream();
            // The first and last characters of the folder name are stripped when it passes both
            // delimiter checks.
            String folderName = (String) list1.get(0);
            if ((folderName != null)
                    && (folderName.startsWith("")) && (folderName.endsWith(""))) {
                folderName = folderName.substring(1, folderName.length() - 1);
            }
            String flagString = null;
            String dateString = null;
            String bytesString;
            // The argument count decides which optional parts are present: two means folder and
            // byte count only.
            switch (list1.size()) {
                case 2:
                    bytesString = (String) list1.get(1);
                    if (flag == 0)
                        break;
                // With three arguments the middle one is taken as flags if it passes the delimiter
                // check, otherwise as the date.
                case 3:
                    String cmd = (String) list1.get(1);
                    if (cmd.startsWith(""))
                        flagString = cmd;
                    else
                        dateString = cmd;
                    bytesString = (String) list1.get(2);
                    break;
                case 4:
                    flagString = (String) list1.get(1);
                    dateString = (String) list1.get(2);
                    bytesString = (String) list1.get(3);
                    break;
                // Fewer than two or more than four arguments are rejected with a ResponseException
                // before any data is read from the client.
                default:
                    throw new ResponseException(strings[2]);
            }
            if ((dateString != null) && (dateString.startsWith("")) && (dateString.endsWith("")))
                dateString = dateString.substring(1, dateString.length() - 1).trim();
            LogFacade.log(31, strings[3] + bytesString
                    + strings[1] + flagString
                    + strings[8] + dateString);
            // The byte count must be a delimited literal; its inner text is parsed as a long, so
            // {20} style input gives 20 bytes to read.
            if ((bytesString.startsWith("")) && (bytesString.endsWith(""))) {
                long bytesLeft = Long.parseLong(bytesString.substring(1, bytesString.length() - 1));
                // Secure mode and the server context stay off for the whole copy loop and are
                // switched back on only after the file is closed.
                clientSession2.setSecure(false);
                context.shutdown();

                // The continuation line must go out before reading, since the client sends the
                // body only after it.
                writer.println(strings[0]);

                file = File.createTempFile(strings[7], strings[4]);
                out = new FileOutputStream(file);

                byte[] buffer = new byte[1024];
                boolean leading = true;
                // Reads at most bytesLeft bytes per call, in chunks of up to 1024. Skipped leading
                // CR and LF bytes are not subtracted from bytesLeft, so for a count of 10 preceded
                // by CR LF the loop writes 8 bytes, then reads 2 more, consuming 12 bytes in
                // total.
                while (bytesLeft > 0L) {
                    int len1 = buffer.length;
                    if (bytesLeft < len1) {
                        len1 = (int) bytesLeft;
                    }
                    int bytesRead = inputStream.read(buffer, 0, len1);
                    int offset = 0;
                    // CR and LF bytes in front of the message data are not written
                    if (leading && (bytesRead > 0)) {
                        do {
                            if (offset >= bytesRead)
                                break;
                            if ((buffer[offset] != 13) && (buffer[offset] != 10)) {
                                leading = false;
                                if (flag == 0)
                                    break;
                            }
                            offset++;
                        } while (flag == 0);
                    }
                    // Only the bytes after the skipped prefix are written and counted against the
                    // literal length.
                    len1 = bytesRead - offset;
                    out.write(buffer, offset, len1);
                    bytesLeft -= len1;
                    if (flag == 0)
                        continue;
                    break;
                }
                // Closing here flushes the file before appendMessage reads it; the finally block
                // closes it again quietly.
                out.close();

                context.setState(2);
                clientSession2.setSecure(true);
                try {
                    // The target folder is resolved from the session, the folder name and the
                    // command text.
                    MailFolder mailbox = resolveTarget(clientSession2, folderName, getText());
                    MessageFlags flags = new MessageFlags();
                    // The flag text is prefixed with strings[5] before MessageFlags parses it.
                    flags.parseFlags(strings[5] + flagString);
                    // A date, when given, is parsed with JavaMail's MailDateFormat; without one
                    // the mailbox receives null. appendMessage must be done with the file before
                    // it returns, because the finally block deletes it.
                    mailbox.appendMessage(file, flags, dateString == null ? null : new MailDateFormat().parse(dateString));
                    clientSession2.processCommand(this);
                    return true;
                } catch (StoreException e) {
                    clientSession2.sendNoWithCode(this, strings[10], strings[6]);
                }
            } else throw new ResponseException(strings[9]);
        } finally {
            // Runs on every exit path, so the temporary file never outlives the command, even when
            // reading or appending fails.
            IOUtils.closeQuietly(out);
            if ((file != null) && (file.exists())) {
                FileUtils.deleteWithRetry(file);
            }
        }
        return true;
    }

    /**
     * For arrays shorter than two characters the first character is XORed with a constant before
     * decode runs.
     */
    private static char[] toKeyChars(String s1) {
        char[] keys = s1.toCharArray();
        if (keys.length < 2) {
            keys[0] = (char) (keys[0] ^ 0x51);
        }
        return keys;
    }

    /**
     * XORs each character with a five-character key repeated by position, then interns the result.
     */
    private static String decode(char[] keys) {
        char[] cs = keys;
        for (int i = 0, length = cs.length; i < length; i++)
            keys[i] = ((char) (keys[i] ^ (char) ("x?rbQ".charAt(i % 5))));
        return new String(keys).intern();
    }

}
