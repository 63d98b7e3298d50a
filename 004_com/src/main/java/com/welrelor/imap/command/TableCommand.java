/*
 * Writes one response line for each message of the selected folder whose UID or sequence number is
 * in the given set, listing the requested fields by name and value. The first argument is the set,
 * and the second is a list of field names. run first expands certain names into fixed groups of
 * names and rejoins bracketed specifiers that were split across list entries. Each name then
 * becomes a ReportField through parseOperation, and each field writes its value from a
 * MessageContext wrapped around the message. When any field reports isHidden, the message is
 * marked read after its line is written, and the completion reply follows the last message.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;
import com.welrelor.folders.ImapFolder;
import com.welrelor.folders.MailFolder;
import com.welrelor.folders.MessageEntry;
import com.welrelor.folders.MessageList;
import com.welrelor.folders.ResponseException;
import com.welrelor.folders.SequenceMatcher;
import com.welrelor.folders.SequenceSet;
import com.welrelor.mail.export.DescriptionField;
import com.welrelor.mail.export.ExportException;
import com.welrelor.mail.export.ExportSpec;
import com.welrelor.mail.export.FlagsField;
import com.welrelor.mail.export.IndexField;
import com.welrelor.mail.export.InternalDateField;
import com.welrelor.mail.export.MessageContext;
import com.welrelor.mail.export.NameField;
import com.welrelor.mail.export.ReportField;
import com.welrelor.mail.export.SizeField;
import com.welrelor.util.LogFacade;
import com.welrelor.util.TextUtils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**Writes the requested fields of each message matching a sequence set.*/
class TableCommand extends StateCommand
{
    public TableCommand()
    {
        // Index 0 of args is the set text from a QuotedArgument; index 1 comes from the second
        // parser, and run casts it to a List of String names.
        getArguments().add(new QuotedArgument(strings[0]));
        getArguments().add(new QuotedArgumentParser(strings[1]));
    }

    protected boolean run(CommandContext context, ClientSession2 session, List args) throws Exception
    {
        String applicant = (String) args.get(0);
        SequenceMatcher matcher = new SequenceSet(applicant);

        List mappings = (List) args.get(1);

        // The list is edited in place and i is not adjusted after an expansion, so the loop goes
        // on to test each inserted name as well.
        for (int i = 0; i < mappings.size(); i++) {
            String mapping = (String) mappings.get(i);
            // Three names expand in place: the entry at i is removed and replaced by a fixed run
            // of four, three or five names starting at the same position, and the rest of the list
            // keeps its order.
            if (mapping.equalsIgnoreCase(strings[16])) {
                mappings.remove(i);
                mappings.add(i, strings[6]);
                mappings.add(i + 1, strings[7]);
                mappings.add(i + 2, strings[12]);
                mappings.add(i + 3, strings[3]);
            }
            else if (mapping.equalsIgnoreCase(strings[15])) {
                mappings.remove(i);
                mappings.add(i, strings[6]);
                mappings.add(i + 1, strings[7]);
                mappings.add(i + 2, strings[12]);
            }
            else if (mapping.equalsIgnoreCase(strings[13])) {
                mappings.remove(i);
                mappings.add(i, strings[6]);
                mappings.add(i + 1, strings[7]);
                mappings.add(i + 2, strings[12]);
                mappings.add(i + 3, strings[3]);
                mappings.add(i + 4, strings[11]);
            }
            else if (TextUtils.startsWithIgnoreCase(mapping, strings[10])
                    || TextUtils.startsWithIgnoreCase(mapping, strings[8])) {
                // Join following entries until the closing bracket is reached
                while (mapping.indexOf(']') == -1) {
                    // Each pass appends the next entry after a space and removes it. For example,
                    // with a recognized prefix p, the entries "p[a", "b]" and "q" become "p[a b]"
                    // and "q".
                    if (i + 1 < mappings.size()) {
                        String extension = (String) mappings.get(i + 1);
                        mapping = mapping + ' ' + extension;
                        mappings.remove(i + 1);
                    }
                    else {
                        // A bracket still unclosed at the end of the list aborts the command with
                        // a ResponseException before any message is written.
                        throw new ResponseException(strings[17]);
                    }
                }
                // Writes the joined text back at i; the consumed entries are already removed, so
                // the next index is the entry after the closing bracket.
                mappings.set(i, mapping);
            }
        }

        List columns = new ArrayList();

        // In an authenticated context one fixed field always comes first, and the loop below skips
        // any request for that name (ignoring case) so it is not written twice.
        if (context.isAuthenticated()) {
            columns.add(parseOperation(strings[9]));
        }

        Iterator iterator = mappings.iterator();
        while (iterator.hasNext()) {
            String mapping = (String) iterator.next();
            if (!context.isAuthenticated()
                    || !mapping.equalsIgnoreCase(strings[9])) {
                columns.add(parseOperation(mapping));
            }
        }

        MailFolder folder = session.getSelectedFolder();
        MessageList messages = folder.getMessageList();
        // Fields receive both the raw stream and the writer; the writer is flushed after each
        // message line.
        OutputStream output = session.getOutputStream();
        PrintWriter writer = session.getWriter();
        iterator = messages.iterator();

        while (iterator.hasNext()) {
            MessageEntry entry = (MessageEntry) iterator.next();
            long uid = entry.uid;
            int sequence = (int) entry.sequence;
            // In an authenticated context the set is matched against UIDs; otherwise it is matched
            // against sequence numbers, as in AssignCommand.
            if (context.isAuthenticated()) {
                if (!matcher.contains(uid)) {
                    continue;
                }
            }
            else if (!matcher.contains(sequence)) {
                continue;
            }
            boolean seenSet = false;
            // Each line starts with the sequence number between two fixed pieces, even when the
            // match was made by UID.
            writer.write(strings[18] + sequence + strings[19]);
            MessageContext data =
                    new MessageContext(folder, entry);
            try {
                // blank puts one space between fields but none before the first, so fields f and g
                // produce "f vf g vg" after the line prefix.
                boolean blank = true;
                for (int i = 0; i < columns.size(); i++) {
                    if (!blank) {
                        writer.write(' ');
                    }
                    blank = false;
                    ReportField column = (ReportField) columns.get(i);
                    writer.write(column.getName());
                    writer.write(' ');
                    try {
                        // A field that fails with ExportException is logged and replaced by a
                        // fixed placeholder, so one bad field does not end the line or stop the
                        // remaining messages.
                        column.writeTo(data, output, writer);
                    }
                    catch (ExportException ex) {
                        LogFacade.logError(31, ex);
                        writer.write(strings[20]);
                    }
                    // seenSet stays true once any field reports isHidden, including a field whose
                    // export failed.
                    seenSet |= column.isHidden();
                }
                // The line ending and the flush come before the message is marked read.
                writer.write(strings[14]);
                writer.flush();
                if (seenSet) {
                    // Requires the selected folder to be an ImapFolder; any other type makes this
                    // cast throw ClassCastException.
                    ImapFolder imapFolder = (ImapFolder) session.getSelectedFolder();
                    imapFolder.markAsRead(entry.uid);
                }
            }
            finally {
                // The finally block closes the message context even if a write or markAsRead
                // throws.
                data.close();
            }
            session.disconnect();
        }

        session.processCommand(this);
        return true;
    }

