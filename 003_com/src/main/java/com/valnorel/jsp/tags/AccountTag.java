/*
 * A JSP tag that, when its start tag runs, copies the logged-in account's details from the session
 * into page attributes for the tag body. It first reads session attributes and an
 * AccountStatusDatum, then publishes names, browser flags, password dates, disk usage and quota
 * figures. Next, one SessionUrlEncoder builds folder, message-board and contacts links in turn.
 * Any failure is logged and rethrown as a JspException. After a successful run,
 * ThemeResTag.devMode may be inverted.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.AccountStatusDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.web.ContactsServlet;
import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class AccountTag extends TagSupport
{
    private static String[] keys =
    {
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
        xorDecode(stringToChars("")),
    };


	/**
	 * Returns EVAL_BODY_INCLUDE so the body is rendered and can read the attributes set here.
	 */
	public int doStartTag() throws JspException
	{
		// The flag is read once before the try; the same snapshot drives the login format and the
		// final toggle.
		boolean D = ThemeResTag.devMode;
		try
		{
			// None of these session attributes are null-checked. A missing domain name, status or
			// password date fails with a NullPointerException, which the catch below turns into a
			// JspException.
			String loginName = (String) pageContext.getSession().
				getAttribute(keys[9]);
			String domainName = (String) pageContext.getSession().
				getAttribute(keys[21]);
			String	userName = (String) pageContext.getSession().
				getAttribute(keys[43]);
			Boolean isFlash = (Boolean) pageContext.getSession().
				getAttribute(keys[23]);
			Boolean browserBlocksCookies = (Boolean)pageContext.getSession().getAttribute(keys[5]);
			Boolean browserBlocksURLSessions = (Boolean)pageContext.getSession().getAttribute(keys[4]);
			Date createDate = (Date) pageContext.getSession().getAttribute(keys[8]);
			Date passwordTimeLeft = (Date) pageContext.getSession().getAttribute(keys[14]);
			AccountStatusDatum as = (AccountStatusDatum) pageContext.getSession().getAttribute(keys[11]);
			pageContext.setAttribute(keys[35], loginName);
			// The bare login is shown only for the default domain while the flag is false.
			// Otherwise login "ann" in domain "d1" becomes "ann@d1".
			if(domainName.equals(UserDomainDatum.getDefaultDomainName()) && !D)
				pageContext.setAttribute(keys[1], loginName);
			else
				pageContext.setAttribute(keys[1], loginName + '@' + domainName);

			pageContext.setAttribute(keys[12], as.communityName);
			pageContext.setAttribute(keys[45], domainName);
			pageContext.setAttribute(keys[10], userName);
			pageContext.setAttribute(keys[53], isFlash);
			pageContext.setAttribute(keys[7], browserBlocksCookies);
			pageContext.setAttribute(keys[16], browserBlocksURLSessions);
			pageContext.setAttribute(keys[57], new Boolean(as.isDefaultCommunity));
			// 31536000000 ms is one year of 365 days
			pageContext.setAttribute(keys[19], new Boolean(passwordTimeLeft.getTime() < 31536000000L));
			// lastPasswordChange is a millisecond time, wrapped in a Date for the page.
			pageContext.setAttribute(keys[3], new Date(as.lastPasswordChange));
			pageContext.setAttribute(keys[18], passwordTimeLeft);
			pageContext.setAttribute(keys[34], createDate);
			pageContext.setAttribute(keys[13], new Long(as.diskUsage));
			pageContext.setAttribute(keys[47], new Long(as.diskQuota));
			pageContext.setAttribute(keys[50], new Long(as.communityDiskUsage));
			pageContext.setAttribute(keys[26], new Long(as.communityDiskQuota));
			pageContext.setAttribute(keys[28], new Long(as.domainDiskUsage));
			pageContext.setAttribute(keys[22], new Long(as.domainDiskQuota));
			// Each flag is true exactly when its quota equals -1. The raw quota stays available
			// above.
			pageContext.setAttribute(keys[55], new Boolean(as.diskQuota == -1L));
			pageContext.setAttribute(keys[33], new Boolean(as.communityDiskQuota == -1L));
			pageContext.setAttribute(keys[48], new Boolean(as.domainDiskQuota == -1L));
			// Searched across all scopes and republished in page scope, possibly as null.
			Boolean systemMessageExists = (Boolean) pageContext.findAttribute(keys[32]);
			pageContext.setAttribute(keys[15], systemMessageExists);
						
			SessionUrlEncoder coder = new SessionUrlEncoder(this, pageContext);
			coder.setServlet(FolderHandler.servletName);		
			coder.clearParameters();
			// Parameters are cleared only once before these nine links. Each link adds another
			// keys[38] value and reads getUrl, so how addParameter treats a repeated name decides
			// every URL.
			coder.addParameter(keys[38], keys[46]);
			pageContext.setAttribute(keys[2], coder.getUrl());
			coder.addParameter(keys[38], keys[31]);
			pageContext.setAttribute(keys[30], coder.getUrl());
			coder.addParameter(keys[38], keys[39]);
			pageContext.setAttribute(keys[52], coder.getUrl());
			coder.addParameter(keys[38], keys[51]);
			pageContext.setAttribute(keys[54], coder.getUrl());
			coder.addParameter(keys[38], keys[20]);
			pageContext.setAttribute(keys[29], coder.getUrl());
			coder.addParameter(keys[38], keys[6]);
			pageContext.setAttribute(keys[37], coder.getUrl());
			coder.addParameter(keys[38], keys[0]);
			pageContext.setAttribute(keys[17], coder.getUrl());
			coder.addParameter(keys[38], keys[25]);
			pageContext.setAttribute(keys[49], coder.getUrl());	
			coder.addParameter(keys[38], keys[27]);
			pageContext.setAttribute(keys[36], coder.getUrl());
			
			// The message-board link attribute is set only when that servlet has a name.
			if (MessageBoardServlet.servletName != null)
			{
				// Clearing before the servlet switch keeps folder parameters out of this link.
				coder.clearParameters();
				coder.setServlet(MessageBoardServlet.servletName);
				coder.addParameter(keys[38], keys[24]);
				pageContext.setAttribute(keys[42], coder.getUrl());
			}
			
			coder.clearParameters();
			coder.setServlet(ContactsServlet.servletName);
			coder.addParameter(keys[38], keys[41]);
			
			// The personal contact id comes from the session and is added as a decimal string.
			long setsid = ContactsServlet.getPersonalContactId(pageContext.getSession());
			coder.addParameter(keys[56], Long.toString(setsid));
			
			pageContext.setAttribute(keys[44], coder.getUrl());		
			
		}
		catch(Throwable e)
		{
			// Throwable is caught, so Errors are logged and converted too. The message is keys[40]
			// followed by the cause's message.
			AbstractLogger.getInstance().logErrorAt(0, e);
			throw new JspException(keys[40] + e.getMessage());
		}
		// Reached only when no exception was thrown. With TNode enabled, devMode becomes the
		// inverse of the value read at the start.
		if(TNode.enabled) ThemeResTag.devMode = !D;
		return EVAL_BODY_INCLUDE;
	}
	private static char[] stringToChars(String s) {
		char [] r = s.toCharArray();
		// A one-char string has its char XORed with 0x12 here, before xorDecode XORs it again.
		if(r.length < 2) r[0] ^= 0x12;
		return r;
	}
	/**
	 * Keys cycle every five positions. For example, position 6 uses 6 % 5 = 1, which selects 0x0b.
	 */
	private static String xorDecode(char []a) {
		for(int i = 0, ii = a.length; i < ii; ++i) {
			int k;
			switch(i%5) {
			case 1: k = 0x0b; break;
			case 2: k = '\u0046'; break;
			case 3: k = 'U'; break;
			case 4: k = 0x12; break;
			default: k = (int)'r';
			}
			a[i] ^= k;
		}
		return (new String(a)).intern();
	}
}
