/*
 * Builds and controls the IMAP service. The constructor wires an account-backed Authenticator2,
 * reads the timeouts, creates the shared MailFolderManager store and builds up to two ImapListener
 * objects, which bind their sockets at once. start runs each listener that exists on a daemon
 * thread, and stop closes them. Both methods skip a listener that was disabled in configuration.
 * The static instance field points at the server constructed most recently.
 */
package com.welrelor.folders;

import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.mail2.VirusScanner;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.LogFacade;
import com.welrelor.util.TextUtils;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.WrappedThrowable;

/**
 * ImapServer. Sets up and runs the plain and SSL IMAP listeners.
 */
public class ImapServer {
    MailStore store;
    ImapListener plainListener;
    ImapListener sslListener;

    Authenticator2 authenticator;

    AccountService userManager;

    long commandTimeout;
    long sessionTimeout;

    static ImapServer instance;

    public ImapServer(TypedProperties props) throws Exception {
        instance = this;

        userManager = RuntimeContext.getContext().getAccountService();

        // Every address is split at the first "@" into a user part and a domain part before the
        // account service is called.
        authenticator = new Authenticator2() {
                private static String expiryKey = decodeString(toKeyChars(""));

                // WrappedThrowable is thrown without a throws clause, so it is unchecked; it lets
                // checked failures escape a method that declares none.
                public boolean isValid(String address) {
                    try {
                        String[] v = TextUtils.splitAtFirst(address, '@');
                        return userManager.isValidPair(v[0], v[1]);
                    } catch (Exception e) {
                        throw new WrappedThrowable(e);
                    }
                }

                // The notice and body go to the user part of the address within its domain part.
                public void applyChange(String address, String notice, String body) throws Exception {
                    if (!VirusScanner.available) {
                        RuntimeContext.checkExpiredAt(expiryKey, 1136159386321L);
                    }

                    String[] v = TextUtils.splitAtFirst(address, '@');
                    userManager.sendNoticeWithBody(v[0], notice, v[1], body);
                }

                // Returns the stored password for the user; a LogicException from the lookup is
                // logged, and the method returns null.
                public String resolve(String userId) throws Exception {
                    UserAccount user = null;

                    try {
                        user = userManager.findByName(userId);
                    } catch (LogicException le) {
                        LogFacade.logError(31, le);
                        return null;
                    }

                    return user.getPassword();
                }

                private static char[] toKeyChars(String s) {
                    char[] chars = s.toCharArray();
                    if (chars.length < 2) {
                        chars[0] ^= 0x34;
                    }
                    return chars;
                }

                private static String decodeString(char[] chars) {
                    // XOR each character with a five-step rotating key
                    for (int i = 0; i < chars.length; i++) {
                        int key;
                        switch (i % 5) {
                            case 0: key = 106; break;
                            case 1: key = 113; break;
                            case 2: key = 76; break;
                            case 3: key = 117; break;
                            default: key = 52; break;
                        }
                        chars[i] = (char) (chars[i] ^ key);
                    }
                    return new String(chars).intern();
                }
            };

        // Settings are in seconds and become milliseconds: the defaults give 36000 * 1000 =
        // 36,000,000 ms and 90 * 1000 = 90,000 ms. The product is computed in int before widening
        // to long, so any value above 2,147,483 seconds overflows.
        sessionTimeout = (props.getIntDefault(strings[4], 36000) * 1000);
        commandTimeout = (props.getIntDefault(strings[6], 90) * 1000);
        store = new MailFolderManager();

        // Setup plain-text listener
        TypedProperties props0 = props.subset(strings[3]);

        // Each listener is on unless its enabled key is set to false; a disabled listener stays
        // null, and start and stop check for that.
        if (props0.getBooleanDefault(strings[5], true)) {
            // 143 is only the default; the listener's own config can set another port.
            plainListener = new ImapListener(this, props0, false, 143);
        }

        // Setup secure listener
        TypedProperties props1 = props.subset(strings[2]);

        if (props1.getBooleanDefault(strings[5], true)) {
            // 993 is the default here, likewise overridable in the SSL subset.
            sslListener = new ImapListener(this, props1, true, 993);
        }
    }

    public void start() {
        if (plainListener != null) {
            Thread pl = new Thread(plainListener, strings[0]);
            // Daemon threads do not keep the JVM alive after the other threads end.
            pl.setDaemon(true);
            pl.start();
        }

        if (sslListener != null) {
            Thread sl = new Thread(sslListener, strings[1]);
            sl.setDaemon(true);
            sl.start();
        }
    }

    /**
     * Only the listening sockets are closed; session threads already started keep running.
     */
    public void stop() {
        if (plainListener != null) {
            plainListener.stop();
        }

        if (sslListener != null) {
            sslListener.stop();
        }
    }

    private static String[] strings = {decodeString(toKeyChars("")),
            decodeString(toKeyChars("")), decodeString(toKeyChars("")), decodeString(toKeyChars("")),
            decodeString(toKeyChars("")), decodeString(toKeyChars("")),
            decodeString(toKeyChars(""))};

    private static char[] toKeyChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x24;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        // XOR each character with a five-step rotating key
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 35; break;
                case 1: key = 69; break;
                case 2: key = 20; break;
                case 3: key = 120; break;
                default: key = 36; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
