/*
 * Wraps a ContactsFolderDatum and stores its display name, in the current user's language, under
 * one map key. setPageContext must be called first, because the language is resolved from the user
 * key in the page context. A missing user key makes getUserKey throw before anything is stored.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.context2.LanguageResolver;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.PropertyDecorated;

public class ContactFolderBean extends DynamicBean
  implements PropertyDecorated
{
	protected SessionUrlEncoder reqparams;
	private ContactsFolderDatum folder;

	public Object getPropertyDecoratedObject()
	{
		return folder;
	}
	
	public void setSourceBean(ContactsFolderDatum aFolder)
			throws Exception
	{
		folder = aFolder;
		// The language is resolved by LanguageResolver from the user key, not taken from the HTTP
		// session.
		put(displayNameKey, aFolder.getDisplayName(LanguageResolver.getLanguage(getUserKey())));
	}

	private static char[] toScrambledChars(String in)
	{
		char[] out = in.toCharArray();

		if (out.length < 2)
		{
			out[0] = (char)(out[0] ^ 0x16);
		}
		return out;
	}
	
	// XOR-decodes a key with a repeating five-value mask
	private static String decodeString(char[] in)
	{
		// Position i uses mask value i % 5, so index 6 uses 0x5.
		for (int i=0, j=in.length; i<j; ++i)
		{
			switch(i % 5)
			{
				case 0: in[i] = (char)(in[i] ^ 0x33); break;
				case 1: in[i] = (char)(in[i] ^ 0x5); break;
				case 2: in[i] = (char)(in[i] ^ 0xB); break;
				case 3: in[i] = (char)(in[i] ^ 0x1); break;
				default:in[i] = (char)(in[i] ^ 0x16); break;
			}
		}
		return new String(in).intern();
	}
	
	/**
	 * The only map key this bean writes, decoded once at class load.
	 */
	private static String displayNameKey = decodeString(toScrambledChars(""));
}