    /**
     * Compares the trimmed, upper-cased text with fixed names, and the first matching branch wins,
     * so matching ignores case and surrounding spaces; the original untrimmed text becomes the
     * field's output name.
     */
    private ReportField parseOperation(String text) throws Exception
    {
        ReportField functor = null;
        String upper = text.trim().toUpperCase();
        if (upper.equals(strings[6])) {
            functor = new NameField();
        }
        else if (upper.equals(strings[7])) {
            functor = new InternalDateField();
        }
        else if (upper.equals(strings[9])) {
            functor = new SizeField();
        }
        else if (upper.equals(strings[3])) {
            functor = new FlagsField();
        }
        else if (upper.equals(strings[12])) {
            functor = new IndexField();
        }
        else if (upper.startsWith(strings[10])) {
            // The spec receives the upper-cased text, so anything inside its brackets is
            // upper-cased too.
            functor = new ExportSpec(upper);
        }
        else if (upper.startsWith(strings[8])
                || upper.startsWith(strings[2])) {
            // These two prefixes build the same kind of ExportSpec but call setVisible(true) on
            // it.
            ExportSpec spec = new ExportSpec(upper);
            spec.setVisible(true);
            functor = spec;
        }
        else if (upper.equals(strings[5])
                || upper.equals(strings[11])) {
            functor = new DescriptionField();
        }
        if (functor == null) {
            // An unknown name aborts the whole command with a ResponseException; all fields are
            // built before the message loop, so no partial output has been sent.
            throw new ResponseException(strings[4] + text);
        }
        functor.setName(text);
        return functor;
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
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars("")),
            decode(toKeyChars(""))};

    /**
     * Returns the characters of the given string, XOR-ing the first character with a fixed mask
     * only when the string has fewer than two characters.
     */
    static private char[] toKeyChars(String hex)
    {
        char[] data = hex.toCharArray();
        if (data.length < 2)
            data[0] ^= 0x15;
        return data;
    }

    /**Decodes a string constant by XOR with a repeating five-value key.*/
    static private String decode(char[] data)
    {
        int count = data.length;
        for (int i = 0; i < count; i++) {
            int key;
            // The key repeats every five positions, so position 13 uses the same key as position
            // 3.
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 98;
                    break;
                default:
                    key = 21;
                    break;
            }
            data[i] ^= key;
        }
        // Interning lets equal decoded constants share one String instance.
        return new String(data).intern();
    }
}
