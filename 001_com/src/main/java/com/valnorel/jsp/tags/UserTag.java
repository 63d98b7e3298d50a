/*
 * Publishes one user, taken from the Base_Item attribute as a Contact2, as user_ page attributes
 * for the tag body. These cover account fields, the user's class name and id, new, manager and
 * admin flags, name parts from an optional contact, and delete, edit and update links. Attribute
 * names are written as literal strings.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.Contact2;
import com.welrelor.freedom.model.UserPermissions;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.CommunityManagerServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/*
* Pick up user information
*/
public class UserTag extends TagSupport
  {
  public int doStartTag() throws JspException
    {
    try
      {
      Contact2 user = (Contact2) pageContext.findAttribute("Base_Item");
      // This attribute may be absent, and the name fields below then fall back to empty strings.
      com.welrelor.freedom.model.Contact userContact = (com.welrelor.freedom.model.Contact) pageContext.findAttribute("UserManager_usercontact");
      pageContext.setAttribute("user_id", new Long(user.getId()));
      pageContext.setAttribute("user_username", user.getName2());
      // These values come from getters whose names differ from the attributes: diskquota from
      // getLastContact, diskusage from getBirthday and password from getEmail.
      pageContext.setAttribute("user_diskquota", new Long(user.getLastContact()));
      pageContext.setAttribute("user_diskusage", new Long(user.getBirthday()));
      pageContext.setAttribute("user_password", user.getEmail());
      // The class is looked up from the domain id and the record type, not read from the user
      // itself.
      UserPermissions c = ServiceRegistry.getContext().getDomainDao().findByCommunityAndId(user.getLastSeen(), user.getRecordType());
      // If the lookup yields null, calling resolveName fails, and the failure is reported as a
      // JspTagException.
      pageContext.setAttribute("user_classname", c.resolveName(BaseServlet.getBundleCode(pageContext.getSession())));
      pageContext.setAttribute("user_classid", new Long(c.getId()));
      // getJoined is passed to Date(long), so its value is taken as milliseconds since the epoch.
      pageContext.setAttribute("user_lastlogindate", new Date(user.getJoined()));
      // A user id of 0 marks the user as new.
      Boolean isNew = new Boolean(user.getId() == 0);
      pageContext.setAttribute("user_isnew", isNew);
      // user_ismanager is taken from isStarred.
      pageContext.setAttribute("user_ismanager", new Boolean(user.isStarred()));
      pageContext.setAttribute("user_isadmin", new Boolean(user.isAdmin()));
      String first;
      String middle;
      String last;
      if (userContact == null)
        {
        first = "";
        middle = "";
        last = "";
        }
      else
        {
        first = userContact.getAttribute("first");
        middle = userContact.getAttribute("middle");
        last = userContact.getAttribute("last");
        }
      pageContext.setAttribute("user_first",  first);
      pageContext.setAttribute("user_middle", middle);
      pageContext.setAttribute("user_last",   last);

      // The builder is reused for all three links, and only Action changes between buildUrl calls.
      // Each link therefore keeps the servlet, the retained list parameters and IDItem.
      ServletUrlBuilder bld = new WapUrlBuilder(this, pageContext);
      bld.setServletName(CommunityManagerServlet.servletName);
      bld.retainParameters(CommunityManagerServlet.listParams);
      bld.setParameter("IDItem", Long.toString(user.getId()));
      bld.setParameter("Action", "DeleteUser");
      pageContext.setAttribute("user_linkdelete", bld.buildUrl());
      bld.setParameter("Action", "EditItem");
      pageContext.setAttribute("user_linkedit", bld.buildUrl());
      bld.setParameter("Action", "UpdateUser");
      pageContext.setAttribute("user_linkupdate", bld.buildUrl());
      return EVAL_BODY_INCLUDE;
      }
    catch (Throwable ex)
      {
      LeveledLogger.getInstance().log(0, ex);
      throw new JspTagException("userTag: "+ex.getMessage());
      }
    }
  }
