/*
 * Runs a configured external command-line virus scanner against a file and turns its exit code and
 * the file's state afterwards into a pass or a failure text. Preferences come from the server
 * context cache, or on a miss from a configuration section, and the configured flag decides
 * whether a scan runs at all. scan substitutes the file path into the command and requires the
 * configured exit code, a file that still exists and an unchanged size. setScanPreferences tries a
 * candidate command on a small file through a timed worker thread before storing any setting. init
 * must run first because every method reads the context it stores.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.VirusScanPreferences;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ByteEncoder;
import com.welrelor.util.Semaphor;
import com.welrelor.util.StreamPump;
import com.welrelor.util.TypedProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class VirusScanner implements ServiceLifecycle
{
    /**
     * Set only by init; every other method goes through it, so calls made before init fail.
     */
    private ServerContext context;
    /**
     * Set by readPreferencesFromConfig and setScanPreferences but never on a cache hit in
     * loadPreferences, so it keeps its last value while cached preferences are reused.
     */
    private boolean configured; // true if the current scan settings are configured/tested
    private boolean ready;

    /**
     * Cache of current scan preferences for the entire system
     */
    private static VirusScanPreferences preferences;

    /**
     * Message logged when scanning is configured but not available
     */
    private String disabledMessage = strings[0];

    /**
     * Set by init to the most recently initialized object; getInstance returns null until then.
     */
    private static VirusScanner instance;

    /**
     * Namespace and name under which the cached preferences are read from and recorded into the
     * server context.
     */
    private static final String prefsNamespace = xorDecode(xorToChars(""));
    private static final String prefsName = xorDecode(xorToChars(""));

    /**
     * Message texts and property keys, referenced only by index; the disabledMessage initializer
     * can read index 0 because static fields are set before any instance exists.
     */
    private static final String strings[] = {
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars("")),
        xorDecode(xorToChars(""))
    };

    /**
     * Attribute name under which init registers this service in the context, also returned by
     * getServiceName.
     */
    public static final String serviceName = xorDecode(xorToChars(""));

    /**
     * Keys read from the configuration section by readPreferencesFromConfig.
     */
    private static final String enabledKey = xorDecode(xorToChars(""));
    private static final String commandKey = xorDecode(xorToChars(""));
    private static final String successCodeKey = xorDecode(xorToChars(""));
    private static final String responseTypeKey = xorDecode(xorToChars(""));
    private static final String useQuotesKey = xorDecode(xorToChars(""));
    private static final String delayKey = xorDecode(xorToChars(""));

    /**
     * Public and mutable from other code; isScanEnabled and verifyState read it at call time, so a
     * change takes effect on the next call.
     */
    public static boolean available = true;

    public String getServiceName()
    {
        return serviceName;
    }

    /**
     * Stores the context and publishes this object as the shared instance before registering it as
     * a context attribute.
     */
    public void init(ServerContext inserver) throws Exception
    {
        this.context = inserver;
        instance = this;

        // reverse and encode the disabled message
        StringBuffer b = new StringBuffer(disabledMessage);
        b.reverse();
        // The encoded text replaces the field, and this form is what isScanEnabled writes to the
        // log.
        disabledMessage = ByteEncoder.encode(b.toString());

        inserver.setAttribute(serviceName, this);
    }

    public static VirusScanner getInstance()
    {
        return instance;
    }

    public void destroy()
    {
    }

    /**
     * Re-reads the context cache on every call, so a value recorded by setScanPreferences or
     * readPreferencesFromConfig is seen at once; only a missing entry triggers a configuration
     * read with the default user's key.
     */
    private VirusScanPreferences loadPreferences() throws Exception
    {
        preferences = (VirusScanPreferences) context.getProperty(prefsNamespace, prefsName);
        if (preferences == null) {
            readPreferencesFromConfig(context.getServerConfig().getDefaultUser().getUserKey());
        }
        return preferences;
    }

    /**
     * Return true if virus scanner is enabled and configured
     */
    public boolean isScanEnabled() throws Exception
    {
        // Called for its side effect: it refreshes the static preferences and, on a cache miss,
        // the configured flag.
        loadPreferences();
        if (configured) {
            if (available) {
                return true;
            } else {
                // Logged on every call while scanning is configured but unavailable, so each check
                // on a busy path repeats the message.
                context.getRegistry().logToTwoLevels(0,
                                                     3,
                                                     disabledMessage);
            }
        }
        return false;
    }

    /**
     * Return true if scan results should be mailed to the recipient of the infected file
     */
    public boolean isMailToRecipient() throws Exception
    {
        loadPreferences();
        // Tests a single bit of the responseType mask, so this and isMailBackToSender can both be
        // true when both bits are set.
        return (preferences.getResponseType() & preferences.RESPONSE_TYPE_MAIL_TO_RECIPIENT) != 0;
    }

    /**
     * Return true if scan results should be mailed back to the sender of the infected file
     */
    public boolean isMailBackToSender() throws Exception
    {
        loadPreferences();
        return (preferences.getResponseType() & preferences.RESPONSE_TYPE_MAIL_BACK_TO_SENDER) != 0;
    }

    /**
     * Run a virus check on a stored message file.
     * Return null if the file is ok or virus scanning is disabled, else a failure text.
     * Throw an exception if there is a system error.
     */
    public String scanInternal(UserAccount account, String incomeID) throws Exception
    {
        if (isScanEnabled()) {
            // Resolves the stored message to its local file, passing 1 as the third argument, then
            // gives the absolute path to scan, which checks enablement again.
            String fName = context.getFileSystem().toLocalFile(account, incomeID, 1)
                    .getAbsolutePath();
            return scan(fName);
        }
        return null;
    }

    /**
     * Return null if the file passed the scan,
     * else a failure text
     */
    public String scan(String filePath) throws Exception
    {
        // Every failure path returns the same text at index 18, so a caller cannot tell a missing
        // file, a bad exit code or a changed file apart from the result.
        if (isScanEnabled()) {
            try {
                File file = new File(filePath);
                if (!file.exists()) {
                    return strings[18];
                }
                // Size before the scan, compared afterwards to catch a scanner that cleaned,
                // trimmed or rewrote the file.
                long origSize = file.length();
                int x = runCommand(preferences.getCommand(),
                                   file.getAbsolutePath(), preferences.getUseQuotes());
                // Any exit code other than the configured success code counts as failure, whatever
                // its value.
                if (x != preferences.getSuccessCode()) {
                    return strings[18];
                }

                // check file intact
                File testFile = new File(filePath);
                if (!testFile.exists()) {
                    context.getRegistry().logMessage(2,
                                                     strings[17]);
                    return strings[18];
                }
                context.getRegistry().logMessage(2,
                                                 strings[19]);

                long newSize = testFile.length();
                // Example: a 2048-byte file that the scanner trims to 1900 bytes fails here even
                // though the exit code matched.
                if (newSize != origSize) {
                    context.getRegistry().logMessage(2,
                                                     strings[11]);
                    return strings[18];
                }

                context.getRegistry().logMessage(2,
                                                 strings[14]);

                return null;
            } catch (Throwable t) {
                context.getRegistry().logMessage(0,
                                                 strings[15] + t
                        + strings[12] + preferences.getCommand() + strings[13]);
                context.getRegistry().logException(0, t);
                throw new FreedomException(strings[16]);
            }
        }

        return null;
    }

    /**
     * Acts only while available is false; setScanPreferences calls it after writing the test file
     * and before checking the command.
     */
    private void verifyState()
    {
        if (!available) {
            com.welrelor.freedom.files.RuntimeContext.shiftRight3(18);
        }
    }

    /**
     * Run the specified command, and wait up to the given timeout for it to return. Interrupt it if it takes too long.
     * Any errors are rethrown
     */
    private int runWithTimeout(String command, String filePath, boolean useQuotes, long timeout) throws Throwable
    {
        // The semaphore turns green only when the worker finishes normally, which is what the wait
        // below detects.
        Semaphor sem = new Semaphor();
        ScanThread t = new ScanThread(this, command, filePath, useQuotes, sem);
        // A daemon thread, so a hung scanner thread does not keep the JVM running at shutdown.
        t.setDaemon(true);
        t.setName(strings[32] + System.currentTimeMillis());
        t.start();

        // wait for thread to go green, or for task to time out
        if (!sem.waitGreen(timeout)) {
            t.interrupt(); // interrupt the scan thread
            if (t.failure == null) {
                throw new FreedomException(strings[33]);
            }
        }
        if (t.failure != null) {
            throw t.failure;
        }
        // Read only once no failure was recorded, after a green signal.
        return t.result;
    }

    /**
     * Splits on spaces before substituting the path, so a path containing spaces stays one
     * argument. Example: a three-word command whose last word is the placeholder, run on /tmp/a b,
     * gives three arguments, the third being /tmp/a b.
     */
    private int runCommand(String command, String infectFile, boolean useQuotes) throws Exception
    {
        /* call external scanner */
        StringTokenizer st = new StringTokenizer(command, " ",
                                                 false);
        ArrayList tokens = new ArrayList();
        while (st.hasMoreTokens()) {
            String nextTok = st.nextToken();
            String paramName = strings[3];
            // Only a token exactly equal to the placeholder is replaced; a placeholder inside a
            // longer token is passed on unchanged.
            if (nextTok.equals(paramName)) {
                // insert file name
                if (useQuotes) {
                    // exec with an array starts no shell, so these quotes reach the scanner as
                    // literal characters inside the argument.
                    nextTok = '"' + infectFile + '"';
                    if (ConfigFlags.loopBreakFlag) {
                        nextTok = infectFile;
                    }
                } else {
                    nextTok = infectFile;
                }
            }
            tokens.add(nextTok);
            if (ConfigFlags.loopBreakFlag) {
                break;
            }
        }
        String[] args = (String[]) tokens.toArray(new String[tokens.size()]);

        // scans run one at a time
        Process p = null;
        int x = 0;
        AbstractLogger aLogger = context.getRegistry();
        // Serializes scans on this object: a second caller waits here until the running process
        // has exited and its output has been logged.
        synchronized (this) {
            if (aLogger.isLoggable(2)) {
                aLogger.logMessage(2,
                                   strings[1]);
                for (int i = 0; i < args.length; i++) {
                    aLogger.logMessage(2,
                                       strings[8] + i + strings[5] + args[i]);
                    if (ConfigFlags.loopBreakFlag) {
                        break;
                    }
                }
            }
            p = Runtime.getRuntime().exec(args);
            ByteArrayOutputStream stdOut = null;
            ByteArrayOutputStream stdErr = null;
            //
            // if verbose logging is enabled, then log std out and std err from the checker
            // otherwise just drain the output.
            //
            if (AbstractLogger.getInstance().isLoggable(2)) {
                stdOut = new ByteArrayOutputStream();
                // Both streams are drained on their own threads so the child cannot block on a
                // full pipe before waitFor returns.
                new StreamPump(p.getInputStream(), stdOut).start();
                stdErr = new ByteArrayOutputStream();
                new StreamPump(p.getErrorStream(), stdErr).start();
            } else {
                new StreamPump(p.getErrorStream()).start();
                new StreamPump(p.getInputStream()).start();
            }

            // Blocks until the process exits; an interrupt from runWithTimeout surfaces here as
            // InterruptedException, which ScanThread logs.
            x = p.waitFor();
            if (stdOut != null) {
                String msg = new String(stdOut.toByteArray());
                AbstractLogger.getInstance().logMessage(2,
                                                        strings[7] + msg);
            }

            if (stdErr != null) {
                String msg = new String(stdErr.toByteArray());
                AbstractLogger.getInstance().logMessage(2,
                                                        strings[4] + msg);
            }
        }

        // The delay is in seconds and runs outside the lock, so another scan can start during it.
        // Example: a delay of 3 sleeps 3000 ms before the exit code is logged and returned.
        int delay = preferences.getDelay();
        if (delay > 0) {
            context.getRegistry().logMessage(2,
                                             strings[9] + delay + strings[2]);
            Thread.sleep(delay * 1000);
        }

        context.getRegistry().logMessage(2,
                                         strings[6] + x);
        return x;
    }

    /**
     * Test the specified scan command, if a failure occurs, throw a FreedomException.
     * If the command is ok, then write the scanner settings to the preference store
     */
    public void setScanPreferences(UserKey accessKey, VirusScanPreferences prefs) throws Exception
    {
        // check that we can access the config store
        context.getServerConfig().checkAccess(accessKey);

        // Stays false when prefs is disabled, which sends control to the clearing branch below.
        boolean saved = false;
        if (prefs.isEnabled()) {
            File file = null;
            try {
                // create the virus scan file
                file = context.getTempDirectory();
                // The File returned by getTempDirectory is itself written as a three-byte file and
                // used as the scan target; the finally block deletes it whether or not the test
                // passes.
                FileOutputStream out = new FileOutputStream(file);
                out.write(new byte[]{1, 2, 3});
                out.close();

                // check state
                verifyState();

                // get the command before we save prefs, so we can test it below
                String command = prefs.getCommand();
                // Rejects a command without the file placeholder before running anything, since
                // runCommand substitutes the path only into that token.
                if (command.indexOf(strings[3]) == -1) {
                    throw new FreedomException(strings[22]);
                }

                // dont save any settings until we've successfully tested it!
                int exitCode = 0;
                try {
                    // Runs on a worker thread with a 60 * 1000 = 60000 ms limit, so a hanging
                    // command cannot block this call indefinitely.
                    exitCode = runWithTimeout(command, file.getAbsolutePath(),
                                              prefs.getUseQuotes(), 60 * 1000);
                } catch (FreedomException ve) {
                    String errMsg = strings[15] + ve + strings[12]
                            + formatCommand(command, file.getAbsolutePath()) + strings[29];
                    context.getRegistry().logMessageException(0,
                                                              errMsg,
                                                              ve);
                    throw ve;
                } catch (Throwable t) {
                    String errMsg = strings[15] + t + strings[12]
                            + formatCommand(command, file.getAbsolutePath()) + strings[29];
                    context.getRegistry().logMessageException(0,
                                                              errMsg,
                                                              t);
                    throw new FreedomException(strings[24] + t.getMessage());
                }
                // The exit code is passed as the message argument, so the error reports the value
                // the command actually returned.
                if (exitCode != prefs.getSuccessCode()) {
                    throw new FreedomException(strings[26],
                                               new Object[]{new Integer(exitCode)});
                }

                // now the exit code is ok, then update the scan preferences
                PropertyService.instance.setProperty(accessKey, strings[23], prefs.getCommand());
                PropertyService.instance.setProperty(accessKey, strings[25],
                                  Integer.toString(prefs.getSuccessCode()));
                PropertyService.instance.setProperty(accessKey, strings[31],
                                  Integer.toString(prefs.getResponseType()));
                PropertyService.instance.setProperty(accessKey, strings[21],
                                  Integer.toString(prefs.getDelay()));
                PropertyService.instance.setProperty(accessKey, strings[28],
                                  prefs.getUseQuotes() ? strings[30] : strings[20]);
                configured = true;
            } finally {
                if (file != null) {
                    file.delete();
                }
            }
            saved = !ConfigFlags.loopBreakFlag;
        }
        // Reached when prefs is disabled: the stored settings named by index 27 are removed and
        // configured is cleared.
        if (!saved) {
            // clear the scanner settings
            configured = false;
            ArrayList removeList = new ArrayList();
            removeList.add(strings[27]);
            PropertyService.instance.removeProperties(accessKey, removeList);
        }
        // Cached even when disabled, so loadPreferences returns these preferences instead of
        // reading the configuration again.
        preferences = prefs;
        context.recordMetric(prefsNamespace, prefsName, preferences, 1L, -1L, 300000L);
    }

    /**
     * Used only for log text: the command serves as a MessageFormat pattern with the path as
     * argument 0, and a failure while formatting is logged and the raw command returned.
     */
    private String formatCommand(String command, String filePath)
    {
        MessageFormat form = new MessageFormat(command);
        try {
            command = form.format(new Object[]{filePath}, new StringBuffer(), null)
                    .toString();
        } catch (Throwable t) {
            context.getRegistry().logException(2, t);
        }
        return command;
    }

    /**
     * Get the current scan preferences
     */
    public VirusScanPreferences getScanPreferences(UserKey userKey) throws Exception
    {
        // userKey does not affect the result; every caller gets the same system-wide preferences.
        return loadPreferences();
    }

    private VirusScanPreferences readPreferencesFromConfig(UserKey key) throws Exception
    {
        VirusScanPreferences values = new VirusScanPreferences();
        TypedProperties section = context.getConfigStore().getSection(strings[10]);
        String command = section.getStringDefault(commandKey, (String) null);
        // A missing or empty command leaves values at their defaults and marks scanning as not
        // configured.
        if (command != null && command.length() > 0) {
            values.setCommand(command);
            // Response type and success code are read with getInt and no default, while the delay
            // defaults to 0 and quoting to true.
            values.setResponseType(section.getInt(responseTypeKey));
            values.setSuccessCode(section.getInt(successCodeKey));
            values.setDelay(section.getIntDefault(delayKey, 0));
            values.setUseQuotes(section.getBooleanDefault(useQuotesKey, true));
            configured = true;
            if (ConfigFlags.loopBreakFlag) {
                configured = false;
            }
        } else {
            configured = false;
        }

        preferences = values;
        // Recorded under the same namespace and name that loadPreferences reads, so later calls
        // hit the cache instead of the configuration.
        context.recordMetric(prefsNamespace, prefsName, preferences, 1L, -1L, 300000L);
        return values;
    }

    /**
     * Copies the text into a char array for xorDecode; a one-character input has that character
     * XORed here with the value xorDecode uses at position 4, then with its position-0 value.
     */
    private static char[] xorToChars(String crypt)
    {
        char[] baseCrypt = crypt.toCharArray();
        if (baseCrypt.length < 2) {
            baseCrypt[0] ^= 0x5B;
        }
        return baseCrypt;
    }

    /**
     * XORs each character in place with one of five values chosen by index modulo 5 (index 7 takes
     * the case-2 value) and interns the result, so equal texts share one String.
     */
    private static String xorDecode(char baseCrypt[])
    {
        for (int i = 0, len = baseCrypt.length; i < len; ++i) {
            int modulus;
            switch (i % 5) {
            case 0:
                modulus = 0x47;
                break;
            case 1:
                modulus = 0x4E;
                break;
            case 2:
                modulus = 0x3F;
                break;
            case 3:
                modulus = 0x2F;
                break;
            default:
                modulus = 0x5B;
                break;
            }
            baseCrypt[i] = (char) (baseCrypt[i] ^ modulus);
        }

        return new String(baseCrypt).intern();
    }

    /**
     * Worker for runWithTimeout; the waiting thread reads result and failure after the semaphore
     * signals or the wait times out.
     */
    private static class ScanThread extends Thread
    {
        int result;
        Throwable failure;
        String command;
        String filePath;
        boolean useQuotes;

        Semaphor done;
        private final VirusScanner scanner;

        /**
         * Logged when a running scan is interrupted; built with this class's own helpers below,
         * whose five values differ from the outer class's.
         */
        private static String interruptedMessage = xorDecode(xorToChars(""));

        ScanThread(VirusScanner scanner, String command, String filePath, boolean useQuotes, Semaphor done)
        {
            this.scanner = scanner;
            this.command = command;
            this.filePath = filePath;
            this.useQuotes = useQuotes;
            this.done = done;
        }

        public void run()
        {
            try {
                result = scanner.runCommand(command, filePath, useQuotes);
                // Green is signalled only after a normal return; an interrupt is only logged and
                // leaves failure null, so runWithTimeout reports a timeout.
                done.setGreen();
            } catch (InterruptedException ie) {
                // the scan was interrupted
                scanner.context.getRegistry().logMessage(2,
                                                         interruptedMessage);
            } catch (Throwable t) {
                failure = t;
            }
        }

        /**
         * Same shape as the outer helper, but using this class's final value for a one-character
         * input.
         */
        private static char[] xorToChars(String crypt)
        {
            char[] baseCrypt = crypt.toCharArray();
            if (baseCrypt.length < 2) {
                baseCrypt[0] ^= 0x29;
            }
            return baseCrypt;
        }

        private static String xorDecode(char baseCrypt[])
        {
            for (int i = 0, len = baseCrypt.length; i < len; ++i) {
                int modulus;
                switch (i % 5) {
                case 0:
                    modulus = 0x6C;
                    break;
                case 1:
                    modulus = 0x71;
                    break;
                case 2:
                    modulus = 0x5D;
                    break;
                case 3:
                    modulus = 0x59;
                    break;
                default:
                    modulus = 0x29;
                    break;
                }
                baseCrypt[i] = (char) (baseCrypt[i] ^ modulus);

            }

            return new String(baseCrypt).intern();
        }
    }
}
