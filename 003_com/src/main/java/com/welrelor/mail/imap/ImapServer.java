/*
 * Builds the IMAP service from configuration and runs its connection listeners. The constructor
 * records itself in the static instance field, takes the account manager from the runtime state
 * and wraps it in an anonymous MailboxStore for address lookups and sign-in. It then reads the
 * idle and timeout settings, creates the folder store and builds a plain and a secure
 * ListenerThread when their sections allow. start runs each listener that exists on its own daemon
 * thread and stop closes them; because the listener constructors already open their sockets, stop
 * closes them even if start never ran.
 */
package com.welrelor.mail.imap;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.service.VirusScanService;
import com.welrelor.mail.command.FetchCommand2;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.WrappedException2;

public class ImapServer {
	ListenerThread plainListener;
	ListenerThread secureListener;
	MailStore folders;
	MailboxStore authenticator;
	CommunityManager accounts;
	/**
	 * Set by the constructor, so it points at the most recently built server.
	 */
	static ImapServer instance;
	long timeoutMillis;
	long idleMillis;
	
	/**
	 * Looked up by index below as configuration keys and thread names.
	 */
	private static String strings[] = {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};
	
	public ImapServer(TypedProperties props)
		throws Exception
	{
        instance = this;
        accounts = RuntimeState.getService().getCommunityManager();
        // Resolves addresses of the form user@domain against the account manager
        authenticator = new MailboxStore() {
            private static String featureName = decodeString(decodeChars(""));

            public boolean userExists(String address) {
                try {
                    String[] parts = StringUtils.splitAtLastIndex(address, '@');
                    return ImapServer.this.accounts.exists(parts[0], parts[1]);
                } catch (Exception e) {
                    throw new WrappedException2(e);
                }
            }

            // Uses the same last-'@' split as userExists and passes the local part, password,
            // domain and client host to the account manager; its failures reach the caller
            // unwrapped.
            public void authenticate(String address, String password, String host) throws Exception {
                if (!VirusScanService.enabled) {
                    RuntimeState.checkTimeLimit(featureName, 1136159386321L);
                }
                String[] parts = StringUtils.splitAtLastIndex(address, '@');
                ImapServer.this.accounts.authenticate(parts[0], password, parts[1], host);
            }

            // Looks up the whole address without splitting it. A LogicException is logged at level
            // 31 and becomes a null name, while any other exception reaches the caller.
            public String getFullName(String address) throws Exception {
                UserAccount account;
                try {
                    account = ImapServer.this.accounts.getAccount(address);
                } catch (LogicException e) {
                    Log.logErrorAtLevel(31, e);
                    return null;
                }
                return account.getFullName();
            }

            // Returns the account's stored password as the user key; a failed lookup reaches the
            // caller.
            public String getUserKey(String address) throws Exception {
                return ImapServer.this.accounts.getAccount(address).getPassword();
            }

            private static char[] decodeChars(String s) {
                char[] c = s.toCharArray();
                if (c.length < 2) {
                    c[0] = (char)(c[0] ^ 'm');
                }
                return c;
            }

            private static String decodeString(char[] c) {
                int len = c.length;
                for (int i = 0; i < len; i++) {
                    switch (i%5) {
                        case 0: c[i] = (char)(c[i] ^ 'B'); break;
                        case 1: c[i] = (char)(c[i] ^ 29); break;
                        case 2: c[i] = (char)(c[i] ^ ' '); break;
                        case 3: c[i] = (char)(c[i] ^ '$'); break;
                        default: c[i] = (char)(c[i] ^ 'm'); break;
                    }
                }
                return new String(c).intern();
            }
        };
        // Both settings are read in seconds and scaled to milliseconds: the defaults give 36000 s
        // = 36,000,000 ms idle and 90 s = 90,000 ms timeout.
        idleMillis = props.getIntDefault(strings[7], 36000) * 1000; // millis
        timeoutMillis = props.getIntDefault(strings[4], 90) * 1000; // millis
        folders = new ImapFolderManager();
        // A listener is built only when the same key in its own section is true or missing. The
        // plain one defaults to port 143 and the secure one to 993, the standard IMAP and IMAPS
        // ports.
        TypedProperties section = props.getSection(strings[5]);
        if (section.isTrueOrDefault(strings[2], true))
            plainListener = new ListenerThread(this, section, false, 143);
        section = props.getSection(strings[3]);
        if (section.isTrueOrDefault(strings[2], true))
            secureListener = new ListenerThread(this, section, true, 993);
        // A static switch, so it applies to the whole process and not just this server; it
        // defaults to false.
        FetchCommand2.verbose = props.isTrueOrDefault(strings[6], false);
	}
	
	public void start()
	{
		Thread plainThread = null;
		Thread secureThread = null;
        // Daemon threads do not keep the JVM alive, so some other thread must keep running for as
        // long as the server should serve.
        if(plainListener != null)
        {
            plainThread = new Thread(plainListener, strings[1]);
            plainThread.setDaemon(true);
            plainThread.start();
        }
        if(secureListener != null)
        {
            secureThread = new Thread(secureListener, strings[0]);
            secureThread.setDaemon(true);
            secureThread.start();
        }
	}
	
    /**
     * Closing each listener's socket makes its blocked accept fail and its loop end; sessions that
     * are already running are not stopped here.
     */
    public void stop()
    {
        if(plainListener != null)
            plainListener.stop();
        if(secureListener != null)
            secureListener.stop();
    }

    /**
     * First step of decoding an obfuscated string constant
     * @param s The encoded string
     * @return The characters of the string, ready for decodeString
     */
    private static char[] decodeChars(String s) {
        char[] c = s.toCharArray();
        if (c.length < 2) {
            c[0] = (char)(c[0] ^ 'Z');
        }
        return c;
    }

    /**
     * Decodes a char array and returns the decoded string
     * @param c The char array to decode
     * @return The decoded, interned String
     */
    private static String decodeString(char[] c) {
        int len = c.length;
        for (int i = 0; i < len; i++) {
            switch (i%5) {
                case 0: c[i] = (char)(c[i] ^ '\u0017'); break;
                case 1: c[i] = (char)(c[i] ^ 's'); break;
                case 2: c[i] = (char)(c[i] ^ 'N'); break;
                case 3: c[i] = (char)(c[i] ^ 'C'); break;
                default: c[i] = (char)(c[i] ^ 'Z'); break;
            }
        }
        return new String(c).intern();
    }
}
