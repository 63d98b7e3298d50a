/*
 * Registers a new community with its first user from a POST form, then creates shared resources
 * for them and returns an HTML page. init picks a settings source, either a properties file named
 * by an init parameter or the servlet's own init parameters, and loads templates, quotas and
 * branding into fields. doPost validates the request parameters, creates the community and then
 * the account through the server context, and calls createUserFolders to make a message board,
 * calendar, contacts folder and file folder. On success the success template is rendered; on any
 * exception the queue is stopped and the error template is rendered, and either page is written in
 * a finally block.
 */
package com.welrelor.freedom.servlet;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.FileFolderDatum;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserRegistrationException;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.FileProperties;
import com.welrelor.util.ServletProperties;
import com.welrelor.util.TemplateRenderer;
import com.welrelor.util.TypedProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccountSetupServlet
  extends HttpServlet
{
  /**
   * Text read from servlet-context resources in init, with each resource path taken from settings;
   * doPost renders successTemplate and errorTemplate.
   */
  private String bootstrapUrl;
  private String successTemplate;
  private String contactsTemplate;
  private String errorTemplate;
  private String siteName;
  private String brandName;
  /**
   * Quotas read as longs in init: ownerQuota and folderQuota go to createUserAccount, while
   * messageQuota and calendarQuota go to createCommunity.
   */
  private long ownerQuota;
  private long folderQuota;
  private long messageQuota;
  private long calendarQuota;
  /**
   * Source of every configuration value; setRequired(true) is called on it before any value is
   * read.
   */
  private TypedProperties settings;
  /**
   * Taken from RuntimeState in init, and init fails when it is null, so later code logs through it
   * without a null check.
   */
  private AbstractLogger logger;
  
  @Override
  public void init(ServletConfig paramServletConfig)
    throws ServletException
  {
    // The superclass call keeps the config, so getServletConfig and related calls still work after
    // this override.
    super.init(paramServletConfig);
    try
    {
      // When this init parameter is absent, settings come from a file whose path is another init
      // parameter; otherwise the init parameters themselves are the settings.
      if (paramServletConfig.getInitParameter(encodedStrings[34]) == null)
      {
        String str = paramServletConfig.getInitParameter(encodedStrings[44]);
        if (str == null) {
          // Without a file path there is no settings source, so init stops here, and the catch
          // below turns this into a ServletException.
          throw new Exception(encodedStrings[33]);
        }
        settings = new FileProperties(str);
        // The file-based settings are kept unless opaqueCounter is set
        if (ResourceServlet.opaqueCounter != 0)
        {
          TNode.enabled = !TNode.enabled;
          settings = new ServletProperties(paramServletConfig);
        }
      }
      else
      {
        settings = new ServletProperties(paramServletConfig);
      }
      settings.setRequired(true);
      logger = RuntimeState.getSettings();
      if (logger == null) {
        throw new Exception(encodedStrings[19]);
      }
    }
    catch (Exception localException1)
    {
      // The logger may not exist yet at this point, so the trace goes to standard error before the
      // failure is rethrown.
      localException1.printStackTrace();
      
      // Throwing ServletException from init keeps the container from putting the servlet into
      // service.
      throw new ServletException(localException1.getMessage());
    }
    try
    {
      ServletContext localServletContext = paramServletConfig.getServletContext();
      
      // Each setting names a resource path, and ResourceReader loads that resource's contents
      // through the servlet context.
      bootstrapUrl = ResourceReader.readResource(localServletContext, settings.getString(encodedStrings[38]));
      
      successTemplate = ResourceReader.readResource(localServletContext, settings.getString(encodedStrings[42]));
      
      contactsTemplate = ResourceReader.readResource(localServletContext, settings.getString(encodedStrings[39]));
      
      errorTemplate = ResourceReader.readResource(localServletContext, settings.getString(encodedStrings[37]));
      
      ownerQuota = settings.getLong(encodedStrings[45]);
      folderQuota = settings.getLong(encodedStrings[36]);
      messageQuota = settings.getLong(encodedStrings[32]);
      
      calendarQuota = settings.getLong(encodedStrings[41]);
      
      brandName = settings.getString(encodedStrings[40]);
      siteName = settings.getString(encodedStrings[43]);
      


      // This message is logged only once every value above has loaded without an exception.
      logger.logMessageAt(1, encodedStrings[35]);
    }
    catch (Exception localException2)
    {
      // By this point the logger is known to be non-null, so failures are logged before being
      // wrapped and rethrown.
      logger.logErrorAt(0, localException2);
      
      throw new ServletException(localException2.getMessage());
    }
  }
  
  public void doPost(HttpServletRequest paramHttpServletRequest, HttpServletResponse paramHttpServletResponse)
    throws ServletException, IOException
  {
    // These are declared outside the try so the catch can echo the names back and the finally can
    // write page.
    String page = null;
    String communityName = null;
    String errorMessage = null;
    String userName = null;
    try
    {
      paramHttpServletResponse.setContentType(encodedStrings[31]);
      
      ServerContext localServerContext = RuntimeState.getService();
      if (localServerContext == null) {
        throw new Exception(encodedStrings[19]);
      }
      DatabaseManager.getHandler();
      



      // Parameters are checked in order, and the first one missing throws
      // UserRegistrationException, which the catch shows with its own message.
      userName = paramHttpServletRequest.getParameter(encodedStrings[23]);
      if ((userName == null) || (userName.length() == 0)) {
        throw new UserRegistrationException(encodedStrings[21]);
      }
      String password = paramHttpServletRequest.getParameter(encodedStrings[29]);
      if ((password == null) || (password.length() == 0)) {
        throw new UserRegistrationException(encodedStrings[20]);
      }
      // Unlike the other required parameters, this one only has to be present; an empty value
      // passes.
      String str7 = paramHttpServletRequest.getParameter(encodedStrings[30]);
      if (str7 == null) {
        throw new UserRegistrationException(encodedStrings[15]);
      }
      communityName = paramHttpServletRequest.getParameter(encodedStrings[27]);
      if ((communityName == null) || (communityName.length() < 1)) {
        throw new UserRegistrationException(encodedStrings[22]);
      }
      // flushQueue(2) runs before each create call, and the queue is later either resumed on
      // success or stopped in the catch.
      DatabaseManager.flushQueue(2);
      
      Domain localDomain = Domain.getDefaultDomain();
      // A user name equal to the community name is rejected before anything has been created.
      if (userName.equals(communityName)) {
        throw new UserRegistrationException(encodedStrings[26]);
      }
      String description = paramHttpServletRequest.getParameter(encodedStrings[17]);
      
      // The community is created in the default domain, with 0 as its fourth argument and the
      // message and calendar quotas from init.
      Community localCommunity = localServerContext.getSettings().createCommunity(localDomain, communityName, description, 0L, messageQuota, calendarQuota);
      








      DatabaseManager.flushQueue(2);
      


      int i = 89;
      UserAccount localUserAccount = localServerContext.getSettings().createUserAccount(localCommunity, userName, password, ownerQuota, folderQuota, i);
      










      // The account exists before writeValues and folder setup run; if either throws, this method
      // does not remove the community or account created above.
      localCommunity.writeValues(localUserAccount);
      

      createUserFolders(localUserAccount, localCommunity);
      

      // Values that come from the request or from stored data pass through escapeHtml, while the
      // branding values from settings are inserted as they are.
      Hashtable localHashtable = new Hashtable();
      localHashtable.put(encodedStrings[18], brandName);
      localHashtable.put(encodedStrings[25], siteName);
      
      localHashtable.put(encodedStrings[23], escapeHtml(localUserAccount.getUserName()));
      




      localHashtable.put(encodedStrings[16], escapeHtml(localUserAccount.getContactEmail()));
      







      localHashtable.put(encodedStrings[27], escapeHtml(localCommunity.getCommunityName()));
      page = TemplateRenderer.render(successTemplate, localHashtable);
      


      // The queue is resumed only on this success path; every failure reaches stopQueue in the
      // catch instead.
      DatabaseManager.resumeQueue();
    }
    catch (Exception localException)
    {
      try
      {
        // A failure of stopQueue is logged and swallowed so that the error page is still produced.
        DatabaseManager.stopQueue();
      }
      catch (Exception localException2)
      {
        logger.logErrorAt(0, localException2);
      }
      // UserRegistrationException and LogicException count as user errors and show their own
      // message; any other exception is logged at level 0 and gets a generic message from the
      // table.
      boolean userError = (localException instanceof UserRegistrationException) || (localException instanceof LogicException);
      if (!userError)
      {
        logger.logErrorAt(0, localException);
        
        errorMessage = encodedStrings[28];
      }
      // With opaqueCounter set, other errors are also reported with their own message
      if (userError || ResourceServlet.opaqueCounter != 0)
      {
        logger.logErrorAt(2, localException);
        
        errorMessage = localException.getMessage();
      }
      // Names are added only if they were read before the failure; for example, a missing password
      // leaves communityName null, so only the user name is echoed.
      HashMap localMap = new HashMap();
      localMap.put(encodedStrings[18], brandName);
      localMap.put(encodedStrings[25], siteName);
      localMap.put(encodedStrings[24], escapeHtml(errorMessage));
      if (userName != null) {
        localMap.put(encodedStrings[23], escapeHtml(userName));
      }
      if (communityName != null) {
        localMap.put(encodedStrings[27], escapeHtml(communityName));
      }
      page = TemplateRenderer.render(errorTemplate, localMap);
    }
    finally
    {
      // The finally block writes whatever page holds, which is the success page if the try
      // finished and the error page otherwise.
      ServletOutputStream localServletOutputStream = paramHttpServletResponse.getOutputStream();
      localServletOutputStream.print(page);
    }
  }
  
  /**
   * Creates four resources for the new user, each named from the community name plus a suffix from
   * the table and each created through a server-context call keyed by two table entries. Every
   * resource gets a ShareData entry whose ACLs are built from one list of allowed ids, which holds
   * only the new community's id. Throws on any failure, leaving doPost to report it.
   */
  private void createUserFolders(UserAccount paramUserAccount, Community paramCommunity)
    throws Exception
  {
    UserKey localUserKey = paramUserAccount.getUserKey();
    
    String str1 = paramCommunity.getCommunityName();
    
    String[] arrayOfString = { str1 };
    



    ServerContext localServerContext = RuntimeState.getService();
    
    MessageBoardDatum localMessageBoardDatum = new MessageBoardDatum(str1 + encodedStrings[4]);
    
    ShareData[] arrayOfShareData = new ShareData[1];
    arrayOfShareData[0] = new ShareData();
    
    arrayOfShareData[0].shareName = (str1 + encodedStrings[4]);
    
    // The new community's id is the only id in the list that the ACLs allow.
    long[] arrayOfLong1 = { paramCommunity.getId() };
    
    ACLDatum localACLDatum1 = new ACLDatum();
    localACLDatum1.setAllowedCommunityIds(arrayOfLong1);
    arrayOfShareData[0].setACL(1, localACLDatum1);
    
    // The copy constructor gives slot 2 its own ACL object with the same allowed community ids as
    // slot 1.
    ACLDatum localACLDatum2 = new ACLDatum(localACLDatum1);
    arrayOfShareData[0].setACL(2, localACLDatum2);
    
    localMessageBoardDatum.getShareSettings().shareData = arrayOfShareData;
    // The message board is created for the new user's key, carrying the share data attached to it
    // above.
    localServerContext.invokeWithTwoArgs(encodedStrings[8], 
      encodedStrings[7], localUserKey, localMessageBoardDatum);
    



    // The calendar is named with its own suffix, and its share settings receive the
    // arrayOfShareData1 array.
    CalendarDatum localCalendarDatum = new CalendarDatum(str1 + encodedStrings[1]);
    
    ShareData[] arrayOfShareData1 = new ShareData[1];
    arrayOfShareData1[0] = new ShareData();
    
    arrayOfShareData1[0].shareName = (str1 + encodedStrings[1]);
    

    ACLDatum localACLDatum3 = new ACLDatum(localACLDatum2);
    arrayOfShareData[0].setACL(2, localACLDatum3);
    
    ACLDatum localACLDatum4 = new ACLDatum(localACLDatum3);
    arrayOfShareData[0].setACL(1, localACLDatum4);
    
    ACLDatum localACLDatum5 = new ACLDatum(localACLDatum4);
    arrayOfShareData[0].setACL(4, localACLDatum5);
    
    localCalendarDatum.getShareSettings().shareData = arrayOfShareData1;
    localServerContext.invokeWithTwoArgs(encodedStrings[14], encodedStrings[0], localUserKey, localCalendarDatum);
    




















    // First the user's existing contacts folder is fetched, and its id is passed on in a
    // one-element array when the community contacts folder is created.
    ContactsFolderDatum localContactsFolderDatum1 = (ContactsFolderDatum)localServerContext.invokeWithArg(encodedStrings[5], 
      encodedStrings[2], localUserKey);
    
    long[] arrayOfLong2 = { localContactsFolderDatum1.getId() };
    
    ContactsFolderDatum localContactsFolderDatum2 = new ContactsFolderDatum(str1 + encodedStrings[11]);
    
    arrayOfShareData1 = new ShareData[1];
    arrayOfShareData1[0] = new ShareData();
    arrayOfShareData1[0].shareName = (str1 + encodedStrings[11]);
    ACLDatum localACLDatum6 = new ACLDatum(localACLDatum5);
    arrayOfShareData[0].setACL(2, localACLDatum6);
    ACLDatum localACLDatum7 = new ACLDatum(localACLDatum6);
    arrayOfShareData[0].setACL(1, localACLDatum7);
    ACLDatum localACLDatum8 = new ACLDatum(localACLDatum7);
    arrayOfShareData[0].setACL(4, localACLDatum8);
    ACLDatum localACLDatum9 = new ACLDatum(localACLDatum8);
    arrayOfShareData[0].setACL(3, localACLDatum9);
    localContactsFolderDatum2.getShareSettings().shareData = arrayOfShareData1;
    
    localServerContext.invokeWithThreeArgs(encodedStrings[5], encodedStrings[9], 
      localUserKey, arrayOfLong2, localContactsFolderDatum2);
    


















    // The file folder is created by a call that returns it, because its file path is needed for
    // the share call below.
    FileFolderDatum localFileFolderDatum = (FileFolderDatum)localServerContext.invokeWithTwoArgs(encodedStrings[13], 
      encodedStrings[10], localUserKey, str1 + encodedStrings[3]);
    

    // This share entry is built on its own rather than in an array and is passed together with the
    // folder path.
    ShareData localShareData = new ShareData();
    localShareData.shareName = (str1 + encodedStrings[3]);
    
    ACLDatum localACLDatum10 = new ACLDatum(localACLDatum9);
    localShareData.setACL(1, localACLDatum10);
    ACLDatum localACLDatum11 = new ACLDatum(localACLDatum10);
    localShareData.setACL(2, localACLDatum11);
    
    localServerContext.invokeWithThreeArgs(encodedStrings[6], encodedStrings[12], 
      localUserKey, localFileFolderDatum.getFilePath(), localShareData);
  }
  
  /**
   * Replaces the five HTML-special characters with entities, so a<b & "c" becomes a&lt;b &amp;
   * &quot;c&quot;; a null input returns null. The builder starts at the input's length and grows
   * as entities are added.
   */
  private static String escapeHtml(String paramString)
  {
    if (paramString == null) {
      return null;
    }
    StringBuilder localStringBuilder = new StringBuilder(paramString.length());
    for (int i = 0; i < paramString.length(); i++)
    {
      char c = paramString.charAt(i);
      switch (c)
      {
      case '<': localStringBuilder.append("&lt;"); break;
      case '>': localStringBuilder.append("&gt;"); break;
      case '&': localStringBuilder.append("&amp;"); break;
      case '"': localStringBuilder.append("&quot;"); break;
      case '\'': localStringBuilder.append("&#39;"); break;
      default: localStringBuilder.append(c);
      }
    }
    return localStringBuilder.toString();
  }
  
  // First step of decoding the string table: single-character strings get an extra XOR
  private static char[] toXorChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length < 2) {
      // Only a one-character string gets this extra XOR with 0x18, applied before the per-position
      // keys.
      arrayOfChar[0] = ((char)(arrayOfChar[0] ^ 0x18));
    }
    return arrayOfChar;
  }
  
  // Second step: XOR each character with a key chosen by its position
  private static String xorDecode(char[] paramArrayOfChar)
  {
    for (int i = 0; i < paramArrayOfChar.length; i++) {
      // The keys cycle every five characters: position 0 uses 28 and position 7 uses xorKeys[2],
      // which is 2.
      paramArrayOfChar[i] = ((char)(paramArrayOfChar[i] ^ xorKeys[(i % 5)]));
    }
    // Interning makes equal results share one String instance.
    return new String(paramArrayOfChar).intern();
  }
  
  private static final int[] xorKeys = { 28, 107, 2, 62, 24 };
  /**
   * Each entry is filled during class initialization by passing its literal through toXorChars and
   * then xorDecode; other code uses entries only by index, as setting keys, parameter names,
   * template keys, call names and messages.
   */
  private static String[] encodedStrings = {
    xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")),
    xorDecode(toXorChars("")) };
}
