/*
 * Accepts users by checking their credentials against a remote IMAP server, then creates a
 * matching local account and queues an import job that a single background worker thread processes
 * one job at a time. A job travels from queueImportJob through a host task into JobQueueStore,
 * whose listener callback turns jobAvailableGate green to wake the worker. The worker asks
 * MailService to transfer the mail and then marks the job completed. SettingsListener reads the
 * settings at init and again when the configuration service reports a change, and authentication
 * uses the host, port and SSL flag it stores. init must run before start: during init the worker
 * thread is only created, and start launches it. destroy wakes the worker and waits on importGate
 * for it to exit.
 */
package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartableService;
import com.welrelor.freedom.common.ImapImportJob;
import com.welrelor.freedom.common.ImapTransferResults;
import com.welrelor.freedom.common.Job;
import com.welrelor.freedom.common.JobListener;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.util.Log;
import com.welrelor.util.Semaphor;
import com.welrelor.util.StringUtils;
import com.welrelor.util.Task;
import com.welrelor.util.TypedProperties;

import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Session;
import javax.mail.Store;

/**
 * Completes an incoming import of accounts and mail stored
 * on other IMAP servers.
 */
public class ImapImportService implements StartableService {
    /**
     * Server context passed to init, read later by the worker loop and by the settings listener.
     */
    static ServerContext serviceHost;
    public static ImapImportService instance;
    private Worker worker;
    private Thread workerThread;
    /**
     * Starts green. destroy turns it red, and the worker turns it green again just before
     * returning, which is the signal destroy waits for.
     */
    private Semaphor importGate = new Semaphor(true);
    /**
     * True only while init runs, so startWorker creates the thread but leaves launching it to
     * start().
     */
    private boolean initializing;
    private boolean useSsl;
    private String imapHost;
    private int imapPort;
    /**
     * Group under which init registers the job listener and checks for jobs that are already
     * queued.
     */
    public static final String importJobGroup;
    public boolean imapEnabled;
    /**
     * Turned green by the queue listener or by destroy to wake an idle worker. The worker turns it
     * red before each wait.
     */
    private Semaphor jobAvailableGate = new Semaphor();
 
    /**
     * Shared text for the service name, the thread name and log messages, filled once by the
     * static block below.
     */
    private static String[] strings;

    static {
        String[] decoded = new String[14];
        importJobGroup = decodeChars(encodeChars("")); //$NON-NLS-1$
        decoded[0] = decodeChars(encodeChars("")); //$NON-NLS-1$
        decoded[1] = decodeChars(encodeChars("")); //$NON-NLS-1$
        decoded[2] = decodeChars(encodeChars("")); //$NON-NLS-1$
        decoded[3] = decodeChars(encodeChars("")); //$NON-NLS-1$
        decoded[4] = decodeChars(encodeChars("")); //$NON-NLS-1$
        decoded[5] = decodeChars(encodeChars("")); //$NON-NLS-1$
        decoded[6] = decodeChars(encodeChars("")); //$NON-NLS-1$
        decoded[7] = decodeChars(encodeChars("")); //$NON-NLS-1$
        decoded[8] = decodeChars(encodeChars("")); //$NON-NLS-1$
        decoded[9] = decodeChars(encodeChars("")); //$NON-NLS-1$
        decoded[10] = decodeChars(encodeChars("")); //$NON-NLS-1$
        decoded[11] = decodeChars(encodeChars("")); //$NON-NLS-1$
        decoded[12] = decodeChars(encodeChars("")); //$NON-NLS-1$
        decoded[13] = decodeChars(encodeChars("")); //$NON-NLS-1$
        strings = decoded;
    }
 
    public String getServiceName() {
        return strings[2];
    }

