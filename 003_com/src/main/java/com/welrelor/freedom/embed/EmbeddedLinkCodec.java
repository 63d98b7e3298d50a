package com.welrelor.freedom.embed;

import com.welrelor.freedom.common.DirectLink;

/**
 * Writes a direct link into the one-line form that a message keeps in its header text: the
 * address in angle brackets, then the text shown for it.
 */
public class EmbeddedLinkCodec
{
	public static String toMarkup(DirectLink link)
	{
		return '<' + link.getUrl() + "> " + link.getLabel();
	}

	/** A link address alone, in toMarkup's angle brackets (the confirmation links of mailing lists). */
	public static String encodeLinkUrl(String url)
	{
		return '<' + url + '>';
	}

}
