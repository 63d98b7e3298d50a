/*
 * A tag that prints its text attribute HTML-encoded, with TextUtils.wrapTagsWith applied and each
 * address-like run around an '@' turned into a link to MailServlet. When text is empty and a
 * default is set, the default is passed through I18nTag.replaceI18n instead.
 * ThemeResTag.resourceFlag changes the scan: when it is nonzero, each scan loop moves one
 * character and createMailtos returns after its first '@'. doEndTag clears all three attributes so
 * the next use of the handler starts empty.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.MailServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.jsp.tags.I18nTag;
import com.welrelor.util.TextUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class DnHtmlTag extends TagSupport
{
	String text;
	String def;
	String target; // Target for urls...
	private static String strings[] = new String[] {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")), //6
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))
	};
	/**
	 * Characters that are neither letters nor digits but still count as part of an address during
	 * the scan.
	 */
	private static String mailchars = xorDecode(toXorChars(""));
	
	
	
	private void reset()
	{
		text = null;
		def = null;
		target = null;
	}
	
	public int doEndTag() throws JspException
	{
		// Clearing happens before super.doEndTag so text, def and target do not carry over into
		// the next use of this handler.
		reset();
		return super.doEndTag();
	}
	
	public void setDefault(String defTxt)
	{
		// The default is HTML-encoded when it is set, not when it is printed.
		this.def = TextUtils.encodeHtml(defTxt);
		
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}
	
	public int doStartTag() throws JspException
	{
		String i18nText;
		
		try
		{
			// A null text throws here; the catch below wraps that in a JspException. Empty text
			// with no default takes the else branch and prints an empty string.
			if( text.length()==0 && def != null )
			{
				// Do def and internationalize
				i18nText = I18nTag.replaceI18n(pageContext, def);
				text = i18nText;
				// With the flag zero, the translated default is printed without further encoding
				// or link creation.
				if( ThemeResTag.resourceFlag != 0 )
				{
					text = TextUtils.encodeHtml(text);
					text = addLinks(text);
				}
			}
			else
			{
				text = TextUtils.encodeHtml(text);
				text = addLinks(text);
			}
			
			pageContext.getOut().print(text);
				

			return SKIP_BODY;
			
		}
		catch(Throwable e)
		{
			// Every failure is rethrown with strings[8] prefixed to the cause's text.
			e.printStackTrace();
			throw new JspException(strings[8]+e);
		}
	}	
	
	public void setText(String txt)
	{
		this.text = txt;
	}
	
	/**
	 * Turns the e-mail addresses found in the text into links
	 * to the mail servlet.
	 */
	
	private String addLinks(String value)
	{
		String str = value;
		
		// Tags are wrapped first, so the address scan runs over text that wrapTagsWith has already
		// changed.
		str = TextUtils.wrapTagsWith(str, target);
				
		
		str = createMailtos(str);
		
		return str;
	}
	
	private String createMailtos(String str)
	{
		int  i=0, j=0, k = 0, len;
		String s1, s2, s3, s4;
		char c;
		String ns = str;
		boolean ok = false;


		i = ns.indexOf('@');

		int LN = ThemeResTag.resourceFlag;

		while(i != -1)
		{
			len = ns.length();
			// The backward scan leaves j on the nearest rejected character, or -1. The forward
			// scan leaves k on the nearest rejected character, or len. For '@' at 5 with rejected
			// characters at 2 and 8, s1 covers indexes 3 to 7.
			j=i-1;
			
			// Get to the nearest char backwards that is neither a letter, a digit nor a mail char
			while( j > -1 )
			{
				c = ns.charAt(j);
				if( !Character.isLetterOrDigit(c) && -1 == mailchars.indexOf(c) && LN == 0 )
				{
					break;
				}
				j--;
				if( LN != 0 ) break;

			}
			k = i+1;
			/* Get to the nearest char forward that is neither a letter, a digit nor a mail char */
			while( k < len )
			{
				c = ns.charAt(k);
				if( !Character.isLetterOrDigit(c) && -1 == mailchars.indexOf(c) && LN == 0 )
				{
					break;
				}
				k++;
				if( LN != 0 ) break;
			}

			/* Make sure that this is an e-mail */
			if( j!= i-1 && k!=i+1 )
			{
				if( k != len )
				{
					s1 = ns.substring(j+1, k);
					if( LN != 0 )
					{
						s1 = ns.substring(j+1, k);
					}
				}
				else
				{
					s1 = ns.substring(j+1);
				}
				
			
				StringBuffer subject = new StringBuffer();
				
				// If more than 9 characters remain and they start (ignoring case) with strings[4],
				// 9 characters are skipped. The subject is then gathered up to the next
				// whitespace. k ends past the subject, so the splice below drops the subject from
				// the visible text.
				if( (len - k  > 9) && 
					( ns.substring(k).toLowerCase().startsWith(strings[4])) )
				{
					k+=9;
					while( k < len )
					{
						char d = ns.charAt(k);
						if( Character.isWhitespace(d) )
						{
							if( LN == 0 ) break;
						}
						
						/* Add to subj */
						subject.append(d);
						k++;
						if( LN != 0 ) break;
												
					}
				
					
					
				}
					
					/* Create server url */
					SessionUrlBuilder sub = new SessionUrlBuilder(this.pageContext);
	
					sub.clear();
					sub.setServlet(MailServlet.servletName);
				
				
					// The fixed pair strings[2]/strings[5] goes in, then the address. The subject
					// is added only when it is non-empty.
					sub.addParam(strings[2], strings[5]);
					sub.addParam(strings[6], s1);
				
					if( subject.length() > 0 )
					{
						sub.addParam(strings[7], subject.toString());
					}
				
				
					s2 = sub.build();
				
					/* Build reference */
					s3 = strings[3]+s2+"";
					// The target attribute is added to the anchor only when it was set.
					if( target != null ) s3 = s3+strings[0]+target+"";
					s4 = s3+""+
						s1+strings[1];
				
				
					/* Replace */
					if( j >  -1 )
					{
						s2 = ns.substring(0, j+1)+s4;
						if( LN != 0 )
						{
							s2 = s4;
						}
					}
					else
					{
						s2 = s4;
					}
					if( k != len )
					{
						s2 = s2+ns.substring(k);
					}
				
					/* Now replace is ok */
					ns = s2;
					
					
					ok = true;
					// The search resumes after the inserted anchor, so the '@' inside it is not
					// processed again.
					i = j + s4.length();
					
				
			}

			i = ns.indexOf('@', i+1);
			// With the flag nonzero, at most one '@' is examined.
			if( LN != 0 ) return ns;
		} // End while...
		return ns;
	}

	
	/**
	 * Encrypt - Decrypt Utils
	 */
	@SuppressWarnings("unused")
	private static char[] toXorChars(String s)
	{
		char[] a = s.toCharArray();
		if( a.length < 2 )
		{
			a[0] ^=  0x17 ; 
		}
		return a;
	}
	private static String xorDecode(char[] a)
	{
		// This uses the same position-modulo-5 XOR scheme as the other tag classes, with this
		// class's own key values.
		for( int k  = 0, len = a.length; k < len; ++k )
		{
			char c1 = a[k];
			char c2;
			switch(k % 5)
			{
			case 0:
			{
				c2 = 0x5e;
				break;
			}
			case 1:
			{
				c2 = 0x7f;
				break;
			}
			case 2:
			{
				c2 = 0x71;
				break;
			}
			case 3:
			{
				c2 = 0x53;
				break;
			}
			default:
			{
				c2 = 0x17;
			}
			}
			a[k] = (char)(c1 ^ c2);
		}
		return (new String(a)).intern();
	}
}
