/*
 * Gives MailServiceBase its thread name, its config section and a FetchCommand as the queue the
 * base loop feeds, and allows a single instance of the class, reachable through getInstance.
 */
package com.welrelor.freedom.plugin;

import com.welrelor.freedom.cache.FetchCommand;
import com.welrelor.mail.MailQueue;

public class OutgoingMailService extends MailServiceBase {
   
    private static OutgoingMailService instance = null;
    private static String[] strings;
    
    static {
        String astring[] = new String[4];
        astring[0] = decodeString(decodeChars(""));
        astring[1] = decodeString(decodeChars(""));
        astring[2] = decodeString(decodeChars(""));
        astring[3] = decodeString(decodeChars(""));
        strings = astring;
    }
    
    public String getServiceName() {
        return strings[0];
    }

    /**
     * Returns null until the constructor has run.
     */
    public static OutgoingMailService getInstance() {
        return instance;
    }

    public OutgoingMailService() {
        super(strings[1], strings[3]);

        // A second construction throws; instance is set only after super returns, so a
        // construction that fails leaves it unset.
        if (instance != null) {
            throw new RuntimeException(strings[2]);
        }

        instance = this;
    }

    /**
     * Called from the base init after maxSessions and the storage config are set, so both hold
     * their configured values here.
     */
    @Override
    MailQueue createMailStore() {
        return new FetchCommand(maxSessions, getMailContext());
    }

    private static char[] decodeChars(String s) {
        char c[] = s.toCharArray();
        if (c.length < 2) {
            c[0] ^= 'Z';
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
                    c3 = '7';
                    break;
                case 1: // '\001'
                    c3 = '\b';
                    break;
                case 2: // '\002'
                    c3 = '\'';
                    break;
                case 3: // '\003'
                    c3 = '9';
                    break;
                default:
                    c3 = 'Z';
                    break;
            }
            ac[j] = (char) (c2 ^ c3);
        }
        return (new String(ac)).intern();
    }
}