    /**
     * A worker is also created here when the settings did not create one but a job is already
     * queued, so queued jobs are processed even with import switched off in the settings.
     */
    public void init(ServerContext serviceHost) throws Exception {
        this.serviceHost = serviceHost;
        instance = this;
        serviceHost.registerHandler(getServiceName(), this);
        
        SettingsListener settingsListener = new SettingsListener();
        ConfigService.registerPropertiesChangeListener(settingsListener);
        initializing = true;
        // Applies the current settings once right away. Because initializing is true, any worker
        // this creates is left unstarted.
        settingsListener.propertiesUpdated();

        JobQueueStore.instance.registerJobListener(importJobGroup, new JobListener() {
            public void jobAvailable() {
                jobAvailableGate.setGreen();
            }
        });

        if (worker == null && JobQueueStore.instance.getNextJob(importJobGroup) != null) {
            startWorker();
        }
        initializing = false;
    }

    /**
     * Launches the thread that init created, if any. A worker created after init was already
     * started by startWorker.
     */
    public void start() throws Exception {
        if (workerThread != null) {
            workerThread.start();
            serviceHost.getErrorLogger().logMessageAt(133, strings[1]);
        }
    }

    /**
     * Turning jobAvailableGate green and interrupting the thread end any wait or sleep, and the
     * red importGate tells an idle worker to return. destroy then waits up to 30 * 1000, in
     * waitGreen's unit, for the worker to turn importGate green.
     */
    public void destroy() throws Exception {
        if (workerThread != null) {
            jobAvailableGate.setGreen();
            importGate.setRed();
            workerThread.interrupt();
            importGate.waitGreen(30 * 1000);
        }
    }

    /**
     * Reacts to configuration changes. validate accepts any configuration without checks.
     */
    private class SettingsListener implements ConfigValidator {
        private static String[] strings = { decodeChars(encodeChars("")), //$NON-NLS-1$
            decodeChars(encodeChars("")), //$NON-NLS-1$
            decodeChars(encodeChars("")), //$NON-NLS-1$
            decodeChars(encodeChars("")), //$NON-NLS-1$
            decodeChars(encodeChars(""))}; //$NON-NLS-1$

        public void validate(TypedProperties config) throws Exception {
        }

        /**
         * When import is enabled, a read-only settings store makes this throw. Otherwise it copies
         * the host, the port (143 if unset) and the SSL flag (false if unset) and makes sure a
         * worker exists. When import is disabled, the earlier values and any running worker are
         * left as they are.
         */
        public void propertiesUpdated() throws Exception {
            imapEnabled = serviceHost.getTypedProperties().isTrueOrDefault(strings[1], false);
            if (imapEnabled) {
                if (serviceHost.getSettings().isReadOnly()) {
                    throw new Exception(strings[3]);
                }
                imapHost = serviceHost.getProperties().getString(strings[0]);
                imapPort = serviceHost.getTypedProperties().getIntDefault(strings[4], 143);
                useSsl = serviceHost.getTypedProperties().isTrueOrDefault(strings[2], false);
                startWorker();
            }
        }

        /**
         * Returns the string's characters unchanged, except that a single character is XORed with
         * 0x6e.
         */
        private static char[] encodeChars(String string) {
            char[] cs = string.toCharArray();
            if (cs.length < 2) {
                cs[0] = (char)(cs[0] ^ 0x6e);
            }
            return cs;
        }

        /**
         * XORs each character with one of five keys picked by its index modulo 5, so index 7 uses
         * 0x04. The result is interned so equal strings share one instance.
         */
        private static String decodeChars(char[] cs) {
            for (int i = 0, l = cs.length; i < l; i++) {
                switch (i % 5) {
                case 0: cs[i] = (char)(cs[i] ^ 0x1b);
                    break;
                case 1: cs[i] = (char)(cs[i] ^ 0x09);
                    break;
                case 2: cs[i] = (char)(cs[i] ^ 0x04);
                    break;
                case 3: cs[i] = (char)(cs[i] ^ 0x1a);
                    break;
                default: cs[i] = (char)(cs[i] ^ 0x6e);
                }
            }
            return new String(cs).intern();
        }
    }

