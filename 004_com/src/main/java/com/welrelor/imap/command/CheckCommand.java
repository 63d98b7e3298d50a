/*
 * Answers a selected-state command by asking the selected folder whether this session may access
 * it. A successful check hands the command to the session's normal processing, while a failed
 * check sends a NO reply carrying a fixed message that is built once when the class loads. Both
 * branches report the command as handled by returning true.
 */
package com.welrelor.imap.command;

import com.welrelor.folders.ClientSession2;
import com.welrelor.folders.CommandContext;
import com.welrelor.folders.MailFolder;

import java.util.List;

/**Checks access to the selected folder.*/
class CheckCommand extends StateCommand
{
    /**
     * Built once during static initialization and shared by every instance.
     */
    private static String message = decode(toKeyChars(""));

    public boolean run(CommandContext context, ClientSession2 session, List args) throws Exception
    {
        MailFolder folder = session.getSelectedFolder();
        if (folder.checkAccess(session)) {
            session.processCommand(this);
            return true;
        }
        else {
            // A denied check throws nothing; the NO reply is the only signal the client receives.
            session.sendNo(this, message);
        }
        return true;
    }

    static private char[] toKeyChars(String hex)
    {
        char[] data = hex.toCharArray();
        if (data.length < 2)
            data[0] ^= 0xa;
        return data;
    }

    /**Decodes a string constant by XOR with a repeating five-value key.*/
    static private String decode(char[] data)
    {
        int count = data.length;
        for (int i = 0; i < count; i++) {
            int key;
            // The key cycles every five characters, so position 6 uses the same key as position 1.
            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 71;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 10;
                    break;
            }
            data[i] ^= key;
        }
        // Interning lets equal decoded constants share one String instance.
        return new String(data).intern();
    }
}
