/*
 * Delivers a spooled inbound message file to a local user account, using routing header lines near
 * the top of the file that name the return path and one or more recipients. The overrides here
 * supply the target account, a sender tag, a message stream positioned past the routing headers,
 * forwarding-loop detection and a bounce step. loadUser fills the recipient list and the domain
 * fields, so isForwardingLoop and sendBounce depend on it having run first. Both header prefixes
 * are read once from server properties into static fields under a class lock, so every instance
 * shares them. A permanent failure moves the file to the error queue and then bounces the first 2
 * KB of the message to the return path.
 */
package com.welrelor.freedom.account;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.model.Session2;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.ArrayList;

public class DirectInMailTask extends MailProcessor {
    /**
     * A file whose name contains this marker carries a target folder id after it; such files skip
     * clock correction and get a sender tag built from that id.
     */
    public static final String FOLDER_ID_PREFIX = "DESTFOLDERID-";
    /**
     * Holds every address from the recipient header lines, in file order; it is refilled by
     * loadUser and read by isForwardingLoop.
     */
    private ArrayList recipients;
    /**
     * The domain id, domain name and local part are resolved by loadUser; domain and domainId also
     * address the bounce.
     */
    private long domainId;
    private String domain;
    private String localPart;
    /**
     * These fields are shared by all instances and set during construction: the local host name
     * used in bounce text, and the two header prefixes with their cached lengths.
     */
    private static String hostName;
    private static int returnPathPrefixLength;
    private static String returnPathPrefix;
    private static int recipientPrefixLength;
    private static String recipientPrefix;

    /**
     * Maximum number of message characters quoted in a bounce.
     */
    static final int BUFFER_SIZE = 2048;


    /**
     * Returns true only for names without the folder-id marker, so 'msg1' gives true and
     * 'x.DESTFOLDERID-42' gives false.
     */
    protected boolean isClockCorrectionEnabled() {
        return messageFile.getName().indexOf(FOLDER_ID_PREFIX) == -1;
    }

    /**
     * When uncorrected is false, the returned stream is positioned just after the line at which
     * both a return-path line and a recipient line have been seen; when it is true, the raw file
     * stream is returned.
     */
    protected InputStream openMessageStream(boolean uncorrected) throws Exception {
        FileInputStream fis = new FileInputStream(messageFile);
        if (!uncorrected) {
            // skip past the return path and recipient header lines
            boolean foundReturnPath = false;
            boolean foundRecipient = false;
            DataInputStream dis = new DataInputStream(fis);
            try {
                // Loops until each prefix has matched at least once, skipping any other lines
                // before that; if the file ends first, readLine yields null, startsWith throws,
                // and the catch closes the file and rethrows.
                while (!foundReturnPath || !foundRecipient) {
                    String line = dis.readLine();
                    if (line.startsWith(returnPathPrefix))
                        foundReturnPath = true;
                    else if (line.startsWith(recipientPrefix))
                        foundRecipient = true;
                }
            } catch (Exception e) {
                fis.close();
                throw e;
            }
            // The DataInputStream wraps fis, so closing it later closes the file as well.
            return dis;
        } else
            return fis;
    }

    /**
     * Splits the address at the first '@', and when there is none uses the current session user as
     * the domain. It returns true when that domain is a local user domain and its alias resolution
     * of the local part is already one of this message's recipients, either bare or as
     * alias@domain.
     */
    protected boolean isForwardingLoop(String recipientAddress) throws Exception {
        String domain;
        String localPart;
        int atIndex = recipientAddress.indexOf('@');
        if (atIndex == -1) {
            domain = Session2.getCurrentUser();
            localPart = recipientAddress;
        } else {
            domain = recipientAddress.substring(atIndex + 1);
            localPart = recipientAddress.substring(0, atIndex);
        }

        if (services.getSecurityManager().findUserDomainByName(domain) != null) {

            String alias = (String) services.invokeService("MailAlias", "resolveAlias", domain, localPart);

            if (recipients.contains(alias) || recipients.contains(alias + '@' + domain)) {
                //this address is used as a recipient, so this is a forwarding loop
                return true;
            }
        }

        return false;
    }