    /**
     * Checks the username/password against the remote IMAP server, creates a
     * local account and then initiates an import.
     * 
     * @param username
     *            remote IMAP username
     * @param password
     *            remote IMAP password
     * @return true if the account was accepted.
     */
    public boolean authenticateAccount(String username, String password) throws Exception {
        // Only a login rejected by the server is caught and answered with false. Any other
        // connection failure is thrown to the caller before any local account exists.
        try {
            Properties properties = new Properties();
            Session session;
            session = null;
            // The SSL flag adds two session properties. The port property is set either way.
            if (useSsl) {
                properties.setProperty(strings[8], strings[4]);
                properties.setProperty(strings[5], strings[3]);
            }
            properties.setProperty(strings[7], Integer.toString(imapPort));
            session = Session.getInstance(properties);
            Store store = session.getStore(strings[6]);
            store.connect(imapHost, imapPort, username, password);
        } catch (AuthenticationFailedException e) {
            Log.logMessageAndError(3, strings[9] + username + strings[10] + imapHost
                + "" + imapPort, e);
            return false;
        }
        
        // Reached only after a successful remote login, so local accounts are created only for
        // credentials the remote server accepted.
        createMailbox(username, password);
        
        String qualifiedName = username;
        // A bare name such as user gets the default domain name appended, so the job names a
        // qualified local account. A name that already contains '@' is used as is.
        if (qualifiedName.indexOf('@') == -1) {
            qualifiedName += "" + Domain.getDefaultDomainName();
        }
        // The job stores the host, port and SSL flag current at this moment, so later settings
        // changes do not affect it.
        queueImportJob(qualifiedName, imapHost, imapPort, username, password, useSsl);
        return true;
    }

    /**
     * Queues an import for an existing local account, qualified as username@domainName, using
     * connection details from the caller rather than from the settings.
     */
    public void scheduleImportJob(UserKey localAccount, String imapHost, int imapPort,
            String remoteUsername, String remotePassword, boolean useSsl) throws Exception {
        String qualifiedName = localAccount.username + '@' + localAccount.domainName;
        queueImportJob(qualifiedName, imapHost, imapPort, remoteUsername, remotePassword, useSsl);
    }

    /**
     * Ensures a worker exists, then adds the job through a task scheduled on the host rather than
     * directly. addJob in turn notifies the group listener, which wakes the worker.
     */
    private void queueImportJob(String qualifiedName, String imapHost, int imapPort,
            String remoteUsername, String remotePassword, boolean useSsl) throws Exception {
        startWorker();
        final ImapImportJob job = new ImapImportJob(qualifiedName, imapHost, imapPort, remoteUsername,
            remotePassword, useSsl);
        serviceHost.scheduleTask(2, new Task() {
            public void execute() throws Exception {
                JobQueueStore.instance.addJob(job);
            }
        }, false);
    }

