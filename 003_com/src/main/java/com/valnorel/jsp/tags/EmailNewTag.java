/*
 * Prints a URL to the mail servlet for composing a new mail, optionally carrying recipients,
 * subject and text from tag attributes. The setters store the attributes, and doStartTag builds
 * and writes the URL, then skips the body. doEndTag clears the fields so a reused handler starts
 * empty.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag<br>
 * <br>
 * Generates URL to Create a new Email.        <br>
 * <br>
 * Attribute:<br>
 * to = recipientList (Optional)<br>
 */
public class EmailNewTag extends TagSupport
	{
	/**
	 * Null means the attribute was not given; only non-null values become URL parameters.
	 */
	private String to;
	private String subject;
	private String text;
	     /**
	      * Parameter names and values for the URL, plus the prefix for error messages.
	      */
	     private static String[] s = {
			      xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars("")),
			      xorToString(textToChars("")), xorToString(textToChars("")), xorToString(textToChars(""))
	     };

	
	
	/**
	 * Called from doEndTag because containers may pool tag handlers. Without it, one tag's
	 * recipients, subject or text would carry into the next use.
	 */
	private void reset()
		{
		to = null;
		subject = null;
		text = null;
	}
		
	 /**
	  * Uses the same scheme as the other tags, with 13 matching this key's fifth value.
	  */
	 private static char[] textToChars(String str)
		{char[] ret = str.toCharArray();
		if (ret.length < 2)
			ret[0] ^= 13;
		return ret;}

	 // Decodes the characters by XOR with a repeating five-value key.
	 private static String xorToString(char[] values)
		{int l = (values = values).length;
		for (int i = 0; l > i; i++)
			{int idx = i ;
			 values [idx]^=(new int[] {77, 91, 56, 9, 13})[i%5];}
		return new String(values).intern();}

	public EmailNewTag()
		{
		super();
	}

	@Override
	public int doEndTag() throws JspException
		{
		reset();
		return super.doEndTag();
	}

	
	
  
	public void setTo(String to) 
		throws Exception
		{
		this.to = to;
	}

	public void setSubject(String subject) throws Exception
		{
		this.subject = subject;
	}

	public void setText(String text) throws Exception
	{
		this.text = text;
	}
	
	
	
	
	
	@Override
	public int doStartTag()
		throws JspException
		{
		try
			{
			SessionUrlEncoder       mailUrl;

			String		url;

			mailUrl = new SessionUrlEncoder(this, pageContext);
			mailUrl.setServletName(MailServlet.servletName);
			mailUrl.init();
			mailUrl.setParameter(s[5], s[0]);
			
			 if (to != null)
			 {
				 // Recipients pass through BpathGetter before use. The field keeps the replaced
				 // value until reset clears it at the end tag.
				 to = BpathGetter.replaceBpathString(pageContext, to);
				 
				 mailUrl.setParameter(s[2], to);
			 }
			if (subject != null)
				{
				mailUrl.setParameter(s[4], subject);
				}
			if (text != null)
				{
				mailUrl.setParameter(s[1], text);
				}
			
			url = mailUrl.getUrl();

			// The URL is written straight to the page output, so the tag renders as that text
			// where it stands.
			pageContext.getOut().print(url);
			}
		catch (Exception ex)
			{
			// Only Exception is caught. The failure is logged and rethrown with prefix s[3] and
			// the cause's message.
			AbstractLogger adm = AbstractLogger.getInstance();
        adm.logErrorAt(0, ex);
        throw new JspTagException(s[3] + ex.getMessage());
			}
			return SKIP_BODY;
		}
	}
