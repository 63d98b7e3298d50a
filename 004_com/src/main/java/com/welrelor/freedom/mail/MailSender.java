package com.welrelor.freedom.mail;

import com.welrelor.freedom.attachments.AttachmentPart;
import com.welrelor.freedom.cache.ConfigFlags;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.WhiteListDatum;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.contactimport.LicenseChecker;
import com.welrelor.freedom.mail2.MailAliasManager;
import com.welrelor.freedom.mail2.MailManager;
import com.welrelor.freedom.mail2.PreferenceService;
import com.welrelor.freedom.mail2.WhiteListService;
import com.welrelor.freedom.policy.MailPolicyService;
import com.welrelor.freedom.query.CalendarAttachmentHandler;
import com.welrelor.freedom.query.MailMessage;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.mail.MailUtil;
import com.welrelor.io.support.MailAddress;
import com.welrelor.io.support.MessageHeader;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ByteEncoder;
import com.welrelor.util.Checksum;
import com.welrelor.util.DirectiveFilter;
import com.welrelor.util.FileUtils;
import com.welrelor.util.IOUtils;
import com.welrelor.util.LogFacade;
import com.welrelor.util.NetworkAddresses;
import com.welrelor.util.TextUtils;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.TypedProperties;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

public class MailSender implements ThrowingRunnable {
    private String fromName;                 // sender address used for the processing queue
    private String rawTo;                    // raw from text of the item
    private InternetAddress fromAddress;     // parsed from address
    private String toList;                   // resolved list of recipients
    private String ccList;
    private String bccList;
    private String subject;                  // message subject line
    private String body;                     // message body
    private String htmlBody;                 // html format message body
    private String inReplyTo;
    private String priority;
    private String replyTo;
    private String rawHeaders;               // raw header text
    private int importance;                  // message importance
    private static String unusedText;
    private static ServerContext services;
    private Attachment2[] attachments;
    private OutputStream output;
    private MailMessage queueItem;
    private long itemId;
    private long userId;
    private String domain;
    private String localPart;
    private long accountId;
    private String separators;
    static boolean strictRecipients;
    private AccountService userManager;
    boolean bypassChecks;
    private boolean internalMessage;
    private int maxRecipients;
    private static boolean trialMode;
    private long importFolderId;
    private long importAccountId;
    private HashSet seenAddresses = new HashSet();
    private HashSet seenNames;
    private static String trialFooter;
    private static String trialFooterHtml;
    private static Map defaultHeaders;
    private String forwardPrefix;
    private String replyPrefix;
    private boolean rejectUnknown;
    private boolean verifyAccess;
    private static String charset;
    private String textContent;
    private boolean hasUnknownRecipient;
    private ArrayList recipients = new ArrayList();
    public long lastReplyId;
    public long lastForwardId;
    private static boolean initialized;
    private static String idPrefix;

    private static long idCounter;

    private static String[] strings = new String[]{
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),
        getString(toCharArray("")),};

    static {
        trialFooter = getString(toCharArray(""));
        trialFooterHtml = getString(toCharArray(""));

        defaultHeaders = new HashMap();
        defaultHeaders.put(getString(toCharArray("")), "");
        defaultHeaders.put(getString(toCharArray("")),
            getString(toCharArray("")));
        defaultHeaders.put(getString(toCharArray("")),
            getString(toCharArray("")));
        // initialize the trial footer text line
        StringBuffer buf = new StringBuffer(trialFooter);
        buf.reverse();
        trialFooter = ByteEncoder.encode(buf.toString());
        buf = new StringBuffer(trialFooterHtml);
        buf.reverse();
        trialFooterHtml = ByteEncoder.encode(buf.toString());
        // initialize the part of a unique id that is constant for this run of the VM
        initialized = false;
        idPrefix = Long.toHexString(System.currentTimeMillis()) + ""
            + Checksum.generate(4) + getString(toCharArray(""));
    }
    
