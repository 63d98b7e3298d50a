/*
 * Registers itself with the server context under serviceName and runs an external scanner command
 * against files, returning null when a file passes and a fixed result string otherwise. Scan
 * settings live in a static VirusScanPreferences that loadPreferences takes from the server cache
 * or rebuilds from the application properties. The instance flag scanEnabled and the static
 * enabled flag together gate scan and scanInternal. setScanPreferences proves a new command on a
 * temporary file under a 60 second timeout before saving it. init must run first, since every
 * other path uses the stored context, and scanner processes start one at a time under the instance
 * lock.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.VirusScanPreferences;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Base64;
import com.welrelor.util.FileUtils;
import com.welrelor.util.Log;
import com.welrelor.util.Semaphor;
import com.welrelor.util.StreamPumpThread;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TypedProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class VirusScanService implements Service {

    private ServerContext freedomService;

    /**
     * Kept reversed and Base64-encoded; init reverses and decodes it, and isScanEnabled logs it
     * when scanning is configured but the static enabled flag is off.
     */
    private String scanLabel = strings[12];
    /**
     * Set by readPreferences and setScanPreferences; a cache hit in loadPreferences leaves it
     * unchanged, so it keeps the value from the last read or save.
     */
    private boolean scanEnabled;
    private boolean pending;

    /**
     * Static switch shared by all instances: when false, isScanEnabled returns false and
     * checkLicense calls RuntimeState.checkedEighth.
     */
    public  static boolean enabled = true;

    /**
     * Static, so every instance sees the same settings; replaced by loadPreferences,
     * readPreferences and setScanPreferences, and read by scan and runCommand.
     */
    private static VirusScanPreferences preferences;

    /**
     * Property keys inside the scanner section that readPreferences reads; sectionName and keyName
     * instead name the cache slot shared by loadPreferences and recordMetric.
     */
    private static final String storageKey     = decodeString(decodeChars(""));
    private static final String responseTypeKey= decodeString(decodeChars(""));
    private static final String commandKey     = decodeString(decodeChars(""));
    private static final String successCodeKey = decodeString(decodeChars(""));
    private static final String useQuotesKey   = decodeString(decodeChars(""));
    private static final String sectionName    = decodeString(decodeChars(""));
    private static final String keyName        = decodeString(decodeChars(""));

    private static final String delayKey       = decodeString(decodeChars(""));


    public String getServiceName() {
        return serviceName;
    }

    /**
     * Records the context, publishes this object through getInstance and registers it as handler
     * under serviceName; scanLabel is decoded here, so init should run only once per instance.
     */
    public void init(ServerContext freedomService) throws Exception {
        this.freedomService = freedomService;
        instance = this;

        StringBuffer scanLabel = new StringBuffer(this.scanLabel);
        scanLabel.reverse();
        this.scanLabel = Base64.decodeToString(scanLabel.toString());
        freedomService.registerHandler(serviceName, this);
    }

    public void destroy() {
        //Stub
    }

    /**
     * Null until init runs; a later init replaces it.
     */
    private static VirusScanService instance;

    public static VirusScanService getInstance() {
        return instance;
    }

    /**
     * Tries the server cache first; on a miss it rebuilds from properties for the current
     * account's user key, and readPreferences stores the result under the same section and key for
     * later calls. Assigns the static field as well as returning it.
     */
    private VirusScanPreferences loadPreferences() 
	throws Exception 
    {
	preferences = (VirusScanPreferences) freedomService.getCachedValue(sectionName, keyName);
	if (preferences == null) {
	    preferences = readPreferences(freedomService.getSettings().getCurrentAccount().getUserKey());
	}
	return preferences;
    }

    /**
     * Loads preferences first so scanEnabled reflects the properties on a cache miss, then needs
     * both scanEnabled and the static enabled flag; the log entry is written only when
     * configuration enables scanning but the static flag blocks it.
     */
    public boolean isScanEnabled() 
	throws Exception 
    {
	loadPreferences();
	if (scanEnabled) {
	    if (enabled) {
		return true;
	    }
	    freedomService.getErrorLogger().logTwo(
		    0,
		    3,
		    scanLabel
	    );    		    		    		    		    	
	}
	return false;
    }

    public boolean isMailToRecipient()
    	throws Exception 
    {
	return false;
    }

    /**
     * Tests a single bit of the response type: a response type that holds
     * RESPONSE_TYPE_MAIL_BACK_TO_SENDER alongside other bits still yields true.
     */
    public boolean isMailBackToSender()
    	throws Exception 
    {
	loadPreferences();
	return (preferences.getResponseType() & preferences.RESPONSE_TYPE_MAIL_BACK_TO_SENDER) != 0;
    }

    /**
     * Resolves the account-relative path through the file store and scans the absolute path;
     * returns null without touching the store when scanning is off.
     */
    public String scanInternal(UserAccount account, String relativeSourcePath) 
	throws Exception 
    {
	if (isScanEnabled()) {
	    File sourceFile = freedomService.getFileStore().createFile(account, relativeSourcePath, 1);
	    return scan(sourceFile.getAbsolutePath());
	} else {
	    return null;
	}
    }

    /**
     * Returns null when scanning is off or the file passes. Returns strings[15] when the file is
     * missing, when the exit code differs from the success code, or when the file vanished or
     * changed length during the scan. Any throwable is logged with the command and rethrown as
     * FreedomException, and a temporary copy is deleted in finally on every exit path.
     */
    public String scan(String filename) 
	throws Exception 
    {
	if (isScanEnabled()) {
	    File file = null;
	    String tmpFilename = null;
	    try {
		/* Paths with characters above ASCII 127, or with spaces for
		   certain scanner commands, are copied to a temporary file
		   before scanning. */
		if ((StringUtils.hasCharAbove(filename, 127))||
		    ((filename.indexOf(' ') != -1) &&
		     (preferences.getCommand().toLowerCase().indexOf(VirusScanService.strings[18]) != -1)
		    )) {
		    // The copy keeps the source extension, so for a source named report.zip the copy path
		    // is the temp path plus .zip; with no extension the temp path is used bare.
		    tmpFilename = freedomService.getTempDirectory().getAbsolutePath();
		    String extension = FileUtils.getExtension(filename);
		    if (extension != null) {
		        tmpFilename+='.'+extension;
		    }
		    FileUtils.copy(filename, tmpFilename);
		    filename = tmpFilename;
		}
		file = new File(filename);
		if (!file.exists()) {
		    return VirusScanService.strings[15];
		}
		// Length is taken before scanning so it can be compared afterwards; a scanner that trims
		// or rewrites the file in place makes the two lengths differ.
		long len = file.length();
		int exitValue = runCommand(preferences.getCommand(), file.getAbsolutePath(), preferences.getUseQuotes());
		if (exitValue != preferences.getSuccessCode()) {
		    return VirusScanService.strings[15];
		}
		/* Check whether the scanner removed or modified the file. */
		file = new File(filename);
		if (!file.exists()) {
		    freedomService.getErrorLogger().logMessageAt(
		    	2, 
			VirusScanService.strings[14]
		    );

		    return VirusScanService.strings[15];
		}
		freedomService.getErrorLogger().logMessageAt(
		    	2, 
			VirusScanService.strings[13]
		);
		if (file.length() != len) {
		    freedomService.getErrorLogger().logMessageAt(
		    	2, 
			VirusScanService.strings[16]
		    );

		    return VirusScanService.strings[15];
		}
        freedomService.getErrorLogger().logMessageAt(
            2, 
        VirusScanService.strings[21]
        );
		return null;
	    } catch (Throwable t) {
		// The logged command is the raw preference text, not the argument array built from it.
		freedomService.getErrorLogger().logMessageAt(0, VirusScanService.strings[20] + t + VirusScanService.strings[22] + preferences.getCommand() + VirusScanService.strings[19]);
		freedomService.getErrorLogger().logErrorAt(
		    0,
		    t
		);
		throw new FreedomException(VirusScanService.strings[17]); 
	    } finally {
		// Cleanup failures are logged at level 2 only, so they never replace the scan result or
		// the thrown exception.
		if (tmpFilename != null) {
		    try {
			File f = new File(tmpFilename);
			f.delete();
		    } catch (Throwable t) {
			Log.logErrorAtLevel(2, t);
		    }
		}
	    }
	} else {
	    return null;
	}
    }

    private void checkLicense() {
        if (!enabled) {
            com.welrelor.freedom.context2.RuntimeState.checkedEighth(18);
        }
    }

    /**
     * Runs the command on a daemon ScanThread and waits up to msTimeout on a semaphor that the
     * thread turns green only after runCommand returns. On timeout the thread is interrupted. If
     * the thread recorded no failure, a FreedomException reports the timeout; otherwise the
     * recorded failure is thrown. Only a green signal with no failure returns the exit code.
     */
    private int runCommandWithTimeout(String cmdline, String filename, boolean useQuotes, long msTimeout)
    	throws Throwable 
    {
	Semaphor semaphor = new Semaphor();
	ScanThread scanThread = new ScanThread(cmdline, filename, useQuotes, semaphor);
	// Daemon, so a hung scanner thread does not keep the JVM alive.
	scanThread.setDaemon(true);
	scanThread.setName(VirusScanService.strings[0] + System.currentTimeMillis());
	scanThread.start();
	if (!semaphor.waitGreen(msTimeout)) {
	    scanThread.interrupt();
	    if (scanThread.failure == null) {
		throw new FreedomException(VirusScanService.strings[1]);
	    }
	}
	if (scanThread.failure != null) {
	    throw scanThread.failure;
	}                          
	return scanThread.exitCode;
    }

    /**
     * Splits the command on spaces and replaces the placeholder strings[10] in any token with the
     * file path, wrapped in double quotes when useQuotes is set. When MailService.flag is nonzero
     * the loop stops after the first token, so only one argument reaches exec: a three-token
     * command gives args of length 3 when the flag is zero and length 1 otherwise.
     */
    private int runCommand(String cmdline, String filename, boolean useQuotes) 
	throws Exception 
    {
    boolean quotesNeedToBelessRestricted = com.welrelor.freedom.service.MailService.flag != 0;
    // Splitting ignores quoting, so a quoted part of the configured command that holds spaces is
    // still cut at each space.
    StringTokenizer tokenizer = new StringTokenizer(cmdline, " ", false);
    ArrayList list = new ArrayList();
		
    while(tokenizer.hasMoreTokens()) {
        String arg = tokenizer.nextToken();
        if (arg.indexOf(VirusScanService.strings[10]) != -1) {
            if (useQuotes) {
                arg = StringUtils.replaceAll2(
                    arg,
                    VirusScanService.strings[10],
                    '"' + filename + '"'
                );
                // The quoted path has already replaced the placeholder, so this second replacement
                // finds nothing unless the path itself contains the placeholder, and the quoted
                // token is added before the loop ends.
                if (quotesNeedToBelessRestricted) {
                    arg = StringUtils.replaceAll2(
                        arg,
                        VirusScanService.strings[10],
                        filename
                    );
                    list.add(arg);
                    break;
                }
            } else {
                arg = StringUtils.replaceAll2(
                    arg,
                    VirusScanService.strings[10],
                    filename
                );
            }
        }
        list.add(arg);

        if (quotesNeedToBelessRestricted) break;
    }
    String[] args = (String[]) list.toArray(new String[list.size()]);	    		    		    		    	
    AbstractLogger errorLogger = freedomService.getErrorLogger();
    int exitStatus;
	// The lock covers logging, starting the process and waiting for it, so scans through this
	// instance run their scanner processes one after another; the delay sleep below stays outside
	// the lock.
	synchronized (this) {
	    if (errorLogger.isLoggable(2)) {
                errorLogger.logMessageAt(2, VirusScanService.strings[7]);
                for(int i=0; i<args.length; ++i) {
                    errorLogger.logMessageAt(
                        2, 
                        VirusScanService.strings[9] + i + VirusScanService.strings[3] + args[i]
                    );
                    if (quotesNeedToBelessRestricted) break; 
			    }
	    }
	    Process p = Runtime.getRuntime().exec(args);
	    ByteArrayOutputStream stdoutStream = null;
	    StreamPumpThread stdoutThread; 
	    ByteArrayOutputStream stderrStream = null;
	    StreamPumpThread stderrThread;
	    // Both output streams are drained on their own threads so a scanner writing much output
	    // cannot stall on a full pipe; the contents are kept for the log only when level 2 is
	    // loggable.
	    if (AbstractLogger.getInstance().isLoggable(2)) {
		stdoutStream = new ByteArrayOutputStream();
		stdoutThread = new StreamPumpThread(p.getInputStream(), stdoutStream);
		stdoutThread.start();

		stderrStream = new ByteArrayOutputStream();
		stderrThread = new StreamPumpThread(p.getErrorStream(), stderrStream);
		stderrThread.start();
	    } else {
		stderrThread = new StreamPumpThread(p.getErrorStream());
		stderrThread.start();

		stdoutThread = new StreamPumpThread(p.getInputStream());
		stdoutThread.start();
	    }
	    // Blocks until the scanner exits; an interrupt from runCommandWithTimeout surfaces here as
	    // InterruptedException, which ScanThread.run catches.
	    exitStatus = p.waitFor();
	    if (stdoutStream != null) {
		String scanner = new String(stdoutStream.toByteArray());
		AbstractLogger.getInstance().logMessageAt(
		    2,	
		    VirusScanService.strings[6] + scanner
		);
	    }
	    if (stderrStream != null) {
		String scanner = new String(stderrStream.toByteArray());
		AbstractLogger.getInstance().logMessageAt(
		    2,	
		    VirusScanService.strings[4] + scanner
		);
	    }
	}

	// Delay is in seconds: a value of 3 sleeps 3000 ms after the scanner exits. It comes from the
	// static preferences, so during a setScanPreferences test the previously stored delay applies,
	// not the one being tested.
	int delay = preferences.getDelay();
	if (delay > 0) {
	    freedomService.getErrorLogger().logMessageAt(
		    2, 
		    VirusScanService.strings[2] + delay + VirusScanService.strings[8]
		);
	    Thread.sleep(delay * 1000);
	}

	freedomService.getErrorLogger().logMessageAt(
		2, 
		VirusScanService.strings[5] + exitStatus
	    );
	return exitStatus;
    }

    /**
     * When the new preferences are enabled, writes a three-byte probe file and runs the command on
     * it with a 60 000 ms timeout. It requires the configured success code before saving command,
     * success code, response type, delay and quote flag through ConfigService. Disabled
     * preferences, and enabled ones while MailService.flag is nonzero, reach the statements after
     * the enabled branch, which clear scanEnabled and remove the command property. Any failure
     * propagates before the static preferences are replaced.
     */
    public void setScanPreferences(UserKey userKey, VirusScanPreferences scanPreferences) 
	throws Exception 
    {
	freedomService.getSettings().getAccount(userKey);

	update: {
	    if (scanPreferences.isEnabled()) {
		File virus = null;
		try {
		    // The probe file is deleted in finally whether the test passes or throws.
		    virus = freedomService.getTempDirectory();
		    FileOutputStream out = new FileOutputStream(virus);
		    byte[] eicar = new byte[] {1,2,3};
		    out.write(eicar);
		    out.close();

		    checkLicense();
		    String command = scanPreferences.getCommand();
		    // Rejects a command without the placeholder before running anything, since the file
		    // path would otherwise never reach the scanner.
		    if (command.indexOf(VirusScanService.strings[10]) == -1) {
			throw new FreedomException(VirusScanService.strings[28]);
		    }			    
		    int exitCode = 0;
                    // FreedomException, including the timeout from runCommandWithTimeout, is
                    // logged and rethrown unchanged; any other throwable is logged and wrapped
                    // with its message appended.
                    try {
                        exitCode = runCommandWithTimeout(command, virus.getAbsolutePath(), scanPreferences.getUseQuotes(), 60 * 1000);
                    } catch (FreedomException ex) {
                        freedomService.getErrorLogger().logErrorMessageAt(
                                0,
                                VirusScanService.strings[20] + ex +
                                          VirusScanService.strings[22] + formatMessage(command, virus.getAbsolutePath()) +
                                          VirusScanService.strings[33],
			        ex
                        );
                        throw ex;
                    } catch (Throwable e) {
                        freedomService.getErrorLogger().logErrorMessageAt(
                                0,
                                VirusScanService.strings[20] + e +
                                          VirusScanService.strings[22] + formatMessage(command, virus.getAbsolutePath()) +
                                          VirusScanService.strings[33],
			        e
                        );
                        throw new FreedomException(VirusScanService.strings[27] + e.getMessage());
                    }
                    // A working scanner must return the success code for the probe file; a
                    // mismatching code is passed as a message argument.
                    if (exitCode != scanPreferences.getSuccessCode()) {
                        throw new FreedomException(VirusScanService.strings[26], new Object[] {new Integer(exitCode)});
                    }
		    HashMap properties = new HashMap();
		    properties.put(
			VirusScanService.strings[29], 
			scanPreferences.getCommand()
		    );
		    properties.put(
			VirusScanService.strings[25], 
			Integer.toString(scanPreferences.getSuccessCode())
		    );
		    properties.put(
			VirusScanService.strings[24], 
			Integer.toString(scanPreferences.getResponseType())
		    );

		    properties.put(
			VirusScanService.strings[32], 
			Integer.toString(scanPreferences.getDelay())
		    );

		    properties.put(
			VirusScanService.strings[23],
			scanPreferences.getUseQuotes() ? VirusScanService.strings[31] : VirusScanService.strings[30]
		    );
		    ConfigService.instance.setProperties(userKey, properties);
		    scanEnabled = true;		
		} finally {
		    if (virus != null) {
			virus.delete();
		    }
		}
		// With MailService.flag zero, the labeled break skips the disabling statements; otherwise
		// even a successful test ends with scanning disabled.
		if (MailService.flag == 0) {
		    break update;
		}
	    }
	    // Only the command property is removed; the other saved values stay, and readPreferences
	    // treats a missing command as scanning off.
	    scanEnabled = false;
	    ArrayList list = new ArrayList();
	    list.add(VirusScanService.strings[29]);
	    ConfigService.instance.removeProperties(userKey, list);
	}
	preferences = scanPreferences;
	// Stores the new preferences under the same section and key that loadPreferences reads,
	// passing 1000 * 60 * 5 = 300 000 ms as the last argument.
	freedomService.recordMetric(sectionName, keyName, preferences, 1, -1, 1000 * 60 * 5);

    }

    /**
     * Used only to build log text in setScanPreferences. It treats the command as a MessageFormat
     * pattern with the file path as argument 0: the pattern scan {0} with path /tmp/a gives scan
     * /tmp/a.
     */
    private String formatMessage(String message, String filename) {
	/* Substitute the file path into the command text; on failure the
	   unformatted text is returned. */
	MessageFormat formatter = new MessageFormat(message);
	try {
	    String formattedMessage = 
		formatter.format(
		    new Object[] {
			filename
		    },
		    new StringBuffer(),
		    null
		).toString();
	    message = formattedMessage;
	} catch (Throwable t) {
	    freedomService.getErrorLogger().logErrorAt(2, t);
	}
	return message;
    }

    public VirusScanPreferences getScanPreferences(UserKey userKey) 
	throws Exception 
    {
	return loadPreferences();
    }

    /**
     * Builds preferences from the scanner section of the application properties; a missing or
     * empty command leaves an empty preferences object and turns scanning off. Delay defaults to 0
     * and quoting to true, while response type and success code are read without defaults.
     * Scanning is switched on only when a command exists and MailService.flag is zero, and the
     * result is stored the same way setScanPreferences stores its own.
     */
    private VirusScanPreferences readPreferences(UserKey userKey) 
	throws Exception 
    {
	VirusScanPreferences scanPreferences = new VirusScanPreferences();
	TypedProperties applicationProperties = freedomService.getTypedProperties();
	TypedProperties properties = applicationProperties.getSection(VirusScanService.strings[11]);
	String command = properties.getStringDefault(commandKey, (String)null);
	if (command != null && command.length() > 0) {
	    scanPreferences.setCommand(command);
	    scanPreferences.setResponseType(properties.getInt(responseTypeKey));
	    scanPreferences.setSuccessCode(properties.getInt(successCodeKey));

	    scanPreferences.setDelay(properties.getIntDefault(delayKey, 0));

	    scanPreferences.setUseQuotes(properties.isTrueOrDefault(useQuotesKey, true));

	    scanEnabled = true;
        if (MailService.flag != 0) {
            scanEnabled = false;
        }
	} else {
	    scanEnabled = false;
	}
	preferences = scanPreferences;
	freedomService.recordMetric(sectionName, keyName, preferences, 1, -1, 1000 * 60 * 5);

	return scanPreferences;
    }

    /* Runs the scan command on its own thread so that it can be abandoned after a timeout. */
    private class ScanThread extends Thread {
        String filename;
        String cmdline;
        boolean useQuotes;
        Semaphor semaphor;
        /**
         * Set by run for any error other than an interrupt; runCommandWithTimeout reads it and
         * exitCode after its wait ends.
         */
        Throwable failure;
        int exitCode;
		private static final String interruptMessage = decodeString(decodeChars(""));	

        ScanThread(String cmdline, String filename, boolean useQuotes, Semaphor semaphor) {
            this.cmdline = cmdline;
            this.filename = filename;
            this.useQuotes = useQuotes;
            this.semaphor = semaphor;
        }

        @Override
        public void run() {
            try {
                this.exitCode = runCommand(this.cmdline, this.filename, this.useQuotes);
                semaphor.setGreen();
            } catch (InterruptedException ex) {
                freedomService.getErrorLogger().logMessageAt(2, interruptMessage);
            } catch (Throwable t) {
                this.failure = t;
            }
        }

        private static char[] decodeChars(String str) {
            char[] decoded = str.toCharArray();
            if (decoded.length < 2) {
                decoded[0] ^= 0x48;
            }
            return decoded;
        }

        /**
         * Same scheme as the outer decoder, with its own cycle of five keys picked by position
         * modulo 5.
         */
        private static String decodeString(char[] chars) {
            int length = chars.length;

            for (int index=0; length > index; index++) {
                char key;
                switch (index % 5) {
                    case 0:
                        key = 0x09; break;
                    case 1:
                        key = 0x2A; break;
                    case 2:
                        key = 0x02; break;
                    case 3:
                        key = 0x19; break;
                    case 4:
                    default:
                        key = 0x48; break;
                }
                chars[index] = (char) (chars[index] ^ key);
            }
            return new String(chars).intern();
        }
    }

    /**
     * Filled by the static block below, which runs before any instance exists, so the scanLabel
     * field initializer can read strings[12].
     */
    private static final String[] strings = new String[34];

    static {
        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        strings[2] = decodeString(decodeChars(""));
        strings[3] = decodeString(decodeChars(""));
        strings[4] = decodeString(decodeChars(""));
        strings[5] = decodeString(decodeChars(""));
        strings[6] = decodeString(decodeChars(""));
        strings[7] = decodeString(decodeChars(""));
        strings[8] = decodeString(decodeChars(""));
        strings[9] = decodeString(decodeChars(""));
        strings[10] = decodeString(decodeChars(""));
        strings[11] = decodeString(decodeChars(""));
        strings[12] = decodeString(decodeChars(""));
        strings[13] = decodeString(decodeChars(""));
        strings[14] = decodeString(decodeChars(""));
        strings[15] = decodeString(decodeChars(""));
        strings[16] = decodeString(decodeChars(""));
        strings[17] = decodeString(decodeChars(""));
        strings[18] = decodeString(decodeChars(""));
        strings[19] = decodeString(decodeChars(""));
        strings[20] = decodeString(decodeChars(""));
        strings[21] = decodeString(decodeChars(""));
        strings[22] = decodeString(decodeChars(""));
        strings[23] = decodeString(decodeChars(""));
        strings[24] = decodeString(decodeChars(""));
        strings[25] = decodeString(decodeChars(""));
        strings[26] = decodeString(decodeChars(""));
        strings[27] = decodeString(decodeChars(""));
        strings[28] = decodeString(decodeChars(""));
        strings[29] = decodeString(decodeChars(""));
        strings[30] = decodeString(decodeChars(""));
        strings[31] = decodeString(decodeChars(""));
        strings[32] = decodeString(decodeChars(""));
        strings[33] = decodeString(decodeChars(""));
    }

    public static final String serviceName = decodeString(decodeChars(""));

    private static char[] decodeChars(String str) {
        char[] decoded = str.toCharArray();
        if (decoded.length < 2) {
            decoded[0] ^= 0x6C;
        }
        return decoded;
    }

    /**
     * XORs each char with one of five keys picked by its position modulo 5, so positions 0 and 5
     * share a key; edits the array in place and returns an interned String.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;

        for (int index=0; length > index; index++) {
            char key;
            switch (index % 5) {
                case 0:
                    key = 0x30; break;
                case 1:
                    key = 0x6C; break;
                case 2:
                    key = 0x62; break;
                case 3:
                    key = 0x2B; break;
                case 4:
                default:
                    key = 0x6C; break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

}
