/*
 * Declares the request parameter names, session keys and action names used by the contact pages,
 * and getHandler returns a new ContactHandler on each call. getPersonalId caches the user's
 * personal contact id in the session, and init records the servlet name in a static field.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.UserEntry;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

public class ContactServlet
  extends BaseServlet
{
  public static final String[] attributeKeys = { "IDFolder", "IDItem", 
    "SortField", "SortDir", "BlockSize", "BlockStart", "AttachmentsKey" };
  /**
   * Same session key that getPersonalId reads and writes as a literal, so both ways of storing the
   * personal id share one entry.
   */
  public static final String personalIdKey = "Contact_PersonalID";
  public static final String matchName = "MatchName";
  public static final String matchCompany = "MatchCompany";
  public static final String matchNotes = "MatchNotes";
  public static final String matchEmail = "MatchEmail";
  public static final String matchAddress = "MatchAddress";
  public static final String matchDepartment = "MatchDepartment";
  public static final String matchCustom1 = "MatchCustom1";
  public static final String matchCustom2 = "MatchCustom2";
  public static final String matchCustom3 = "MatchCustom3";
  public static final String matchCustom4 = "MatchCustom4";
  public static final String searchBaseFolderId = "SearchBaseFolderID";
  public static final String first = "first";
  public static final String last = "last";
  public static final String company = "company";
  public static final String searchFilter = "SearchFilter";
  public static final String mailToSelected = "MailToSelected";
  public static final String mailCcSelected = "MailCcSelected";
  public static final String mailBccSelected = "MailBccSelected";
  public static final String importOutlookAction = "ImportOutlook";
  public static final String editPersonalAction = "EditPersonal";
  public static final String updateContactAction = "UpdateContact";
  public static final String composeContactAction = "ComposeContact";
  public static String servletName;
  static final String serviceName = "ContactsService";
  
  public static long getPersonalId(HttpSession session)
    throws Exception
  {
    // The id is looked up once per session: the first call asks ContactsService for the personal
    // contact using the session's Base_UserKey, and later calls read the stored Long.
    Long id = (Long)session.getAttribute("Contact_PersonalID");
    if (id == null) {
      Contact contact = (Contact)serviceLocator.invokeService("ContactsService", "getPersonalContact", (UserEntry)session
        .getAttribute("Base_UserKey"));
      
      id = new Long(contact.getContent());
      session.setAttribute("Contact_PersonalID", id);
    }
    return id.longValue();
  }
  
  public void init(ServletConfig config)
    throws ServletException
  {
    super.init(config);
    // The name is static, so each init overwrites it and all instances share the last value.
    servletName = config.getServletName();
  }
  
  protected BasePage getHandler()
  {
    return new ContactHandler(this);
  }
}