    /**
     * Builds a bounce that reaches the return path by blind copy, quotes up to BUFFER_SIZE
     * characters following the routing headers, and sends it as postmaster of the recipient
     * domain. Every failure is logged and swallowed, so the caller's move to the error queue
     * stands.
     */
    private void sendBounce() {
        BufferedReader br = null;
        OutputStreamWriter wr = null;
        ServerContext context  = ServiceRegistry.getContext();
        // The status is captured so the finally block calls shutdown on the context only when it
        // was 0 on entry, including on early return or failure.
        int oldStatus = context.getStatus();
        try {
            br = new BufferedReader(new FileReader(messageFile));

            //read until we get the return path and recipient headers
            String incomingSender = null;
            String incomingRecipient = null;


            // Scans until both a return-path line and a recipient line have been seen; reaching
            // end of file first logs the problem and returns without a bounce.
            for(;;) {
                String line = br.readLine();
                if (line == null) {
                    logger.log(140, messageFile.getAbsolutePath()+ ": sender and recipient not found in headers. Bounce message could not be sent.");
                    br.close();
                    return;
                }

                if (line.startsWith(returnPathPrefix)) {
                    incomingSender = line.substring(returnPathPrefixLength).trim();
                } else if (line.startsWith(recipientPrefix)) {
                    incomingRecipient = line.substring(recipientPrefixLength).trim();
                }
                // Breaks at whichever of the two lines comes later, so the quoted text read below
                // starts right after it.
                if (incomingSender != null && incomingRecipient != null) break;
            }
            //read only the first 2 KB of the message

            char[] cb = new char[BUFFER_SIZE];
            int nChars = br.read(cb);
            // read returns -1 at end of file; clamping it to 0 keeps the append below from getting
            // a negative length.
            if (nChars == -1) nChars = 0;
            //close the input stream now to free file resources
            br.close();

            if (incomingSender != null) {
                //construct the message
                MailMessage bounce = new MailMessage("bounce");

                // The bounce comes from the postmaster of the domain that loadUser resolved and
                // goes to the original sender only as BCC.
                bounce.senderAddress = "postmaster@" + domain;
                bounce.bccAddresses = incomingSender;
                bounce.subject = "Mail Delivery Error";
                StringBuffer buf = new StringBuffer();
                buf.append("Hi,\nthis is the ValnoRel mail server at ").append(hostName).append(". ");
                buf.append("Your mail to ").append(incomingRecipient).append(" was undeliverable due to the following reason:\n");
                buf.append(errorMessage).append("\n\nThe first lines of the undelivered message follow:\n\n");
                buf.append(cb, 0, nChars);
                // Ends the text with CRLF, a lone dot and CRLF, which in SMTP marks the end of
                // message data.
                buf.append("\r\n.\r\n");
                bounce.encoding = buf.toString();

                //send the bounce message
                context.handleCode(2);
                MailSender.sendPostmasterMail(bounce, domainId);
                logger.log(140, "The error email has been sent successfully.");

            } else {
                //don't send any message
                logger.log(140, messageFile.getAbsolutePath() + ": Error message without sender, will be deleted!");
            }
        } catch (Throwable e) {
            logger.logToLevels(140, 0, messageFile.getAbsolutePath() + " Exception sending bounce message: ");
            logger.logToLevels(140, 0, e);
            //nothing more can be done about it
        } finally {
            if (oldStatus == 0) {
                try {
                    context.shutdown();
                } catch (Exception e) {
                    logger.log(0, e);
                }
            }

            // br may already be closed at this point; closing it again and any error from doing so
            // are ignored.
            try {
                if (br != null)
                    br.close();
                if (wr != null)
                    wr.close();
            } catch (Exception e1) {
            }
        }
    }


    /**
     * A name with the folder-id marker yields '{ID}' plus everything after the marker, so
     * 'a.DESTFOLDERID-17' gives '{ID}17'; every other name yields 'in'.
     */
    protected String getSenderAddress() throws Exception {
        String fn = messageFile.getName();
        int index = fn.indexOf(FOLDER_ID_PREFIX);
        if (index != -1)
            return "{ID}"+fn.substring(index + FOLDER_ID_PREFIX.length());
        else
            return "in";
    }

