/*
 * Exposes one share entry ("Base_Item") to the body: its display name, its view, delete and update
 * links, flags for each access policy, the password of password-protected shares, and an HTML
 * option list of users. Every value goes to page scope under a "share_" name. Any failure is
 * logged and rethrown as JspException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.freedom.model.ShareEntry;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.BaseServlet2;
import com.welrelor.freedom.web.ObjectGroupNames;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ShareTag extends TagSupport {

	/**
	 * Set in doStartTag and cleared in doEndTag, so a reused instance holds no stale entry.
	 */
	ShareEntry sharedata;

	private void outAccess (final String tag, final boolean val) {
		pageContext.setAttribute(tag, new Boolean(val));
	}

	// escapes a value for use inside HTML text and attribute values
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public int doStartTag() throws JspException {
		try {
			sharedata = (ShareEntry)pageContext.findAttribute("Base_Item");	

			ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, pageContext);

			urlBuilder.setServletName(BaseServlet2.servletName);
			urlBuilder.retainParameters(BaseServlet2.requiredParams);
			
			
			// The same field drives share_isnew below, where 0 marks a share that has not been
			// created yet.
			urlBuilder.setParameter("IDShare", Long.toString(sharedata.expires));

			final String bundleCode = BaseServlet.getBundleCode(pageContext.getSession());
			String sharename = sharedata.address;
			// The name is translated only when the request yields a group type; otherwise the raw
			// address is shown.
			final String translateGroup = BaseServlet.getGroupType((HttpServletRequest)pageContext.getRequest());
			if (translateGroup!=null)
				sharename = Messages.lookupOrDefault(bundleCode, translateGroup, sharename);
			
			pageContext.setAttribute("share_name", sharename);

			//link to view
			urlBuilder.setParameter("Action", "ViewShare");
			pageContext.setAttribute("share_linkview", urlBuilder.buildUrl());

			//link to delete
			urlBuilder.setParameter("Action", "DeleteShare");
			pageContext.setAttribute("share_linkdelete", urlBuilder.buildUrl());

			//link to update
			urlBuilder.setParameter("Action", "UpdateShare");
			pageContext.setAttribute("share_linkupdate", urlBuilder.buildUrl());

			String sGroupName = (String)pageContext.findAttribute("Manage_GroupName");
			// By this point the name and links are already set; the exception is caught below and
			// becomes a JspException.
			if (sGroupName==null)
				throw new Exception("Group name not found");

			// Public access is allowed only for the group whose index is 4.
			final int GroupType = ObjectGroupNames.indexOfGroupName(sGroupName);

			//politica de acceso publico permitido
			pageContext.setAttribute("share_isaccesspublicallowed", new Boolean(GroupType == 4));


			//informacion relativa a protected
			String password="";
			// The password is exposed only for rights 3; every other right gives an empty string.
			if (sharedata.rights == 3 && sharedata.userName !=null) {
				password = sharedata.userName;
			}
			pageContext.setAttribute("share_accesspassword", password);

			//politica public
			outAccess("share_isaccesspublic", sharedata.rights == 4);

			//politica all
			outAccess("share_isaccessall", sharedata.rights == 1);

			//public password protected
			outAccess("share_isaccesspassword", sharedata.rights == 3);

			//politica usuarios
			outAccess("share_isaccessusers", sharedata.rights == 2);

			//datos de creacion
			pageContext.setAttribute("share_isnew", new Boolean(sharedata.expires==0));

		//datos de users
			String ol ="";

			// Options are built only for rights 2; a null list leaves an empty string. E.g. "a&b"
			// gives <option value="a&amp;b">a&amp;b</option>.
			if (sharedata.rights == 2) {
				String[] users = sharedata.userClasses;
				if (users!=null) {
					StringBuffer sb = new StringBuffer();
					for (int i=0; i < users.length; i++) {
						sb.append("<option value=\"");
						sb.append(escapeHtml(users[i]));
						sb.append("\">");
						sb.append(escapeHtml(users[i]));
						sb.append("</option>\n");
					}
					ol = sb.toString();
				}
			}
			pageContext.setAttribute("share_usersol", ol);
			// The body is evaluated once, with all the share_ attributes in place.
			return EVAL_BODY_INCLUDE;
		} catch (Throwable e) {
			// Logged at level 0; only the message is carried into the JspException.
			LeveledLogger.getInstance().log(0, e);
			throw new JspException(e.getMessage());
		}
	}

	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	private void reset() {
		sharedata = null;
	}

}
