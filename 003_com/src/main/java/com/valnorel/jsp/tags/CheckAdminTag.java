package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.web.QueryException;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.context2.RuntimeState;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag to check whether the current account is either a domain admin or system admin,
 * depending on the settings of the attribute.
 *
 */
public class CheckAdminTag extends TagSupport
{
	boolean superAdmin;
	private static String[] messages = {
		xorDecode(xorChars("")),
		xorDecode(xorChars("")),
		xorDecode(xorChars("")),
		xorDecode(xorChars("")),
		xorDecode(xorChars("")),
		xorDecode(xorChars(""))
	};


	/**
	 *
	 * @param aString the attribute value selecting the system admin check
	 */
	public void setSuper( String aString )
	{
		superAdmin = aString.equalsIgnoreCase( messages[0] );
	}

	/**
	 *
	 * @return <code>SKIP_BODY</code>
	 * @throws JspException if there is either no valid user key in the session or the user
	 * does not have the correct priviledges.
	 */
	public int doStartTag() throws JspException
	{
		try
		{
			UserKey userKey = (UserKey) pageContext.getSession().getAttribute( messages[4] );

			if ( userKey == null )  throw new QueryException( messages[2] );

			UserAccount ua = RuntimeState.getService().getSettings().getUserAccount( userKey );

			boolean isOK = ( ( (superAdmin && ua.isSystemAccount() ) ||
					(!superAdmin && ua.isSystemUserName() ) ) );

			if ( !isOK )  throw new FreedomSecurityException(messages[5],
					messages[3]+ ua.getQualifiedName () + messages[1] );
		}
		catch (Exception e) { throw new JspException( e ); }

		return SKIP_BODY;
	}

	private static char[] xorChars(String s)
	{
		char[] chars=s.toCharArray(); // no need to clone, since this is a new array
		if (chars.length < 2)
		{
			char key = 5;
			chars[0] ^= key;
		}
		return chars;
	}

	private static String xorDecode(char[] chars)
	{
		for (int i = 0, l = chars.length; i < l; i++)
		{
			char key;
			switch (i % 5)
			{
				case  0:
					key = 122;
					break;
				case  1:
					key = 14;
					break;
				case  2:
					key = 13;
					break;
				case  3:
					key = 63;
					break;
				default:
					key = 5;
					break;
			}
			chars[i] ^= key;
		}
		return new String(chars).intern();
	}
}
