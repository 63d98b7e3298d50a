/*
 * Prepares page properties for one share. setPageContext aims a SessionUrlBuilder at the
 * folder-action servlet and stores one general URL. setSourceBean adds the share id and stores
 * action URLs, the raw and localized share names and two flags. It reads the message id, the
 * locale and a class-name attribute from the page. The two password checks compare the share's ACL
 * entries with the account for the page's user key, so both setters must run before either check.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.ShareData;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.freedom.web.DatumFactory;
import com.welrelor.freedom.web.FolderActionServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class ShareBean extends DynamicBean
{
	protected SessionUrlBuilder reqparams;
	private ShareData sharedata;
	
	private static String[] strings = new String[] {
		// 0
		decode(toChars("")),
		// 1
		decode(toChars("")),
		// 2
		decode(toChars("")),
		// 3
		decode(toChars("")),
		// 4
		decode(toChars("")),
		// 5
		decode(toChars("")),
		// 6
		decode(toChars("")),
		// 7
		decode(toChars("")),
		// 8
		decode(toChars("")),
		// 9
		decode(toChars("")),
		// 10
		decode(toChars("")),
		// 11
		decode(toChars("")),
		// 12
		decode(toChars("")),
		// 13
		decode(toChars("")),
		// 14
		decode(toChars("")),
		// 15
		decode(toChars("")),
		// 16
		decode(toChars("")),
		// 17
		decode(toChars("")),
		// 18
		decode(toChars("")),
	};
	
	public void setPageContext(PageContext pageContext)
		throws Exception
	{
		super.setPageContext(pageContext);
		
		reqparams = new SessionUrlBuilder(pageContext);
		reqparams.setServletName(FolderActionServlet.servletName);
		reqparams.setExcludedNames(FolderActionServlet.ignoredKeys);
		reqparams.setParameter(strings[8], strings[18]);
		put(strings[17], reqparams.getUrl());
	}
	
	public void setSourceBean(ShareData data)
		throws Exception
	{
		sharedata = data;
		reqparams.setParameter(strings[3], Long.toString(data.ID));
		reqparams.setParameter(strings[8], strings[14]);
		put(strings[12], reqparams.getUrl());
		reqparams.setParameter(strings[8], strings[10]);
		put(strings[1], reqparams.getUrl());
		reqparams.setParameter(strings[8], strings[13]);
		put(strings[7], reqparams.getUrl());
		String messageID = BaseServlet.getMessageId(pageContext.getSession());
		String shareName = data.shareName;
		this.put(strings[4], shareName);
		String locale = BaseServlet.getLocale((HttpServletRequest)pageContext.getRequest());
		if (locale != null) {
			// The name is localized only when the request has a locale. Otherwise the stored
			// display name equals the raw name.
			shareName = Messages.getMessageSection(messageID, locale, shareName);
		}
		put(strings[6], shareName);
		String class_name = (String)this.pageContext.findAttribute(strings[11]);
		if (class_name == null) {
			// When the class-name attribute is missing, setSourceBean stops here, after the URLs
			// and names above are already stored.
			throw new Exception(strings[5]);
		}
		int classID = DatumFactory.indexOfType(class_name);
		// True only when DatumFactory's type index for the class name is 4.
		put(strings[15], classID == 4);
		// True when the share's ID is 0.
		put(strings[9], data.ID == 0);
		reqparams.setParameter(strings[8], strings[2]);
		put(strings[16], reqparams.getUrl());
	}
	
	public boolean isPasswordUseful()
		throws Exception
	{
		boolean s = DynamicBean.bypass;
		UserKey userkey = (UserKey)pageContext.findAttribute(strings[0]);
		UserAccount ua = ConnectionManager.getHandler().getAccount(userkey);
		for (Iterator iter = sharedata.getAcls().values().iterator(); iter.hasNext(); ) {
			ACLDatum entry = (ACLDatum)iter.next();
			// Returns true as soon as any ACL entry has a password and does not allow the user.
			// With no such entry, or an empty ACL map, it returns false.
			if ((entry.getPassword() != null) && (!entry.isAllowed(ua))) {
				return true;
			}
			if (s) break;
		}
		return false;
	}
	
	public boolean isPasswordRequired()
		throws Exception
	{
		boolean s = DynamicBean.bypass;
		UserKey userkey = (UserKey)pageContext.findAttribute(strings[0]);
		UserAccount ua = ConnectionManager.getHandler().getAccount(userkey);
		for (Iterator iter = sharedata.getAcls().values().iterator(); iter.hasNext(); ) {
			ACLDatum entry = (ACLDatum)iter.next();
			// Any entry that allows the user means no password is needed. With no match, including
			// an empty ACL map, it returns true.
			if (entry.isAllowed(ua)) {
				return false;
			}
			if (s) break;
		}
		return true;
	}
	
	private static char[] toChars(String s) { char[] c = s.toCharArray(); if (c.length < 2) { c[0] ^= 'N'; } return c; }
	private static String decode(char[] c) { for (int i = 0, n = c.length; i < n; i++) { char a; switch (i % 5) { case 0: a = '\026'; break; case 1: a = '\017'; break; case 2: a = '('; break; case 3: a = '-'; break; default: a = 'N'; break; } c[i] ^= a; } return new String(c).intern(); }
}