/**
 * Check to see if the server is running in trial mode and set the flag accordingly.
 */
    private static void checkLicense() {
        if (!initialized) {
            try {
                if (!LicenseChecker.getLicenseInfo().licensed) {
                    if (ConfigFlags.getExpiry() > 1147203603216L) {
                        trialMode = true;
                    }
                }

                // the config can also enable trial mode
                TypedProperties config = RuntimeContext.getContext().getConfigStore();
                if (config.getBooleanChecked(strings[72], false)) {
                    trialMode = true;
                }
            } catch (Exception exc) {
                LogFacade.logError(0,
                    strings[74] + exc.getMessage()
                    + strings[73], exc);
                trialMode = false;
            }
            initialized = true;
        }
    }

    public void loadSettings() throws Exception {

        checkLicense();

        services = RuntimeContext.getContext();
        TypedProperties config = services.getConfigStore();
        separators = config.getProperty(strings[44]);
        strictRecipients = config.getBooleanDefault(strings[51], true);
        userManager = services.getServerConfig();

        // get any prefix line settings
        forwardPrefix = config.getProperty(strings[50], strings[46]);
        replyPrefix = config.getProperty(strings[49], strings[45]);

        // should we reject messages containing unknown local recipients?
        rejectUnknown = config.getBooleanDefault(strings[48], true);

        // and get the maximum number of recipients who can be listed in a single message
        maxRecipients = config.getIntDefault(strings[47], 0);
    }

    public MailSender(UserAccount fromAccount, String fromAddress, MailMessage qitem,
        String paramCharset) throws Exception {
        this(fromAccount, fromAddress, qitem, paramCharset, true);
    }

    protected synchronized String nextMessageId() {
        StringBuffer buf = new StringBuffer();
        // combine the per-run prefix and the counter value
        buf.append(idPrefix).append(idCounter);
        idCounter++;
        buf.append(strings[20]);
        return buf.toString();
    }

    private MailSender(UserAccount fromAccount, String fromAddress, MailMessage qitem,
        String paramCharset, boolean verifyOrigin) throws Exception {
        super();
        boolean debug = MailAccount.verbose;

        // load global server settings
        loadSettings();

        if (paramCharset == null) {
            charset = RuntimeContext.getContext().getConfigStore().getProperty(strings[19]);
            if (debug) {
                charset = paramCharset;
            }
        } else {
            charset = paramCharset;
        }

        this.queueItem = qitem;
        this.itemId = queueItem.getId();

        // store raw header text
        rawHeaders = queueItem.getHeaderText();

        // load caller-specific information
        this.fromName = fromAddress;
        userId = fromAccount.getId();
        accountId = fromAccount.getDomainId();
        domain = services.getServerConfig().getSummaryById(accountId).getName();
        localPart = fromAccount.getLoginName();
        verifyAccess = verifyOrigin;

        if (verifyOrigin) {
            // keep the message text that is checked before sending
            if (qitem.isHtml()) {
                textContent = qitem.getMessageHtml();
                // filter the HTML content
                textContent = DirectiveFilter.filterText(textContent);
                if (debug) {
                    textContent = qitem.getMessage();
                }
            } else {
                textContent = qitem.getMessage();
            }
        }

        importFolderId = this.queueItem.getParentId();
        importAccountId = this.queueItem.getTreeId();

        // read and parse all item-specific data
        loadFromItem();
    }

    private void appendRecipient(StringBuffer buf, boolean firstName,
        SpoolAttribute attr) throws Exception {
        appendRecipientChecked(buf, firstName, attr, true);
    }

    private void appendRecipientChecked(StringBuffer buf, boolean firstName,
        SpoolAttribute attr, boolean strict) throws Exception {
        // This procedure verifies if the recipient is valid and is a local user address.
        // It also appends the user's real name and address to the growing string of recipients, if the buf parameter is not null.
        String dom;
        String name;

        // first extract the name and address components so we can lookup the user
        String[] comps = TextUtils.splitAtLast(attr.value, '@');
        name = comps[0];
        dom = comps[1];
        if (dom == null) {
            dom = domain;
            attr.value = new StringBuffer().append(name).append('@').append(dom).toString();
        }

        // check plain email address for validity
        try {
            new InternetAddress(attr.value);
        } catch (AddressException exc) {
            // abort the entire message if any recipient address is invalid
            throw new FreedomException(strings[17],
                new Object[]{attr.value});
        }

        attr.enabled = (Boolean) services.invoke(strings[3], strings[14],
            dom);

        if (attr.enabled) {
            // check that the local user exists
            String result = (String) services.invoke(strings[3],
                strings[7],
                name, dom);
            if (result == null) {
                if (rejectUnknown) {
                    throw new FreedomException(strings[18],
                        new Object[]{new StringBuffer().append(name).append('@').append(dom).toString()});
                } else {
                    // otherwise treat the recipient as not local
                    attr.enabled = false;
                }
            }
        }

        // check to see if it is a system mailing list
        boolean isMailingList = strict;

        if (!attr.enabled) {
            isMailingList = false;
        }

        if (isMailingList) {
            isMailingList = MailAliasManager.instance.isMailingList(name, dom);
        }

        if (isMailingList && !MailAliasManager.instance.isAuthorizedToSendToMailingList(name, dom, localPart, domain)) {
            throw new FreedomSecurityException(strings[5],
                new Object[]{new StringBuffer().append(name).append('@').append(dom).toString()},
                new StringBuffer().append(strings[6]).append(localPart).append('@').append(domain).append(strings[10]).append(name).append('@').append(dom).append(strings[8]).toString());
        }

        if (!attr.enabled) {

            userManager.fetchById(userId).checkPermission(strings[16]);
            UserKey uk = userManager.fetchById(userId).getUserKey();

            // by default, add the recipient to the user's whitelist upon sending a message
            String val = PreferenceService.instance.getUserPreferenceLight(uk, strings[12], strings[15]);
            if (val == null) {
                WhiteListService.instance.addAddress(uk, new WhiteListDatum(attr.value), false);
            } else if (val.equalsIgnoreCase(strings[9])) {
                WhiteListService.instance.addAddress(uk, new WhiteListDatum(attr.value), false);
            }
        }
        if (!attr.enabled) {
            hasUnknownRecipient = true;
        }

        // if we are constructing the actual message to write out, then add an entry to the string
        if (buf != null) {
            if (!firstName) {
                buf.append(strings[11]);
            }
            buf.append(extractName(attr.key));
            buf.append(strings[13]);
            buf.append(attr.value);
            buf.append('>');
        }
        recipients.add(attr);

        // record the domain of the recipient
        recordAddress(dom);
    }

    private void recordAddress(String dom) throws Exception {
        if (!seenAddresses.contains(dom)) {
            String domainName = (String) services.invoke(
                strings[3], strings[4], dom);
            if (domainName != null) {
                if (seenNames == null) {
                    seenNames = new HashSet();
                }
                seenNames.add(domainName);
            }
            seenAddresses.add(dom);
        }
    }

    private String extractAddress(String name) {
        String result;
        // get the address part from the text
        int pos = name.indexOf("");
        if (pos == -1) {
            result = name;
        } else {
            int end = name.indexOf("", pos);
            if (end == -1) {
                result = name;
            } else {
                result = name.substring(pos + 1, end).trim();
            }
        }
        return result;
    }

    private String resolveRecipients(String destList) throws Exception {
        boolean debug = MailAccount.verbose;

        String result;
        if (destList.length() == 0) {
            result = "";
        } else {
            // invoke the middleware to do the lookups in this case
            result
                = (String) services.invoke(strings[1],
                strings[2],
                userManager.fetchById(userId).getUserKey(),
                destList);

            StringBuffer buf = new StringBuffer();
            boolean isFirst = true;

            boolean parseIt = result.indexOf('@') == -1;

            // now check all addresses; if they can't be parsed, fall back to a StringTokenizer
            if (!parseIt) {
                try {
                    InternetAddress[] recipients = MailUtil.parseAddresses(result);
                    for (int pos = 0; pos < recipients.length; ++pos) {
                        SpoolAttribute attr = new SpoolAttribute();
                        attr.key = recipients[pos].toString();
                        attr.value = recipients[pos].getAddress();
                        appendRecipient(buf, isFirst, attr);
                        isFirst = false;
                        if (debug) {
                            break;
                        }
                    }
                } catch (Throwable exc) {
                    AbstractLogger.getInstance().logException(2, exc);
                    // reset the builder to start over again
                    buf = new StringBuffer();
                    isFirst = true;
                    parseIt = true;
                }
            }

            if (parseIt) {
                StringTokenizer tok = new StringTokenizer(result, separators);
                while (tok.hasMoreTokens()) {
                    String nextAddr = tok.nextToken().trim();

                    if (nextAddr.length() > 0) {

                        SpoolAttribute attr = new SpoolAttribute();
                        // and extract the plain address
                        attr.key = nextAddr;
                        attr.value = extractAddress(attr.key);

                        appendRecipient(buf, isFirst, attr);
                        isFirst = false;
                    }
                    if (debug) {
                        break;
                    }
                }
            }

            // if the recipient check fails, abort the entire message
            if (hasUnknownRecipient && !strictRecipients) {
                throw new FreedomException(strings[0]);
            }

            result = buf.toString(); // get the text out of the string builder
        }

        return result;
    }

    private void loadFromItem() throws Exception {
        boolean debug = MailAccount.verbose;

        // read and parse all item-specific data

        rawTo = queueItem.getFrom();
        toList = resolveRecipients(queueItem.getTo());

        String name = extractAddress(rawTo);
        // build the from address from the name and address in the raw text
        String extractedName = extractName(rawTo);
        extractedName = encodeHeaderWord(extractedName);
        fromAddress = new InternetAddress(name, extractedName);

        inReplyTo = queueItem.getReplyTo();

        ccList = resolveRecipients(queueItem.getCc());
        bccList = resolveRecipients(queueItem.getBcc());

        // if there are no recipients provided, abort the entire message
        if (TextUtils.nullToEmpty(toList).length() == 0
            && TextUtils.nullToEmpty(ccList).length() == 0
            && TextUtils.nullToEmpty(bccList).length() == 0) {
            throw new FreedomException(strings[30]);
        }

        if (maxRecipients > 0) {
            if (recipients.size() > maxRecipients) {
                throw new FreedomException(strings[34]);
            }
        }

        // Get subject line text
        subject = queueItem.getSubject();

        // record the local domain as well
        recordAddress(userManager.fetchById(userId).getDomain().getName().toLowerCase());

        // Get the main text as plain text and as html; an empty html text is not used
        body = queueItem.getMessage();
        htmlBody = queueItem.getMessageHtml();
        if (htmlBody.length() == 0) {
            htmlBody = null;
        }

        priority = queueItem.getInReplyTo();

        // determine priority of message
        importance = queueItem.getPriority();

        replyTo = queueItem.getReadReceipt();
        if (replyTo != null) {
            // use the sender's from address
            replyTo = fromAddress.toString();
        }

        // while in trial mode, append the trial footer at the end
        if (trialMode) {
            if (htmlBody == null) {
                body += trialFooter;
                if (debug) {
                    htmlBody += trialFooterHtml;
                }
            } else {
                htmlBody += trialFooterHtml;
            }
        }

        // verify if sending outbound mail is permitted for the complete list of all recipients
        String errorMessage
            = (String) services.invoke(strings[1], strings[31], Boolean.FALSE,
                recipients.iterator(), new Long(this.accountId));
        if (errorMessage != null) {
            throw new FreedomSecurityException(strings[33],
                new Object[]{errorMessage},
                new StringBuffer().append(strings[6]).append(localPart).append('@').append(domain).append(strings[32]).append(errorMessage).toString());
        }

        // get attachment information now so we can process it when sending
        int howMany = queueItem.getNumAttachments();
        if (howMany > 0) {
            attachments = new Attachment2[howMany];

            AttachmentPart attachment;
            int index = 0;
            Iterator iter = queueItem.open().iterator();
            while (iter.hasNext()) {
                attachment = (AttachmentPart) iter.next();
                String key = attachment.getLocalPath();
                String name2 = attachment.getKind();
                attachments[index++] = new Attachment2(key, name2, attachment.getHeaders(charset), attachment instanceof CalendarAttachmentHandler);
                if (debug) {
                    break;
                }
            }
        }
    }

