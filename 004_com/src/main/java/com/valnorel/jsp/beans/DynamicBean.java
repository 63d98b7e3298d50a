/*
 * Common base for the JSP page beans: each subclass is a HashMap whose entries a page reads,
 * filled after a PageContext is supplied. setPageContext must run before getUserKey or getUser,
 * since both read the stored context. getUser turns the key found in the page scopes into an
 * account through the connection manager's handler.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.common.UserKey;

import java.util.HashMap;

import javax.servlet.jsp.PageContext;

public abstract class DynamicBean extends HashMap {
	protected PageContext pageContext;
	public DynamicBean() {
	}
	public void setPageContext(PageContext ctx) throws Exception {
		pageContext = ctx;
	}
	public UserKey getUserKey() throws Exception {
		// findAttribute searches the page, request, session and application scopes in turn; a key
		// missing from all of them becomes an Exception instead of a null return.
		UserKey userkey = (UserKey)pageContext.findAttribute(DynamicBean.strings[0]);
		if (userkey == null)
			throw new Exception(DynamicBean.strings[1]);
		return userkey;
	}
	public UserAccount getUser() throws Exception {
		UserKey userkey = getUserKey();
		return ConnectionManager.getHandler().findUser(userkey.userID);
	}
	private static String[] strings;
	static {
		String[] decoded = new String[2];
		decoded[0] = decode(toChars(""));
		decoded[1] = decode(toChars(""));

		strings = decoded;
	}

    private static char[] toChars(String s)
    {
            char[] chars = s.toCharArray();
            if(chars.length < 2)
                    chars[0] ^= 10;
            return chars;
    }

    // Restores an obfuscated string constant.
    private static String decode(char[] chars)
    {
            for(int i = 0; i < chars.length; i++)
            {
                    int mask;
                    // The mask cycles over five values by index, so index 7 takes 7 % 5 = 2 and
                    // mask 53; XOR with the same mask twice gives back the input.
                    switch (i % 5)
                    {
                    case 0:
                            mask = 117;
                            break;
                    case 1:
                            mask = 36;
                            break;
                    case 2:
                            mask = 53;
                            break;
                    case 3:
                            mask = 98;
                            break;
                    default:
                            mask = 10;
                            break;
                    }
                    chars[i] ^= mask;
            }

            return (new String(chars)).intern();
    }

	/**
	 * Read by MailingListAddressBean: when true, its replacements carry on to later prefix checks
	 * instead of returning at the first match.
	 */
	public static boolean bypass;
}
