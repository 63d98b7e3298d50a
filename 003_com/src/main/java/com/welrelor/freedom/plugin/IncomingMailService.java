/*
 * Gives MailServiceBase its thread name, its config section and a ListCommand as the queue the
 * base loop feeds, and allows a single instance of the class, reachable through getinstance.
 */
package com.welrelor.freedom.plugin;

import com.welrelor.freedom.cache.ListCommand;
import com.welrelor.mail.MailQueue;

public class IncomingMailService extends MailServiceBase {

    private static IncomingMailService instance = null;
    private static String[] strings;
    
    static {
        String astring[] = new String[4];
        astring[0] = decodeString(decodeChars(""));
        astring[1] = decodeString(decodeChars(""));
        astring[2] = decodeString(decodeChars(""));
        astring[3] = decodeString(decodeChars(""));
        strings = astring;
    }

    public IncomingMailService() {
        super(strings[0], strings[1]);

        // A second construction throws; instance is set only after super returns, so a
        // construction that fails leaves it unset.
        if (instance != null) {
            throw new RuntimeException(strings[2]);
        }

        instance = this;
    }

    public String getServiceName() {
        return strings[3];
    }

    /**
     * Returns null until the constructor has run.
     */
    public static IncomingMailService getinstance() {
        return instance;
    }

    /**
     * Called from the base init after maxSessions and the storage config are set, so both hold
     * their configured values here.
     */
    @Override
    MailQueue createMailStore() {
        return new ListCommand(maxSessions, getMailContext());
    }

    private static char[] decodeChars(String s) {
        char c[] = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= 'k';
        }
        return c;
    }

    private static String decodeString(char ac[]) {
        int i = ac.length;
        // Each char is XORed with one of five key chars picked by index modulo 5, and the result
        // is interned.
        for (int j = 0; i > j; j++) {
            char c2 = ac[j];
            char c3;
            switch (j % 5) {
                case 0: // '\0'
                    c3 = 'w';
                    break;
                case 1: // '\001'
                    c3 = ' ';
                    break;
                case 2: // '\002'
                    c3 = '\021';
                    break;
                case 3: // '\003'
                    c3 = '`';
                    break;
                default:
                    c3 = 'k';
                    break;
            }
            ac[j] = (char) (c2 ^ c3);
        }
        return (new String(ac)).intern();
    }
}