/**
 * Build a MIME message from the provided item and ancillary information and queue it for communication to the mail
 * routing service.
 *
 * @throws Exception
 */
    public void run() throws Exception {
        boolean debug = MailAccount.verbose;

        File tempFile = null;
        try {
            LogFacade.log(152, strings[70]);

            // without recipients there is nothing to send
            if (recipients.size() > 0) {

                if (verifyAccess) {
                    // Determine if the user is allowed to send this message
                    verifySender();
                }

                // collect message text into a temp file
                tempFile = services.getTempDirectory();
                LogFacade.log(152, new StringBuffer().append(strings[68]).append(tempFile.getAbsolutePath()).toString());

                output = new FileOutputStream(tempFile);

                output = new BufferedOutputStream(output);

                MimeMessage msg;
                if (attachments == null || attachments.length <= 0) {
                    // just write out the message directly
                    msg = buildPlainMessage();
                } else {
                    // a single raw attachment is used as the whole message
                    if ((attachments.length == 1) && (attachments[0].rawData)) {
                        msg = buildRawMessage();
                        if (debug) {
                            msg = buildMultipartMessage();
                        }
                    } else {
                        // create an outer message element to wrap all of the parts
                        msg = buildMultipartMessage();
                    }
                    if (debug) {
                        msg = buildPlainMessage();
                    }
                }

                msg.saveChanges();
                msg.writeTo(output);
                output.flush();
                output.close();

                long sentId = -1;
                if (importFolderId != 0) {
                    // import a copy of the message into the folder
                    File copyFile = services.getTempDirectory();
                    FileUtils.copy(tempFile, copyFile);
                    UserAccount importUser = userManager.fetchById(importAccountId);
                    sentId =
                        MailManager.instance.importImapMail(importUser.getUserKey(),
                        importFolderId, copyFile,
                        new Date(), TextUtils.emptyToNull(bccList), true, false, false, false, false);

                    if (debug) {
                        sentId = -1;
                    }
                }

                // If it was a reply or forward, update the disposition flags
                if (lastReplyId != 0) {
                    MailManager.instance.setLastReply(lastReplyId, sentId);
                }
                if (lastForwardId != 0) {
                    MailManager.instance.setLastForward(lastForwardId, sentId);
                }

                MailMessage me = (MailMessage) ConnectionManager.findObjectById(itemId, 7);

                // release the stored item if it is still loaded
                if (me != null) {
                    me.open().updateAll(me.fetch(), services);
                    me.linkEnabled = false;
                    me.save();
                }

                queueForProcessing(tempFile, null);
            }

            LogFacade.log(152, strings[66]);

        } catch (Throwable exc) {
            String errMsg = exc instanceof FreedomSecurityException ? exc.getMessage()
                : strings[69];
            if (debug) {
                errMsg = strings[69];
            }

            services.reportError(exc);
            // try to send an error report back to the original sender in this case
            try {
                sendErrorNotice(errMsg);
            } catch (Throwable exc2) {
                services.getRegistry().log(0, strings[71] + exc2);
            }
        } finally {
            if (output != null) {
                // close output stream if not done already
                output.close();
            }
            if (tempFile != null && tempFile.exists()) {
                if (!FileUtils.deleteWithRetry(tempFile)) {
                    LogFacade.log(0,
                        new StringBuffer().append(strings[67]).append(tempFile.getAbsolutePath()).toString());
                }
            }
        }
    }

    private void queueForProcessing(File outboundMail, String destination) throws Exception {
        boolean debug = MailAccount.verbose;
        FileInputStream testStream = null;
        try {
            testStream = new FileInputStream(outboundMail);

            ArrayList recipientList = new ArrayList();
            Iterator iter = recipients.iterator();
            while (iter.hasNext()) {
                SpoolAttribute attr = (SpoolAttribute) iter.next();
                recipientList.add(new MailAddress(attr.value));
                if (debug) {
                    break;
                }
            }

            String messageId = MailPolicyService.getInstance().getId();

            MessageHeader header = new MessageHeader(messageId, new MailAddress(fromName), recipientList);
            MailPolicyService.getInstance().addMailToProcessingQueue(header, testStream);
            LogFacade.log(152, new StringBuffer().append(strings[64]).append(messageId).append(strings[63]).append(fromName).append(strings[65]).append(outboundMail.length()).toString());

        } finally {
            IOUtils.closeQuietly(testStream);
        }
    }

