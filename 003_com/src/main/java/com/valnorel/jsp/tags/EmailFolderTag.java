/*
 * Exposes one mail folder, found as a page-context attribute, to the tag body as a set of page
 * attributes. doStartTag reads the folder's localised display name, the tail of its display path,
 * its description, id, type flags and new-mail figures. It then reuses one SessionUrlEncoder to
 * build a mail-servlet URL for each folder action. Every attribute name and parameter value comes
 * from the static table s, which textToChars and xorToString build once when the class loads. A
 * failure is logged and rethrown as a JspTagException; otherwise the body is evaluated with the
 * attributes in place.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag<br>
 * Required: {@linkplain com.welrelor.freedom.common.MailFolderDatum MailFolderDatum}<br>
 * <br>
 * Simple creates for the curent {@linkplain com.welrelor.freedom.common.MailFolderDatum MailFolderDatum} a number of variables<br>
 */
public class EmailFolderTag 
	extends TagSupport
	{
	     /**
	      * Shared table of attribute names, URL parameter names and parameter values. doStartTag
	      * refers to its entries only by index, so reordering the entries breaks every lookup
	      * there.
	      */
	     private static String[] s = {
			     xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			     xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			     xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			     xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			     xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			     xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			     xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			     xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			     xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			     xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			     xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			     xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			     xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			     xorToString(textToChars("")), xorToString(textToChars(""))
	     };

	    
	     /**
	     * Standard constructor.
	     */
		public EmailFolderTag()
			{
			super();
			}

	    
		/**
		* Process start tag.
		*/
		@Override
		public int doStartTag()
			throws JspException
			{
			try
				{
				MailFolderDatum	mailfolder;
				String			locale;
				String			name;
				String			path;
				String			folder;
				SessionUrlEncoder       url;
				
				// findAttribute searches page, request, session and application scope in that
				// order. If no folder is found, mailfolder is null and the next call throws, which
				// the catch turns into a JspTagException.
				mailfolder			= (MailFolderDatum) pageContext.findAttribute(s[29]);
				// The display name and path below are localised with the language of the session's
				// user.
				locale				= BaseServlet.getUserLanguage(pageContext.getSession());
				name					= mailfolder.getDisplayName(locale);
				path					= mailfolder.getDisplayPath(locale);
				// Keeps the text after the second slash. For "a/b/c/d" the slashes sit at 1 and 3,
				// so the result is "c/d". With fewer than two slashes the inner search yields -1,
				// the start index becomes 0, and the whole path is kept.
				folder					= path.substring(path.indexOf('/', path.indexOf('/')+1)+1);

				pageContext.setAttribute(s[38],  name);
				pageContext.setAttribute(s[17],  folder);
				// A null description is stored as an empty string, so the body gets a string here.
				pageContext.setAttribute(s[3],  StringUtils.nullToEmpty(mailfolder.getDescription()));
				// The id and the new-mail count are boxed because page attributes hold objects.
				// The count is read from the newmails field rather than through a getter.
				pageContext.setAttribute(s[8],             new Long(mailfolder.getId()));
				pageContext.setAttribute(s[13],            Boolean.valueOf(mailfolder.getIsSystemFolder()));
				pageContext.setAttribute(s[0],           Boolean.valueOf(mailfolder.isOutgoing()));
				pageContext.setAttribute(s[15],        Boolean.valueOf(mailfolder.isInbox()));
				pageContext.setAttribute(s[21],    Boolean.valueOf(mailfolder.isSentFolder()));
				pageContext.setAttribute(s[28],			Boolean.valueOf(mailfolder.isDraftsFolder()));
				pageContext.setAttribute(s[36],		Boolean.valueOf(mailfolder.isDeletedFolder()));
				pageContext.setAttribute(s[34],			Boolean.valueOf(mailfolder.isSpamFolder()));
				pageContext.setAttribute(s[2],            new Long(mailfolder.newmails));
				pageContext.setAttribute(s[26], Boolean.valueOf(mailfolder.areNewMailsInChildren()));
			
				
				// One encoder serves every link. The folder id parameter is set once, and only
				// parameter s[20] is replaced before each getUrl, so the twelve URLs differ only
				// in that value.
				url = new SessionUrlEncoder(this, pageContext);
				url.setServletName(MailServlet.servletName);
				url.setParameterNames(MailServlet.paramNames);
				url.setParameter(s[14], Long.toString(mailfolder.getId()));
				url.setParameter(s[20], s[27]);
				pageContext.setAttribute(s[39],		url.getUrl());
				// Each getUrl must follow its own setParameter. If a getUrl moved past the next
				// setParameter, two attributes would get the same action value.
				url.setParameter(s[20], s[23]);
				pageContext.setAttribute(s[16],		url.getUrl());
				url.setParameter(s[20], s[4]);
				pageContext.setAttribute(s[35], url.getUrl());
				url.setParameter(s[20], s[18]);
				pageContext.setAttribute(s[12],		url.getUrl());
				url.setParameter(s[20], s[10]);
				pageContext.setAttribute(s[33],		url.getUrl());
				url.setParameter(s[20], s[30]);
				pageContext.setAttribute(s[31], url.getUrl());
				url.setParameter(s[20], s[19]);
				pageContext.setAttribute(s[11],    url.getUrl());
				url.setParameter(s[20], s[24]);
				pageContext.setAttribute(s[1],		url.getUrl());
				url.setParameter(s[20], s[7]);
				pageContext.setAttribute(s[6],	url.getUrl());
				url.setParameter(s[20], s[9]);
				pageContext.setAttribute(s[25], url.getUrl());
				url.setParameter(s[20], s[40]);
				pageContext.setAttribute(s[5],				url.getUrl());
				url.setParameter(s[20], s[32]);
				pageContext.setAttribute(s[22],	url.getUrl());
				}
			catch (Throwable ex)
				{
				// Throwable is caught, so runtime exceptions and errors alike are logged through
				// the shared logger. They reach the page as a JspTagException whose message is
				// s[37] followed by the cause's message.
				AbstractLogger adm = AbstractLogger.getInstance();
	        adm.logErrorAt(0, ex);

	        throw new JspTagException(s[37] + ex.getMessage());
				}
			// The body is included so it can use the attributes just set.
			return (EVAL_BODY_INCLUDE);
			}

	     /**
	      * An input shorter than two characters has its first char XORed with 123, the same value
	      * as the fifth key entry. xorToString then applies the key from index 0.
	      */
	     private static char[] textToChars(String str)
				{char[] ret = str.toCharArray();
				if (ret.length < 2)
					ret[0] ^= 123;
				return ret;}

	     // Decodes the characters by XOR with a repeating five-value key.
	     private static String xorToString(char[] values)
				{int l = (values = values).length;
				// Position i uses key entry i % 5, so index 7 uses 19 and index 9 uses 123. The
				// passed array is changed in place, and the result is interned so equal strings
				// share one instance.
				for (int i = 0; l > i; i++)
					{int idx = i ;
					 values [idx]^=(new int[] {12, 4, 19, 9, 123})[i%5];}
				return new String(values).intern();}
	     
	}
