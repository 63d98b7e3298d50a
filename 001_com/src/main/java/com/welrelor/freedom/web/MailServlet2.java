/*
 * Holds the parameter, attribute and action names used by the mail pages, plus a helper that
 * builds recipient lines. init reads the separator characters from the Mail.AddressSeparators
 * property into a static field, and appendAddressesExcept, reached through appendAddresses,
 * depends on that field, so init must run before any address is appended. getHandler returns a new
 * MailServlet built on this servlet on every call.
 */
package com.welrelor.freedom.web;

import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public class MailServlet2
  extends BaseServlet
{
  public static final String viewItemAction2 = "ViewItem";
  public static final String newEmailAccount = "NewEmailAccount";
  public static final String postEmailAccount = "PostEmailAccount";
  public static final String checkEmailAccount = "CheckEmailAccount";
  public static final String deleteEmailAccount = "DeleteEmailAccount";
  public static final String editEmailAccount = "EditEmailAccount";
  public static final String getExternalAccounts = "GetExternalAccounts";
  public static final String listFilters = "ListFilters";
  public static final String deleteFilters = "DeleteFilters";
  public static final String composeFilter = "ComposeFilter";
  public static final String viewFilter = "ViewFilter";
  public static final String updateFilter = "UpdateFilter";
  public static final String deleteFilter = "DeleteFilter";
  public static final String composeFilterMatch = "ComposeFilterMatch";
  public static final String viewFilterMatch = "ViewFilterMatch";
  public static final String updateFilterMatch = "UpdateFilterMatch";
  public static final String deleteFilterMatch = "DeleteFilterMatch";
  public static final String composeFilterAction = "ComposeFilterAction";
  public static final String viewFilterAction = "ViewFilterAction";
  public static final String updateFilterAction = "UpdateFilterAction";
  public static final String deleteFilterAction = "DeleteFilterAction";
  public static final String moveFilterDown = "MoveFilterDown";
  public static final String moveFilterUp = "MoveFilterUp";
  public static final String listAliases = "ListAliases";
  public static final String compose = "Compose";
  public static final String editAlias = "EditAlias";
  public static final String deleteAlias = "DeleteAlias";
  public static final String deleteAliases = "DeleteAliases";
  public static final String updateAlias = "UpdateAlias";
  public static final String importMailFolder = "ImportMailFolder";
  public static final String baseItem = "Base_Item";
  public static final String baseObjects = "Base_Objects";
  public static final String html = "Mail_HTML";
  public static final String isReply = "Mail_IsReply";
  public static final String isForward = "Mail_IsForward";
  public static final String spamFilterId = "Mail_SpamFilterId";
  public static final String emailAccountsCheckNumMessages = "Mail_EmailAccountsCheckNumMessages";
  public static final String emailAccountsCheckHasException = "Mail_EmailAccountsCheckHasException";
  public static final String emailAccountsCheckExceptionMessage = "Mail_EmailAccountsCheckExceptionMessage";
  public static final String dateParam = "date";
  public static final String authorParam = "author";
  public static final String subjectParam = "subject";
  public static final String toParam = "to";
  public static final String markGroupSpam = "MarkGroupSpam";
  public static final String markSpam = "MarkSpam";
  public static final String markNotSpam = "MarkNotSpam";
  public static final String forward = "Forward";
  public static final String save = "Save";
  public static final String editDraft = "EditDraft";
  public static final String sendDraft = "SendDraft";
  public static final String send = "Send";
  public static final String replyAll = "ReplyAll";
  public static final String reply = "Reply";
  public static final String emptyFolder = "EmptyFolder";
  public static final String deleteFolders = "DeleteFolders";
  public static final String moveFolders = "MoveFolders";
  public static final String markGroupUnread = "MarkGroupUnread";
  public static final String markGroupRead = "MarkGroupRead";
  public static final String deleteGroup = "DeleteGroup";
  public static final String deleteAction = "Delete";
  public static final String mailSignature = "Mail_Signature";
  public static final String from = "From";
  public static final String to = "To";
  public static final String cc = "Cc";
  public static final String bcc = "Bcc";
  public static final String subject = "Subject";
  public static final String body = "Body";
  public static final String matchTo = "MatchTo";
  public static final String matchFrom = "MatchFrom";
  public static final String matchSubject = "MatchSubject";
  public static final String matchBody = "MatchBody";
  public static final String searchDate1 = "SearchDate1";
  public static final String matchDate1 = "MatchDate1";
  public static final String searchDate2 = "SearchDate2";
  public static final String matchDate2 = "MatchDate2";
  /**
   * Paging and selection parameter names, in the same order as ContactServlet's attributeKeys
   * without AttachmentsKey.
   */
  public static final String defaultParams[] = {
                                                   "IDFolder", "IDItem", 
                                                   "SortField", "SortDir", "BlockSize", "BlockStart" };
  
  /**
   * One shared Integer 0 returned by getZero, so callers get the same instance instead of boxing a
   * new one.
   */
  private static Integer zero = new Integer(0);
  /**
   * Each character acts as a separator, and the first character is also the one written between
   * appended addresses.
   */
  private static String addressSeparators;
  public static final String folderId = "IDFolder";
  public static final String itemId = "IDItem";
  public static final String emailAccountId = "IDEmailAccount";
  public static final String folderDestId = "IDFolderDest";
  public static final String filterName = "FilterName";
  public static final String filterAction = "FilterAction";
  public static final String filterDestination = "FilterDestination";
  public static final String filterActionParam1 = "FilterActionParam1";
  public static final String filterActionParam2 = "FilterActionParam2";
  public static final String filterStopProcessing = "FilterStopProcessing";
  public static final String filterMatchType = "FilterMatchType";
  public static final String filterMatchText = "FilterMatchText";
  public static final String aliasName = "AliasName";
  public static final String aliasValue = "AliasValue";
  public static String servletName;
  
  /**
   * Static entry point that lets package code reach the private instance helper through an
   * explicit servlet.
   */
  static String appendAddresses(MailServlet2 servlet, String line, String text, String accountName)
  {
    return servlet.appendAddressesExcept(line, text, accountName);
  }
  
  static Integer getZero()
  {
    return zero;
  }
  
  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    servletName = config.getServletName();
    // appendAddressesExcept writes the first character of this value, so the property must hold at
    // least one separator.
    addressSeparators = serviceLocator.getProperties().getProperty("Mail.AddressSeparators");
  }
  
  /**
   * Returns the trimmed text between '<' and the next '>', so "Name <x>" gives "x". Without '<',
   * or without a closing '>', the whole input is returned trimmed, so "<x" stays "<x".
   */
  private String extractAddress(String address)
  {
    String addr = null;
    int index = address.indexOf("<");
    if (index >= 0) {
      addr = address.substring(index + 1).trim();
      index = addr.indexOf(">");
      if (index >= 0) {
        addr = addr.substring(0, index).trim();
      }
      else {
        addr = address.trim();
      }
    } else {
      addr = address.trim();
    }
    return addr;
  }
  
  /**
   * Appends to line each address token whose extracted address differs from accountName by exact,
   * case-sensitive comparison. With separators ",;", line "" and text "A <a>, B <b>" for account
   * "a", the first token is dropped and the result is "B <b>"; with line "X" it would be "X, B
   * <b>".
   */
  private String appendAddressesExcept(String line, String text, String accountName)
  {
    // A null text returns line unchanged, without trimming.
    if (text == null)
      return line;
    StringBuffer newText = new StringBuffer(line);
    // StringTokenizer skips empty tokens, so repeated separators add nothing.
    StringTokenizer tokens = new StringTokenizer(text, addressSeparators);
    while (tokens.hasMoreElements()) {
      String mail = tokens.nextToken();
      
      String addr = extractAddress(mail);
      
      if (!(addr.equals(accountName))) {
        // No separator is written when line is empty, and the final trim removes the leading space
        // left before the first address.
        if (newText.length() != 0)
          newText.append(addressSeparators.charAt(0));
        newText.append(" ").append(mail.trim());
      }
    }
    return newText.toString().trim();
  }
  
  protected BasePage getHandler()
  {
    return new MailServlet(this);
  }
}
