/*
 * Declares the services the mail code expects from the program that embeds it; nothing here has a
 * body. MailServer keeps the one implementation passed to its constructor and forwards property
 * reads, local-address checks, the default domain and the scanning switch to it, and ReportMailer
 * reads the application name and the id through it.
 */
package com.welrelor.mail.delivery;

import com.welrelor.util.TypedProperties;

import java.io.File;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.internet.InternetHeaders;

public interface MailServerHost {

    /**
     * MailServer's constructor takes every setting from this, and MailServer.getProperties returns
     * it unchanged.
     */
    public TypedProperties getProperties();

    /**
     * ReportMailer passes this value into the Envelope of each report it stores.
     */
    public String getId();

    public String isValidUserAccount(String userName, String domain);

    public String auhenticateUser(String login, String password, String server,
            String ticket);

    public String deAlias(String recpt, String region);

    public boolean isLocalDomain(String domainName);

    /**
     * MailServer.isLocalAddress passes its three arguments here unchanged.
     */
    public boolean isLocalAddress(String server, String localPart, boolean b);

    /**
     * MailServer.getDefaultDomain returns this, and ReportMailer appends it to a fixed prefix to
     * form a report's From address.
     */
    public String getDefaultDomain();

    public void notifyPOP3End(String string, Set ids);

    public void notifyDirectStore(File file);

    public String allowFaxDelivery();

    public boolean allowExternalSend(String remoteIp, String localIp);

    public String checkSenderIPForImmediateReject(String ip);

    public String checkSenderIPForRejectAfterMailFromWhenNotAuthorizedToRelay(
            String ip);

    /**
     * Returned directly by MailServer.isVirusScanningEnabled.
     */
    public boolean useVirusScanOrFiltering();

    public String scan(String msgid, String from, String to);

    public String filterAttachment(boolean async, String msgid, String from, String to);

    public String filterBody(boolean async, String msgid, String from);

    public boolean useCheckBody(String ip);

    public boolean isLicensed();

    public Iterator getMailingListAddresses(String listName, String domain);

    public String isAuthorizedToSendTo(String from, String to, String ticket,
            String user);

    public String getSentByAuthorizedMeHeader();

    public String filterAddresses(boolean resend_for_list_or_bcc,
            Collection out_addr, String filename);

    public String getAllBcc(String fromaddr);

    /**
     * ReportMailer places this in the first line of each report body.
     */
    public String getApplicationName();

    public String getHeaderSafeApplicationName();

    public void addAuthenticatedSenderHeader(InternetHeaders headers, String user);

    public void removeAuthenticatedSenderHeaders(InternetHeaders headers);

    public void addAuthorizedIPHeader(InternetHeaders headers, String ip);

    public void removeAuthorizedIPHeaders(InternetHeaders headers);

    public MailingListSettings getMailingListSettings(String listName, String domain);

    public List getInbox(String user) throws Exception;

    public void deletePop3Ids(String user, Collection ids) throws Exception;

public String checkRcptTo(InetAddress ip, String sender, String recipient, boolean ms) ;

    public void releaseResources();

    public MailFooter getMailFooter(String username);

    public String getCustomMailboxUnknownMessage(String user);

    public void addRecipientToWhitelist(String from, String to);

    public boolean sendBounceOnNormalError();

    public boolean isAddressToBeForcedToLocalDelivery(String region);

    SmtpForwardingRule getSmtpForwardingRule(String domain,String account) throws Exception;

}
