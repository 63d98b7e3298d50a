/*
 * Builds the link values a mailing-list page reads. setPageContext creates one SessionUrlBuilder
 * for the UserFolders servlet and stores two URLs. setSourceBean then adds the list's name as a
 * parameter, stores nine more URLs that differ only in the strings[4] parameter, and stores a flag
 * for a blank name. Every URL comes from the same builder right after one parameter changes, so
 * setPageContext must run before setSourceBean. Keys and parameter values are entries of the
 * strings table, which is filled when the class loads.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.MailingListDatum;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.freedom.web.UserFolders;

import javax.servlet.jsp.PageContext;

public class MailingListBean extends DynamicBean
{
	/**
	 * Shared builder: each toUrl call reflects every parameter set so far, so a value stays on
	 * later URLs until it is overwritten.
	 */
	protected SessionUrlBuilder reqparams;

	public void setPageContext(PageContext context)
		throws Exception
	{
		// Runs the parent setup before the builder below is created from pageContext.
		super.setPageContext(context);
		reqparams = new SessionUrlBuilder(pageContext);
		reqparams
			.retainOnly(UserFolders.fieldNames);
		reqparams
			.setServletName(UserFolders.servletName);
		reqparams
			.setParameter(strings[4], strings[2]);
		put(strings[0], reqparams.toUrl());
		reqparams
		.setParameter(strings[4], strings[3]);
		put(strings[1], reqparams.toUrl());
		
	}

    public void setSourceBean(MailingListDatum mailingListDatum)
        throws Exception
    {
        // The name parameter is set once and stays on all nine URLs built below. Only the
        // strings[4] parameter changes between toUrl calls.
        reqparams
        	.setParameter(strings[24], mailingListDatum.getName());
        reqparams
			.setParameter(strings[4], strings[5]);
		put(strings[18], reqparams.toUrl());
        reqparams
			.setParameter(strings[4], strings[16]);
		put(strings[15], reqparams.toUrl());
        reqparams
			.setParameter(strings[4], strings[17]);
		put(strings[23], reqparams.toUrl());
        reqparams
			.setParameter(strings[4], strings[13]);
		put(strings[10], reqparams.toUrl());
        reqparams
			.setParameter(strings[4], strings[9]);
		put(strings[22], reqparams.toUrl());
        reqparams
			.setParameter(strings[4], strings[20]);
		put(strings[6], reqparams.toUrl());
        reqparams
			.setParameter(strings[4], strings[7]);
		put(strings[8], reqparams.toUrl());
        reqparams
			.setParameter(strings[4], strings[14]);
		put(strings[19], reqparams.toUrl());
        reqparams
			.setParameter(strings[4], strings[11]);
		put(strings[12], reqparams.toUrl());
        // True when the name is empty after trimming, so a name of "   " gives true. A null name
        // throws NullPointerException at trim.
        put(strings[21], (mailingListDatum.getName().trim().length() == 0));
    }
    
    /**
     * Filled once at class load. The methods above look entries up by position, so the order of
     * entries matters.
     */
    private static String[] strings = {
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars(""))
	};

	/**
	 * Returns the characters of s. For a one-character string, that character is first XORed with
	 * 0x32, and decode's position-0 key is then applied on top.
	 */
	private static char[] toChars(String s)
	{
		char cs[] = s.toCharArray();
		if (cs.length < 2)
			cs[0] = (char)(cs[0] ^ 0x32);
		return cs;
	}

	/**
	 * Reverses a repeating five-key XOR in place. The key for character i is chosen by i % 5, so
	 * index 7 falls to case 2 and is XORed with 0x5d. The result is interned, so equal strings
	 * share one instance.
	 */
	private static String decode(char[] chars)
	{
		int count = chars.length;
		for (int i = 0; i < count; i++)
			switch ((i % 5))
			{
			case 0: // '\0'
				chars[i] = (char)(chars[i] ^ 0x71);
				break;

			case 1: // '\001'
				chars[i] = (char)(chars[i] ^ 0x44);
				break;

			case 2: // '\002'
				chars[i] = (char)(chars[i] ^ 0x5d);
				break;

			case 3: // '\003'
				chars[i] = (char)(chars[i] ^ 0x54);
				break;

			default:
				chars[i] = (char)(chars[i] ^ 0x32);
				break;
			}

		return (new String(chars)).intern();
	}

}