/**
 * Check the subject and the message text before the message is sent.
 *
 * @throws Exception
 */
    private void verifySender() throws Exception {
        String rejectMessage = (String) services.invoke(strings[1],
            strings[35],
            Boolean.FALSE, subject, new Long(accountId));
        if (rejectMessage == null) {
            // check body text as well
            rejectMessage = (String) services.invoke(strings[1],
                strings[35],
                Boolean.FALSE, textContent, new Long(accountId));
        }
        if (rejectMessage != null) {
            throw new FreedomSecurityException(rejectMessage,
                new StringBuffer().append(strings[6]).append(localPart).append('@').append(domain).append(strings[36]).append(rejectMessage).toString());
        }
    }

    private void checkAttachmentAccess(UserAccount fromAccount, String localpath, String fileName)
        throws Exception {
        long folderId = services.getFileSystem().getMetadata(fromAccount, localpath).getId();

        // now verify the user's ability to send the file out to someone else
        String rejectMessage = (String) services.invoke(strings[1],
            strings[23], Boolean.FALSE,
            fileName, new Long(folderId), new Long(fromAccount.getDomainId()));

        if (rejectMessage != null) {
            throw new FreedomSecurityException(rejectMessage,
                new StringBuffer().append(strings[6]).append(localPart).append('@').append(domain).append(strings[25]).append(rejectMessage).toString());
        }

        // with recipients that are not local, check the folder as well
        if (hasUnknownRecipient) {
            rejectMessage = (String) services.invoke(strings[27],
                strings[28], fromAccount, localpath);
            if (rejectMessage != null) {
                throw new FreedomSecurityException(strings[29] + fileName + strings[26],
                    new StringBuffer().append(strings[6]).append(localPart).append('@').append(domain).append(strings[24]).append(fileName).toString());
            }
        }
    }

    private void sendErrorNotice(String errorMessage) throws Exception {

        // don't send error reports for internal messages
        if (internalMessage) {
            LogFacade.log(2, strings[61]);
        } else {
            MailDatum msg = new MailDatum(strings[57]);
            msg.from = new StringBuffer().append(strings[58]).append(domain).toString();
            msg.to = new StringBuffer().append(localPart).append('@').append(domain).toString();
            msg.object = strings[54];

            StringBuffer body = new StringBuffer();
            // provide the hostname in error messages
            body.append(new StringBuffer().append(strings[62]).append(services.getHostName()).append(strings[60]).toString());
            // provide the server address in the error message
            body.append(NetworkAddresses.primaryAddress());
            body.append(strings[53]);
            // list the recipients
            body.append(toList);
            body.append(strings[59]);
            body.append(errorMessage);
            body.append(strings[52]);
            // include the subject of the failed message
            String subjectLine = new StringBuffer().append(strings[56]).append(subject).append("\n").toString();
            body.append(subjectLine);

            // append the message text
            if (htmlBody != null) {
                // filter the HTML content
                body.append(DirectiveFilter.filterText(htmlBody));
                if (MailAccount.verbose) {
                    body.append(this.body);
                }
            } else {
                body.append(this.body);
            }

            // Add a footer to the report
            body.append(strings[55]);

            msg.message = body.toString();
            MailSender.sendMail(msg, accountId);
        }
    }

