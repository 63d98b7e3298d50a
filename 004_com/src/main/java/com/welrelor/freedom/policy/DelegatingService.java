/*
 * Wraps an IMAP server as a startable service. init creates it from a config subset only when a
 * boolean setting is on, and start and destroy forward to it only if it was created.
 */
package com.welrelor.freedom.policy;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.Startable;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.folders.ImapServer;

public class DelegatingService
        implements Startable {

    protected ServerContext context;


    protected AccountService registry;

    private static final String SERVICE_NAME = decode (charsOf (""));


    private static String[] STRINGS;

    static {
        String[] table = new String[2];
        table[0] = decode (charsOf (""));
        table[1] = decode (charsOf (""));
        STRINGS = table;
    }


    public String getServiceName() {
        return SERVICE_NAME;
    }


    /**
     * Null when the setting is off or init has not run; start and destroy both check for that.
     */
    ImapServer delegate;

    public void destroy() throws Exception {
        if (delegate != null) {
            delegate.stop();
        }
    }


    public void init (ServerContext context) throws Exception {
        this.context = context;

        // Defaults to true, so an absent setting still creates the server.
        if (context.getConfigStore().getBooleanDefault (STRINGS[1], true)) {
            delegate = new ImapServer (
                   context.getConfigStore().subset (STRINGS[0]));
        }
    }


    public void start() {
        if (delegate != null) {
            delegate.start();
        }
    }


    private static char[] charsOf (String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x3f;
        }
        return chars;
    }


    /**
     * XORs each character with one of five keys chosen by its index modulo 5 and interns the
     * result.
     */
    private static String decode (char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String (chars).intern();
    }

}