    /**
     * Returns the trimmed text after the first line that starts with the return-path prefix, and
     * closes the reader in every case.
     */
    private String readReturnPath() throws Exception {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(messageFile));
            //read until we get the return path header
            String incomingSender;
            String line;
            for(;;) {
                line = br.readLine();
                if (line.startsWith(returnPathPrefix)) {
                    incomingSender = line.substring(returnPathPrefixLength).trim();
                    break;
                }
            }
            return incomingSender;
        } finally {
            try { br.close(); } catch (Exception e) {}
        }

    }

    /**
     * Reads the routing headers to fill recipients, then resolves the first recipient's domain and
     * alias to a user account; an account without the use_email permission causes a
     * LocalizedException.
     */
    protected UserAccount loadUser() throws Exception {
        BufferedReader br = null;
        // The list is recreated on every call, so it never keeps addresses from an earlier load.
        recipients = new ArrayList();
        try {
            br = new BufferedReader(new FileReader(messageFile));
            //read until we get the first recipient header
            String line;
            for(;;) {
                line = br.readLine();
                if (line.startsWith(recipientPrefix))
                    break;
            }
            String incomingRecipient = line.substring(recipientPrefixLength).trim();
            recipients.add(incomingRecipient);

            line = br.readLine();
            // The header block counts as continuing while lines start with either prefix, and the
            // first other line ends collection. For example, Delivered-To: a, Return-Path: s,
            // Delivered-To: b, Subject: x yields [a, b].
            while (line.startsWith(recipientPrefix) ||
                line.startsWith(returnPathPrefix)) {
                if (line.startsWith(recipientPrefix)) {
                    //add this address to the list of recipients of this message
                    String otherRecipient = line.substring(recipientPrefixLength).trim();
                    recipients.add(otherRecipient);
                }
                line = br.readLine();
            }

            int index = incomingRecipient.indexOf('@');
            DomainDao sessionManager = EmbeddedDatabase.getSessionManager();
            // A bare local part such as 'alice' takes the session's current user as both the
            // domain name and the domain id.
            if (index == -1) {
                localPart = incomingRecipient;
                domain = Session2.getCurrentUser();
                domainId = Session2.getCurrentUserId();
            } else {
                localPart = incomingRecipient.substring(0, index);
                domain = incomingRecipient.substring(index + 1);
                // The domain alias is resolved before the id lookup, so the id is looked up for
                // the resolved domain name rather than for the name as written.
                domain = (String) services.invokeService("MailAlias", "resolveDomainAlias", domain);
                domainId = sessionManager.getIdByName(domain);
            }

            // A null alias keeps the original local part.
            String alias = (String)services.invokeService("MailAlias", "resolveAlias", domain, localPart);
            if (alias != null)
                localPart = alias;

            UserAccount userIfExists = sessionManager.findUserByLogin(localPart, domainId);
            if (!userIfExists.hasPermission("use_email"))
                throw new LocalizedException("This account has guest privileges, and cannot receive emails");

            return userIfExists;
        } finally {
            try { br.close(); } catch (Exception e) {}
        }
    }


    /**
     * The bounce is attempted after the base move, and since its failures are swallowed they never
     * undo that move.
     */
    protected void moveToPermanentErrorQueue() {
        super.moveToPermanentErrorQueue();
        sendBounce();
    }

    DirectInMailTask(File messageFile, SpoolPaths spolPaths) throws Exception {
        super(messageFile, spolPaths);
        // The class lock makes concurrent constructors read each prefix property once; the
        // defaults are 'Delivered-To: ' and 'Return-Path: ', and their lengths are cached for the
        // substring calls.
        synchronized (DirectInMailTask.class) {
            if (recipientPrefix == null) {
                recipientPrefix = services.getProperties().getString("Mail.DirectIn.RecipientPrefix", "Delivered-To: ");
                recipientPrefixLength = recipientPrefix.length();
            }
            if (returnPathPrefix == null) {
                returnPathPrefix = services.getProperties().getString("Mail.DirectIn.ReturnPathPrefix", "Return-Path: ");
                returnPathPrefixLength = returnPathPrefix.length();
            }
        }

        // The host name is looked up while it is still null; a lookup failure propagates and fails
        // construction.
        if (hostName == null)
            hostName = InetAddress.getLocalHost().getHostName();
    }
}