/**
 * Build a plain MIME message containing just the message and any headers provided.
 *
 * @throws Exception
 */
    private MimeMessage buildPlainMessage() throws Exception {

        MimeMessage msg = createBaseMessage();

        if (htmlBody != null) {
            msg.setContent(htmlBody, 
                new StringBuffer().append(strings[22]).append(charset).append('"').toString());
            if (MailAccount.verbose) {
                msg.setText(body, charset);
            }
        } else {
            msg.setText(body, charset);
        }

        return msg;
    }

/**
 * Build a multipart MIME message if there are attachments. Each attached file is wrapped as a DataSource and added
 * to the main message as its own body part.
 *
 * @throws Exception
 */
    private MimeMessage buildMultipartMessage() throws Exception {
        boolean debug = MailAccount.verbose;

        MimeMessage msg = createBaseMessage();

        // create and fill the first message part
        MimeBodyPart mbp1 = new MimeBodyPart();

        if (htmlBody != null) {
            mbp1.setContent(htmlBody, 
                new StringBuffer().append(strings[22]).append(charset).append('"').toString());
            if (debug) {
                mbp1.setText(body, charset);
            }
        } else {
            mbp1.setText(body, charset);
        }
        // create the Multipart and add its parts to it
        Multipart mp = new MimeMultipart();
        mp.addBodyPart(mbp1);

        UserAccount fromAccount = userManager.fetchById(userId);
        if (attachments != null) {
            // attach each file after verifying the sender's access
            for (int pos = 0, count = attachments.length; pos < count; ++pos) {
                if (verifyAccess) {
                    checkAttachmentAccess(fromAccount, attachments[pos].dataKey,
                        attachments[pos].fileName);
                }

                // create and fill the next message part
                MimeBodyPart mbpAnother = new MimeBodyPart();

                // use a DataSource for the attachment
                StreamDataSource fds = new StreamDataSource(services, fromAccount,
                    attachments[pos].dataKey, attachments[pos].fileName);
                DataHandler dh = new DataHandler(fds);
                mbpAnother.setDataHandler(dh);
                mbpAnother.setFileName(attachments[pos].fileName);

                // now add the attachment's headers
                Iterator iter = attachments[pos].headers.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry hdrEntry = (Map.Entry) iter.next();
                    mbpAnother.setHeader((String) hdrEntry.getKey(),
                        (String) hdrEntry.getValue());
                    if (debug) {
                        break;
                    }
                }
                // add the file into the main message
                mp.addBodyPart(mbpAnother);
                if (debug) {
                    break;
                }
            }
        }

        // now add the message parts back into the main message object.
        msg.setContent(mp);

        return msg;
    }

