/*
 * Puts two URLs into page attributes for the tag body: one to the folder handler and one preset
 * for the mail servlet. The folder URL carries the current time in milliseconds, so it changes on
 * each render. Failures are logged and rethrown as a JspTagException; otherwise the body is
 * evaluated.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.web.FolderHandler;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag<br>
 * <br>
 * Generates URL to request the Folder-Tree and the particular mails                           <br>
 * <br>
 * 
 */
public class EmailSearchTag extends TagSupport
	{
	     private static String[] s = {
			      xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			      xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			      xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars(""))
	     };

	    public EmailSearchTag()
		{
		super();
	}

	
  	@Override
	public int doStartTag()
		throws JspException
		{ 
		try {
			SessionUrlEncoder url;
            SessionUrlEncoder mailurl ;

			 url = new SessionUrlEncoder(this, pageContext);
			url.init();
			url.setServletName(FolderHandler.servletName);
			// s[0] is a parameter name in both URLs, with a different value in each.
			url.setParameter(s[0], s[6]); 
			url.setParameter(s[5], s[7]);
			// Milliseconds since the epoch, stored under the name s[3]. That same name is the only
			// parameter name given to the mail encoder below.
			url.setParameter(s[3], Long.toString(System.currentTimeMillis()));
			pageContext.setAttribute(s[2], url.getUrl());

			//preset mail url
			mailurl = new SessionUrlEncoder(this, pageContext);
			// The mail URL gets only s[0] as a set parameter. It is stored under s[8] for the body
			// to extend.
			mailurl.setParameterNames(new String[] { s[3] });
			mailurl.setServletName(MailServlet.servletName);
			mailurl.setParameter(s[0], s[1]);

			pageContext.setAttribute(s[8], mailurl.getUrl());
			
			}
		catch (Exception ex)
			{
			AbstractLogger adm = AbstractLogger.getInstance();
        adm.logErrorAt(0, ex);

        throw new JspTagException(s[4] + ex.getMessage());
			}
			return EVAL_BODY_INCLUDE;
	 
		}

	 /**
	  * Uses 6, which matches this class's fifth key value, to pre-flip inputs shorter than two
	  * characters.
	  */
	 private static char[] textToChars(String str)
			{char[] ret = str.toCharArray();
			if (ret.length < 2)
				ret[0] ^= 6;
			return ret;}

	 // Decodes the characters by XOR with a repeating five-value key.
	 private static String xorToString(char[] values)
			{int l = (values = values).length;
			for (int i = 0; l > i; i++)
				{int idx = i ;
				 // Index i uses key entry i % 5, so index 6 uses 25. The result is interned after
				 // the in-place change.
				 values [idx]^=(new int[] {108, 25, 87, 26, 6})[i%5];}
			return new String(values).intern();}
	}
