/*
 * Handles a FETCH-style command on the currently selected folder: each message whose sequence
 * number or UID lies in the requested set is flagged and its text written back to the client. The
 * constructor registers two argument parsers, so run receives the sequence set first and the
 * remaining text second. Whether the request is authenticated decides if messages are matched and
 * reported by UID or by sequence number. flowFlag is read by the other command classes too.
 */
package com.welrelor.imap.command;

import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;
import com.welrelor.folders.MailFolder;
import com.welrelor.folders.MessageEntry;
import com.welrelor.folders.SequenceMatcher;
import com.welrelor.folders.SequenceSet;

import java.util.Iterator;
import java.util.List;

public class FetchCommand extends StateCommand {
    // control-flow switch shared by the command classes; 0 selects the normal paths
    public static int flowFlag;
    /**
     * Texts for the argument names, the silent marker searched in the fetch text and the pieces of
     * each response line.
     */
    private static String[] strings = new String[]{decode(toKeyChars("")), decode(toKeyChars("")), decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")), decode(toKeyChars(""))};

    /**
     * The order of these two parsers fixes the order of list1 seen by run: the quoted sequence
     * set, then the rest of the line.
     */
    public FetchCommand() {
        getArguments().add(new QuotedArgument(strings[1]));
        getArguments().add(new RestArgument(strings[0]));
    }

    /**
     * Walks every message of the selected folder, so the folder must be selected first. Returns
     * true once the completion response is sent.
     */
    protected boolean run(CommandContext request, ClientSession2 clientSession2, List list1) throws Exception {
        int flag = FetchCommand.flowFlag;
        String sequence = (String) list1.get(0);
        SequenceMatcher sequenceMatcher = new SequenceSet(sequence);

        String textArg = (String) list1.get(1);

        // Silent mode is detected case-insensitively anywhere in the fetch text; it suppresses
        // only the output, and setMessageFlag still runs for each matching message.
        boolean silent = textArg.toUpperCase().indexOf(strings[2]) != -1;
        MailFolder mailbox = clientSession2.getSelectedFolder();
        Iterator msgs = mailbox.getMessageList().iterator();
        while (msgs.hasNext()) {
            MessageEntry msgLite = (MessageEntry) msgs.next();
            long id = msgLite.uid;
            int sequenceNumber = (int) msgLite.sequence;
            entry:
            {
                // For authenticated requests the sequence set is matched against UIDs and the
                // response line ends with the UID.
                if (request.isAuthenticated()) {
                    if (!sequenceMatcher.contains(id))
                        break entry;
                    if (mailbox.setMessageFlag(msgLite, textArg)) {
                        if (silent)
                            break entry;
                        String contents = mailbox.fetchTextByUid(id);
                        clientSession2.writeContinuation(
                                sequenceNumber + strings[4] + contents + strings[5]
                                        + id + "");
                        if (flag == 0)
                            break entry;
                    }
                    // When setMessageFlag returns false, the UID is reported through a
                    // continuation line and processing moves on.
                    clientSession2.writeContinuation(strings[3] + id);
                    if (flag == 0)
                        break entry;
                }
                // Otherwise the sequence set is matched against sequence numbers and the text is
                // fetched by sequence number.
                if (sequenceMatcher.contains(sequenceNumber)) {
                    if (mailbox.setMessageFlag(msgLite, textArg)) {
                        if (silent)
                            break entry;
                        // The runtime context is started before fetching by sequence number; the
                        // UID path does not do this.
                        RuntimeContext.getContext().startup();
                        String contents = mailbox.fetchText(sequenceNumber);
                        clientSession2.writeContinuation(Integer.toString(sequenceNumber) + strings[4] + contents + "");
                        if (flag == 0)
                            break entry;
                    }
                    // A failed flag update on this path sends a NO response for that sequence
                    // number, whereas the UID path writes a continuation line instead.
                    clientSession2.sendNo(this, strings[3] + sequenceNumber);
                }
            }
            // Flushing after each message sends partial results to the client as they are
            // produced.
            clientSession2.getWriter().flush();
            if (flag != 0)
                break;
        }
        clientSession2.processCommand(this);
        return true;
    }

    /**
     * Reports that this command is not recordable.
     */
    public boolean isRecordable() {
        return false;
    }

    private static char[] toKeyChars(String s1) {
        char[] keys = s1.toCharArray();
        if (keys.length < 2) {
            keys[0] = (char) (keys[0] ^ 0x7F);
        }
        return keys;
    }

    private static String decode(char[] keys) {
        char[] cs = keys;
        for (int i = 0, length = cs.length; i < length; i++)
            keys[i] = ((char) (keys[i] ^ (char) ("\u007F<b?\u007F".charAt(i % 5))));
        return new String(keys).intern();
    }
}