    /**
     * Splits a user@domain name into a local name and a community id, then creates the user with
     * storage limits taken from the configuration.
     */
    private void createMailbox(String username, String password) throws Exception {
        int branchMode = MailService.branchMode;
        long domainId;
        String[] accountParts;
        
        // A name without '@' gets the default domain id unless branchMode is nonzero.
        if (username.indexOf('@') == -1) {
            domainId = Domain.getDefaultDomainId();
            if (branchMode != 0) {
                accountParts = StringUtils.splitAtFirstIndex(username, '@');
                domainId = serviceHost.getSettings().getCommunityIdByName(accountParts[1]);
                username = accountParts[0];
            }
        } else {
            accountParts = StringUtils.splitAtFirstIndex(username, '@');
            domainId = serviceHost.getSettings().getCommunityIdByName(accountParts[1]);
            username = accountParts[0];
        }
        Community community = serviceHost.getSettings().findCommunityByNameAndId(
            strings[13], domainId);
        
        // The configured size is treated as megabytes, with -1 meaning unset. Example: 50 becomes
        // 50 * 1024 * 1024 = 52428800, and the second limit is 1.2 times that, 62914560.
        double fileSizeMb = serviceHost.getTypedProperties().getSection(strings[12])
            .getLongDefault(strings[11], -1);
        double fileSizeBytes;
        if (fileSizeMb != -1) {
            fileSizeBytes = fileSizeMb * 1024.0 * 1024.0;
        } else {
            fileSizeBytes = fileSizeMb;
        }
        double fileSizeNoBoundaries;
        if (fileSizeBytes == -1) {
            fileSizeNoBoundaries = -1;
            // With branchMode set, -1 * 1.2 = -1.2, and the long cast below truncates that back to
            // -1.
            if (branchMode != 0) {
                fileSizeNoBoundaries = fileSizeBytes * 1.2;
            }
        } else {
            fileSizeNoBoundaries = fileSizeBytes * 1.2;
        }
        
        // Both limits are cast to long here, which drops any fraction.
        serviceHost.getSettings().createUserClass(
            community,
            username, password,
            (long) fileSizeBytes, (long) fileSizeNoBoundaries,
            89L);
    }

    /**
     * Body of the single background thread, which loops until destroy makes it return.
     */
    private class Worker implements Runnable {
        private static String[] strings = { decodeChars(encodeChars("")), //$NON-NLS-1$
            decodeChars(encodeChars("")), //$NON-NLS-1$
            decodeChars(encodeChars("")), //$NON-NLS-1$
            decodeChars(encodeChars("")), //$NON-NLS-1$
            decodeChars(encodeChars("")), //$NON-NLS-1$
            decodeChars(encodeChars("")), decodeChars(encodeChars("")), //$NON-NLS-1$
            decodeChars(encodeChars("")), decodeChars(encodeChars(""))}; //$NON-NLS-1$

        public void run() {
            while (true) {
                Job job = null;
                String remoteUsername = null;
                try {
                    try {
                        serviceHost.setState(2);
                        job = JobQueueStore.instance.getNextJob(strings[5]);
                        if (job != null) {
                            // Wraps the generic job to read the connection details that
                            // queueImportJob stored in its properties.
                            ImapImportJob importJob = new ImapImportJob(job);
                            remoteUsername = importJob.getRemoteUsername();
                            String remotePassword = importJob.getRemotePassword();
                            String imapHost = importJob.getImapServer();
                            int imapPort = importJob.getImapPort();
                            boolean useSsl = importJob.getSSL();
                            UserAccount localAccount = serviceHost.getSettings()
                                .getUserClassByName(importJob.getLocalUserAccount());

                            Log.logLevel(133, strings[3]
                                + localAccount.getQualifiedName() + strings[8] + imapHost + "" + imapPort);
                            // Copies the remote mail into the local account. The message, folder
                            // and error counts are only logged.
                            ImapTransferResults importResults = MailService.instance.imapTransfer(
                                localAccount.getUserKey(), imapHost, imapPort, remoteUsername,
                                remotePassword, useSsl);
                            Log.logLevel(133, strings[2]
                                + localAccount.getQualifiedName() + strings[8] + imapHost + ""
                                + imapPort + strings[1] + importResults.getNumMessages()
                                + strings[7] + importResults.getNumFolders() + strings[0]
                                + importResults.getNumErrors() + strings[6]);
                            JobQueueStore.instance.jobCompleted(job);
                        } else {
                            // With no job queued, services are restarted, then the gate is turned
                            // red and the worker waits up to 120000 for the listener or destroy to
                            // turn it green.
                            serviceHost.restartServices();
                            jobAvailableGate.setRed();
                            jobAvailableGate.waitGreen(120000L);
                            // A green importGate means the wake-up came from a new job or the
                            // timeout, so the loop polls the queue again.
                            if (importGate.isGreen()) {
                                continue;
                            }
                            // destroy() turned the gate red and waits for it to turn green again
                            importGate.setGreen();
                            return;
                        }
                    } catch (Throwable t) {
                        // Any Throwable is logged with the remote username, which is null if the
                        // failure came before it was read. The host is then shut down, and the
                        // loop pauses 60 seconds.
                        Log.logWithCodeAndError(0, 133, strings[4]
                            + remoteUsername + ')', t);
                        try {
                            serviceHost.shutdown();
                        } catch (Exception ex) {
                            Log.logErrorAtLevel(0, ex);
                        }
                        try {
                            // An interrupt from destroy only cuts this pause short.
                            Thread.sleep(60 * 1000);
                        } catch (InterruptedException ex) {
                        }
                        // A failed job is still passed to jobCompleted, just like a successful
                        // one. A failure at this step is only logged.
                        if (job != null) {
                            try {
                                serviceHost.setState(2);
                                JobQueueStore.instance.jobCompleted(job);
                            } catch (Throwable th) {
                                Log.logErrorAtLevel(0, th);
                            }
                        }
                    }
                } finally {
                    // Runs after every pass, including continue and the shutdown return, so
                    // restartServices follows each job, each idle wait and each failure.
                    try {
                        serviceHost.restartServices();
                    } catch (Exception ex) {
                        Log.logErrorAtLevel(0, ex);
                    }
                }
            }
        }

