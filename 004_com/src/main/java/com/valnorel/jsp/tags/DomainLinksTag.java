/*
 * Builds two UserAdminServlet URLs with one SessionUrlBuilder and stores them as page attributes
 * before the tag body runs. The second URL comes from the same builder after one more addParam
 * call. It therefore carries whatever parameters the builder still holds from the first build.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.UserAdminServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class DomainLinksTag extends TagSupport
{
	
	private static String strings[] = new String[] {
		xorDecode(toXorChars("")),	//0
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")), // 3
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))	//6	
	};

	public int doStartTag() throws JspException
	{
		try
		{
			// Unlike the other tags, the builder is also given the tag itself.
			SessionUrlBuilder sub = new SessionUrlBuilder(this, pageContext);
			sub.setServlet(UserAdminServlet.servletName);

			sub.clear();
			sub.addParam(strings[3], strings[4]);
			sub.addParam(strings[0], "");

			// The first URL is stored under strings[6]. The second is stored under strings[1].
			pageContext.setAttribute(strings[6], sub.build());

			sub.addParam(strings[3], strings[2]);

			pageContext.setAttribute(strings[1], sub.build());

		}
		catch(Throwable e)
		{
			AbstractLogger.getInstance().logException(0, e);
			// Failures are logged, then rethrown with strings[5] prefixed to the message.
			throw new JspTagException(strings[5]+e.getMessage());
		}

		// EVAL_BODY_INCLUDE lets the body read the attributes set above.
		return EVAL_BODY_INCLUDE;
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
			a[0] ^=  4 ; 
		}
		return a;
	}
	private static String xorDecode(char[] a)
	{
		// This uses the same positional XOR decode as the other tags, with this class's key
		// values.
		for( int k  = 0, len = a.length; k < len; ++k )
		{
			char c1 = a[k];
			char c2;
			switch(k % 5)
			{
			case 0:
			{
				c2 = 0x44;
				break;
			}
			case 1:
			{
				c2 = 0x69;
				break;
			}
			case 2:
			{
				c2 = 0x70;
				break;
			}
			case 3:
			{
				c2 = 0x1;
				break;
			}
			default:
			{
				c2 = 0x4;
			}
			}
			a[k] = (char)(c1 ^ c2);
		}
		return (new String(a)).intern();
	}

}
