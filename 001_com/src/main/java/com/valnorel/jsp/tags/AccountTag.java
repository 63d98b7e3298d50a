/*
 * Copies the logged-in user's identity, roles, login times and quota figures from session
 * attributes into page-scoped account_* attributes, then builds the account navigation links with
 * one reused WapUrlBuilder. The attribute names and value types must match what AccountTei
 * declares, or the JSP scripting variables will not resolve. Any exception is printed and rethrown
 * as a JspException, which stops the tag.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.AccountStatus;
import com.welrelor.freedom.web.ContactServlet;
import com.welrelor.freedom.web.HomeServlet;
import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.ServletUrlBuilder;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class AccountTag extends TagSupport {

	public int doStartTag() throws JspException {
		try {
			// Session values are read without null checks: missing String and Boolean values
			// simply pass through as null, but AccountStatus and the previous login time are
			// dereferenced below and throw when absent.
			String username = (String) super.pageContext.getSession()
					.getAttribute("Base_UserName");
			String domainname = (String) super.pageContext.getSession()
					.getAttribute("Base_DomainName");
			String fullname = (String) super.pageContext.getSession()
					.getAttribute("Base_FullName");
			Boolean isadmin = (Boolean) super.pageContext.getSession()
					.getAttribute("Base_IsAdmin");
			Boolean issuperadmin = (Boolean) super.pageContext.getSession()
					.getAttribute("Base_IsSuperAdmin");
			Boolean ismanager = (Boolean) super.pageContext.getSession()
					.getAttribute("Base_IsManager");
			Date logintime = (Date) super.pageContext.getSession()
					.getAttribute("Home_LoginTime");
			Date lastlogintime = (Date) super.pageContext.getSession()
					.getAttribute("Home_PreviousLoginTime");
			AccountStatus attribute = (AccountStatus) super.pageContext
					.getSession().getAttribute("Home_AccountStatus");

			super.pageContext.setAttribute("account_username", username);
			super.pageContext.setAttribute("account_communityname",
					attribute.statusText);
			super.pageContext.setAttribute("account_domainname", domainname);
			super.pageContext.setAttribute("account_fullname", fullname);
			super.pageContext.setAttribute("account_isadmin", isadmin);
			super.pageContext.setAttribute("account_issuperadmin", issuperadmin);
			super.pageContext.setAttribute("account_ismanager", ismanager);
			super.pageContext.setAttribute("account_isdefaultcommunity",
					new Boolean(attribute.online));
			// A previous login earlier than the fixed threshold of 31536000000 ms after the epoch
			// counts as a first login; for example, a stored Date(0) gives true, and any time at
			// or past the threshold gives false.
			super.pageContext.setAttribute("account_isfirstlogin",
					new Boolean(lastlogintime.getTime() < 31536000000l));
			super.pageContext.setAttribute("account_lastpasswordchangedate",
					new Date(attribute.sentCount)); //accounttei.java - PASSWORD_CHANGED
			super.pageContext.setAttribute("account_previouslogindate",
					lastlogintime);
			super.pageContext.setAttribute("account_logindate", logintime);

			// The four quota figures come from AccountStatus counters and are boxed as Long,
			// matching the java.lang.Long types that AccountTei declares.
			super.pageContext.setAttribute("account_diskusage", new Long(
					attribute.lastError));
			super.pageContext.setAttribute("account_diskquota", new Long(
					attribute.lastCheck));
			super.pageContext.setAttribute("account_communitydiskusage",
					new Long(attribute.quotaUsed));
			super.pageContext.setAttribute("account_communitydiskquota",
					new Long(attribute.unreadCount));

			// A quota of -1 means unlimited, and each flag is derived from the same field as its
			// quota; for example, lastCheck of -1 gives account_diskquota -1 and
			// account_isunlimiteddiskquota true.
			super.pageContext.setAttribute("account_isunlimiteddiskquota",
					new Boolean(attribute.lastCheck == -1));
			super.pageContext.setAttribute(
					"account_isunlimitedcommunitydiskquota", new Boolean(
							attribute.unreadCount == -1));

			// findAttribute searches the page, request, session and application scopes in turn,
			// unlike the session-only reads above.
			Boolean useXmpp = (Boolean) super.pageContext.findAttribute(
					"Home_XMPPUseApplet");
			super.pageContext.setAttribute("account_usexmppapplet", useXmpp);
			// All the home-page links share one builder: the servlet name is set once and Action
			// is set anew before each buildUrl, so these links differ only in that parameter.
			ServletUrlBuilder sub = new WapUrlBuilder(this, super.pageContext);
			
			sub.setServletName(HomeServlet.homePage);
			sub.clearParameters();
			sub.setParameter("Action", "Reload");
			super.pageContext.setAttribute("account_linkreload",
					sub.buildUrl());
			sub.setParameter("Action", "Home");
			super.pageContext.setAttribute("account_linkhome", sub.buildUrl());
			sub.setParameter("Action", "EditPrefs");
			super.pageContext.setAttribute("account_linkeditpreferences",
					sub.buildUrl());
			sub.setParameter("Action", "UpdatePrefs");
			super.pageContext.setAttribute("account_linkupdatepreferences",
					sub.buildUrl());
			sub.setParameter("Action", "Logout");
			super.pageContext.setAttribute("account_linklogout",
					sub.buildUrl());
			sub.setParameter("Action", "UpdatePassword");
			super.pageContext.setAttribute("account_linkupdatepassword",
					sub.buildUrl());
			sub.setParameter("Action", "GetNotifications");
			super.pageContext.setAttribute("account_linkgetnotifications",
					sub.buildUrl());
			sub.setParameter("Action", "ViewLicense");
			super.pageContext.setAttribute("account_linkviewlicense",
					sub.buildUrl());
			sub.setParameter("Action", "ViewNextStartupTip");
			super.pageContext.setAttribute("account_linkviewnextstartuptip",
					sub.buildUrl());
			sub.setParameter("Action", "ViewXMPPAppletPage");
			super.pageContext.setAttribute("account_linkviewxmppappletpage",
					sub.buildUrl());

			// The announcements link is built only when a message-board servlet name is
			// configured; otherwise account_linkviewannouncements stays unset, even though
			// AccountTei declares it.
			if (MessageBoardServlet.servletName != null) {
				sub.clearParameters();
				sub.setServletName(MessageBoardServlet.servletName);
				sub.setParameter("Action", "GetAnnouncements");
				super.pageContext.setAttribute(
						"account_linkviewannouncements", sub.buildUrl());
			}

			// Parameters are cleared before the servlet is switched, so nothing from the home-page
			// links is carried into the contact link.
			sub.clearParameters();
			sub.setServletName(ContactServlet.servletName);
			sub.setParameter("Action", "EditPersonal");

			// The personal contact id is read from the session and sent as a decimal string; for
			// example, 42 becomes "42" in IDItem.
			long lid = ContactServlet.getPersonalId(super.pageContext
					.getSession());
			sub.setParameter("IDItem", Long.toString(lid));

			super.pageContext.setAttribute("account_linkeditpersonalinfo", sub
					.buildUrl());
		} catch (Exception ex) {
			// The stack trace goes to standard error, and only the message text is kept in the
			// thrown JspException.
			ex.printStackTrace();
			throw new JspException("AccountTag: " + ex.getMessage());
		}
		
		// The value 1 is TagSupport.EVAL_BODY_INCLUDE, so the body is evaluated with the account_*
		// variables in scope.
		return 1;
	}
}