        private static char[] encodeChars(String string) {
            char[] cs = string.toCharArray();
            if (cs.length < 2) {
                cs[0] = (char)(cs[0] ^ 0x2a);
            }
            return cs;
        }

        private static String decodeChars(char[] cs) {
            for (int i = 0, l = cs.length; i < l; i++) {
                switch (i % 5) {
                case 0: cs[i] = (char)(cs[i] ^ 0x42);
                    break;
                case 1: cs[i] = (char)(cs[i] ^ 0x6d);
                    break;
                case 2: cs[i] = (char)(cs[i] ^ 0x08);
                    break;
                case 3: cs[i] = (char)(cs[i] ^ 0x0a);
                    break;
                default: cs[i] = (char)(cs[i] ^ 0x2a);
                }
            }
            return new String(cs).intern();
        }
    }

    /**
     * Creates at most one worker, because worker is never cleared. The thread is a daemon, so it
     * does not keep the JVM alive, and it is started at once except during init.
     */
    private void startWorker() {
        if (worker == null) {
            worker = new Worker();
            workerThread = new Thread(worker, strings[0]);
            workerThread.setDaemon(true);
            if (!initializing) {
                workerThread.start();
                serviceHost.getErrorLogger().logMessageAt(133, strings[1]);
            }
        }
    }

    /**
     * Returns the string's characters unchanged, except that a single character is XORed with
     * 0x63.
     */
    private static char[] encodeChars(String string) {
        char[] cs = string.toCharArray();
        if (cs.length < 2) {
            cs[0] = (char)(cs[0] ^ 0x63);
        }
        return cs;
    }

    /**
     * XORs each character with one of five keys picked by its index modulo 5, so index 6 uses
     * 0x3c, and returns the interned result.
     */
    private static String decodeChars(char[] cs) {
        for (int i = 0, l = cs.length; i < l; i++) {
            switch (i % 5) {
            case 0: cs[i] = (char)(cs[i] ^ 0x1c);
                break;
            case 1: cs[i] = (char)(cs[i] ^ 0x3c);
                break;
            case 2: cs[i] = (char)(cs[i] ^ 0x67);
                break;
            case 3: cs[i] = (char)(cs[i] ^ 0x30);
                break;
            default: cs[i] = (char)(cs[i] ^ 0x63);
            }
        }
        return new String(cs).intern();
    }
}
