package com.welrelor.mail.delivery;

import com.welrelor.util.PropertySource;

import java.io.File;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.internet.InternetHeaders;

public interface MailServer {

  public PropertySource getProperties();

  public String getId();

  /** Used to verify only the name portion of the user@domain of an apparant recipient address */
  public String isValidUserAccount(String user, String domain);

  /** The method that determines whether a user is logged in */
  public boolean auhenticateUser(String user, String password, String realm, String clientIP);
  
  /** remaps an internet address unseen by the outside world to an internet address seen by the outside world */
  public String deAlias(String email, String sendersDomain);

  /** Returns true if the domain is a local domain */
  public boolean isLocalDomain(String domainLc);

  public boolean isLocalAddress(String user, String domain, boolean careAboutDuplicates);

  public String getDefaultDomain();
  
  public void notifyPOP3End(String user, Set outstandingPop3Id);

  public void notifyDirectStore(File file);
  
  public String allowFaxDelivery();

  public boolean allowExternalSend(String externalAddress, String internalAddressCount);

  public String checkSenderIPForImmediateReject(String ip);

  public boolean useVirusScan();

  public String scan(boolean initiatedOutbound, String localFullPathOfFile, String origFileNameFlat, String fromDomain);

  /** return null for test to pass, return the error message for notification to outside world */
  public String checkBody(boolean wasSmtpInbound, String body, String fromDomain);

  public boolean useCheckBody(boolean wasSmtpInbound, String fromDomain);
  
  public boolean allowSSL();

  public Iterator getMailingListAddresses(String mlIn, String domain);

  public String isAuthorizedToSendTo(String sender, String recipient, String mailingListAddress, String domain);

  public String getSentByAuthorizedMeHeader();

  public String filterAddresses(boolean isOutbound, Collection addresses, String domain);

  public String getAllBcc(String address);
  
  public String getApplicationName();
  
  public String getHeaderSafeApplicationName();
  
  public void addAuthenticatedSenderHeader(InternetHeaders ihs, String user);

  public MailingListSettings getMailingListSettings(String mailingListName, String domain);

  public List getInbox(String user) throws Exception;

  public void deletePop3Ids(String user, Collection uids) throws Exception;
  
  /** return the error to send back to them if we don't accept this recipient */
  public String checkRcptTo(InetAddress inbound, String authenticatedLocalUser, String destinationAddr, boolean outOfBandSpecialCaseIgnoreThis);
  
  public void releaseResources();

  public MailFooter getMailFooter(String address);

  public String getCustomMailboxUnknownMessage(String username);

  public void addRecipientToWhitelist(String email, String uid);
}
