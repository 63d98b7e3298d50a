/*
 * Copies the messages of the selected folder that match a sequence set into another folder named
 * by the second argument. The constructor registers two quoted arguments, so args holds the set
 * text at index 0 and the target folder name at index 1. The target is opened through the
 * session's store, and then each message of the selected folder is tested against the set, either
 * by UID or by sequence number depending on the context. A StoreException while opening or copying
 * yields a NO reply with a response code instead of the completion reply.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;
import com.welrelor.folders.MailFolder;
import com.welrelor.folders.MessageEntry;
import com.welrelor.folders.SequenceMatcher;
import com.welrelor.folders.SequenceSet;
import com.welrelor.folders.StoreException;

import java.util.Iterator;
import java.util.List;

/**Copies a subset of messages to a different folder.*/
public class AssignCommand extends StateCommand
{
    /**
     * The order of these two calls fixes the index of each value in the args list that run
     * receives.
     */
    public AssignCommand()
    {
        getArguments().add(new QuotedArgument(strings[2]));
        getArguments().add(new QuotedArgument(strings[3]));
    }

    protected boolean run(CommandContext context, ClientSession2 session, List args) throws Exception
    {
        String applicant = (String) args.get(0);
        // The set is parsed once and reused for every message.
        SequenceMatcher matcher = new SequenceSet(applicant);

        String folderName = (String) args.get(1);
        MailFolder folder = session.getSelectedFolder();

        try {
            MailFolder targetFolder = null;
            // If opening the target throws, the loop has not started, so no message has been
            // copied yet.
            targetFolder = session.getStore().openFolder2(session.getLastLine(),folderName);
            Iterator messages = folder.getMessageList().iterator();

            while (messages.hasNext()) {
                MessageEntry entry = (MessageEntry) messages.next();
                long uid = entry.uid;
                int sequence = (int) entry.sequence;

                // In an authenticated context the set is matched against UIDs and copying goes by
                // UID; otherwise it is matched against sequence numbers and copying goes by
                // position, so the same set text can select different messages in the two modes.
                if (context.isAuthenticated()) {
                    if (matcher.contains(uid)) {
                        folder.copyMessageByUid(uid, targetFolder);
                    }
                }
                else if (matcher.contains(sequence)) {
                    folder.copyMessage(sequence, targetFolder);
                }
                session.disconnect();
            }
            // Reached only after every message has been examined; a StoreException skips it and
            // sends the NO reply instead.
            session.processCommand(this);
        }
        catch (StoreException ex) {
            // The NO reply replaces the completion reply, so the client gets exactly one outcome
            // for the command.
            session.sendNoWithCode(this, strings[0], strings[1]);
        }
        return true;
    }

    /**
     * Returns false, overriding the base default of true.
     */
    public boolean isRecordable()
    {
        return false;
    }

    static private String[] strings = new String[] {
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")) };

    static private char[] toKeyChars(String hex)
    {
        char[] data = hex.toCharArray();
        if (data.length < 2)
            data[0] ^= 0x65;
        return data;
    }

    /**Decodes a string constant by XOR with a repeating five-value key.*/
    static private String decode(char[] data)
    {
        int count = data.length;
        for (int i = 0; i < count; i++) {
            int key;
            // The key index is the character position mod 5, so positions 0, 5 and 10 all share
            // the first key.
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 101;
                    break;
            }
            data[i] ^= key;
        }
        return new String(data).intern();
    }
}