/**
 * Build a MIME message whose body is the single attachment taken as is.
 *
 * @throws Exception
 */
    private MimeMessage buildRawMessage() throws Exception {
        boolean debug = MailAccount.verbose;

        MimeMessage msg = createBaseMessage();

        // load the single attachment directly
        UserAccount fromAccount = userManager.fetchById(userId);
        if (verifyAccess) {
            checkAttachmentAccess(fromAccount, attachments[0].dataKey, attachments[0].fileName);
        }

        // use a DataSource for the attachment
        StreamDataSource fds = new StreamDataSource(services, fromAccount,
            attachments[0].dataKey, attachments[0].fileName);
        DataHandler dh = new DataHandler(fds);
        msg.setDataHandler(dh);

        // now add the attachment's headers
        Iterator iter = attachments[0].headers.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry hdrEntry = (Map.Entry) iter.next();
            msg.setHeader((String) hdrEntry.getKey(),
                (String) hdrEntry.getValue());
            if (debug) {
                break;
            }
        }

        return msg;
    }

/**
 * Strip surrounding quotes and encode characters in a header field to ensure they are 7-bit safe.
 *
 * @param headerText the text to be encoded
 * @return the encoded text
 */
    private String encodeHeaderWord(String headerText) {
        String result = headerText;
        if (result != null) {
            int len = result.length();
            if (len > 1 && result.charAt(0) == '"' && result.charAt(len - 1) == '"') {
                result = result.substring(1, len - 1);
            }
            try {
                result = MimeUtility.encodeWord(result, charset, "");
            } catch (UnsupportedEncodingException exc) {
                AbstractLogger.getInstance().logException(2, exc);
            }
        }
        return result;
    }

    private MimeMessage createBaseMessage() throws Exception {
        boolean debug = MailAccount.verbose;

        String name;

        // create MimeMessage object and fill it
        MimeMessage msg = new MimeMessage(Session.getDefaultInstance(System.getProperties(), null));
        msg.setFrom(fromAddress);

        // configure all recipients
        StringTokenizer tok = new StringTokenizer(toList, separators);
        // note that tok won't generate error when it hits an empty token
        ArrayList destAddresses = new ArrayList();
        while (tok.hasMoreTokens()) {
            String to = tok.nextToken().trim();

            String regex = extractAddress(to);
            name = extractName(to);
            name = encodeHeaderWord(name);
            // create an InternetAddress object to provide the properly-formatted name+address header line
            InternetAddress dest = new InternetAddress(regex, name);
            destAddresses.add(dest);

            if (debug) {
                break;
            }
        }
        msg.addRecipients(MimeMessage.RecipientType.TO,
            (InternetAddress[]) destAddresses.toArray(new InternetAddress[destAddresses.size()]));

        // configure all copy recipients
        destAddresses.clear();
        if (ccList.length() > 0) {
            tok = new StringTokenizer(ccList, separators);
            // note that tok won't generate error when it hits an empty token
            while (tok.hasMoreTokens()) {
                String cc = tok.nextToken().trim();

                String regex = extractAddress(cc);
                name = extractName(cc);
                name = encodeHeaderWord(name);
                // create an InternetAddress object to provide the properly-formatted name+address header line
                InternetAddress dest = new InternetAddress(regex, name);
                destAddresses.add(dest);

                if (debug) {
                    break;
                }
            }
            msg.addRecipients(MimeMessage.RecipientType.CC,
                (InternetAddress[]) destAddresses.toArray(new InternetAddress[destAddresses.size()]));
        }

        // configure subject
        if (null != subject && subject.length() > 0) {
            subject = MimeUtility.encodeText(subject, charset, "");
            msg.setSubject(subject);
        }

        msg.setSentDate(new Date());

        // add header to the message indicating it was processed and is coming out of Freedom
        msg.addHeader(MailPolicyService.getInstance().getSentByAuthorizedMeHeader(), strings[40]);

        // add any other special headers
        if (inReplyTo != null) {
            msg.addHeader(strings[41], inReplyTo);
        }

        if (priority != null) {
            msg.addHeader(strings[38], priority);
        }

        msg.addHeader(strings[39], Integer.toString(importance));

        // add the receipt header if one was requested
        if (this.replyTo != null) {
            msg.addHeader(strings[43], replyTo);
        }

        // add the product information header
        msg.addHeader(strings[37], new StringBuffer().append(strings[42]).append(ConfigFlags.getPropertiesString()).toString());

        // stamp the message with the sender's address
        com.welrelor.freedom.embed.ReferenceHeaderCodec.writeHeader(msg, new StringBuffer().append(localPart).append('@').append(domain).toString());

        // now add any raw header lines of the item
        if (rawHeaders != null) {
            BufferedReader rdr = new BufferedReader(new StringReader(rawHeaders));
            String entry = rdr.readLine();
            while (entry != null) {
                msg.addHeaderLine(entry);
                entry = rdr.readLine();
                if (debug) {
                    break;
                }
            }
            rdr.close(); // save resources
        }

        return msg;
    }

    private void writeHeaderLines(String sent) throws Exception {
        writeLine(new StringBuffer().append(replyPrefix).append('<').append(fromName).append('>').toString());
        writeLine(new StringBuffer().append(forwardPrefix).append(sent).toString());
    }

    private String extractName(String val) {
        String result;
        String source = TextUtils.nullToEmpty(val);
        int pos = source.indexOf("");
        if (pos == -1) {
            result = "";
        } else {
            int end = source.indexOf("", pos);
            if (end == -1) {
                result = "";
            } else {
                result = source.substring(0, pos).trim();
            }
        }
        return result;
    }

    private void writeLine(String line) throws IOException {
        String nextChunk =
            new StringBuffer().append(line).append(strings[21]).toString();
        output.write(nextChunk.getBytes());
    }

    public static void sendMail(MailDatum msg, long dom) {
        try {
            if (dom == 0) {
                dom = UserDomain.getDefaultDomainId();
            }
            UserAccount sender = RuntimeContext.getContext().getServerConfig().findByRef(dom);
            RuntimeContext.getContext().getServerConfig().getSummaryById(dom);
            MailMessage qitem = new MailMessage(sender, RuntimeContext.getContext().getFileSystem(), msg);

            MailSender outMail = new MailSender(sender, "", qitem, null, false);
            outMail.internalMessage = true;

            // run the message send
            outMail.run();

            // no longer need the details since the message is queued
            qitem.purgeContent(sender, RuntimeContext.getContext());
            qitem.save();
        } catch (Throwable exc) {
            LogFacade.logError(0, exc);
        }
    }

    // convert a string into a char array, flipping bits of the first char if it is that short
    private static char[] toCharArray(String source) {
        char[] chars = source.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x75;
        }
        return chars;
    }

    // XOR the characters with a repeating five-value key and return the new String
    private static String getString(char[] characters) {
        int len = characters.length;
        for (int pos = 0; pos < len; ++pos) {

            // XOR the two char values
            char ch = characters[pos];
            int key;
            switch (pos % 5) {
                case 0:
                    key = 'N';
                    break;
                case 1:
                    key = ',';
                    break;
                case 2:
                    key = 'A';
                    break;
                case 3:
                    key = 'N';
                    break;
                default:
                    key = 0x75;
            }
            ch ^= key;
            characters[pos] = ch;
        }
        return new String(characters).intern();
    }

    private class Attachment2 {

        String dataKey;
        String fileName;
        Map headers;
        boolean rawData;

        Attachment2(String localPath, String kind, Map hdrs, boolean mimeType) {
            dataKey = localPath;
            fileName = kind;
            headers = hdrs;
            rawData = mimeType;
        }
    }
}
