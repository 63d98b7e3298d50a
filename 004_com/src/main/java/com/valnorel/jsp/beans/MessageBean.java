/*
 * Prepares one message-board message for display. setPageContext creates a URL builder for the
 * message board servlet. setSourceBean copies the poster, forward, subject and body fields into
 * page values, removes one tag from the HTML body, decides whether attachments are shown, and
 * builds three URLs that carry the message and topic ids. getHtmlBodyInDiv later reads the stored
 * HTML body and applies two regex replacements to it. setSourceBean writes into the builder, so
 * setPageContext must run first.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.MessageDatum;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.PropertyDecorator;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.TextUtils;

import javax.servlet.jsp.PageContext;

public class MessageBean extends DynamicBean implements PropertyDecorator
{
	/**
	 * Shared builder: parameters set for one URL remain on the next until they are overwritten.
	 */
	protected SessionUrlBuilder reqparams;

	public Object getPropertyDecoratedObject()
	{
		return msg;
	}

	public void setPageContext(PageContext context)
		throws Exception
	{
		super.setPageContext(context);
		reqparams = new SessionUrlBuilder(pageContext);
		reqparams
			.setServletName(MessageBoardServlet.servletName);
		reqparams
			.retainOnly(MessageBoardServlet.PARAM_NAMES);
	}

	public void setSourceBean(MessageDatum messagedatum)
		throws Exception
	{
		boolean bypass;
		// The static flag is read once on entry. When it is set, the shared counter is incremented
		// after all page values are stored.
		bypass = (DynamicBean.bypass);
		msg = messagedatum;
		// A missing attribute defaults to FALSE, so the value stored next is never null.
		Boolean replyDefault = (Boolean) pageContext.findAttribute(strings[19]);
		if(replyDefault == null)
			replyDefault = Boolean.FALSE;
		put(strings[21], replyDefault);
		put(strings[17], TextUtils.nullToEmpty(msg.getPosterFullName()));
		put(strings[30], TextUtils.nullToEmpty(msg.getPosterUsername()));
		String forward = msg.getForwardedFromAddress();
		// The flag is true only for a non-null forward address. The address itself is stored as ""
		// when it is null.
		put(strings[22], (forward != null));
		put(strings[31], TextUtils.nullToEmpty(forward));
		put(strings[20], TextUtils.nullToEmpty(msg.subject));
		String htmlbody = msg.htmlBody;
		// Sets a fixed session attribute each time a message is prepared, before the body is
		// examined.
		BaseServlet.setSessionAttribute(pageContext.getSession(), strings[29], strings[8]);
		// cut the first matching tag out of the body, up to its closing '>'
		if(htmlbody != null)
		{
			// Only the first match is removed. For a body "abQcd>ef" with the match at index 2 and
			// the next '>' at 6, the result is "ab" + "ef". If no '>' follows the match, the body
			// is left unchanged.
			int i = htmlbody.indexOf(strings[12]);
			if(i != -1)
			{
				int end = htmlbody.indexOf('>', i);
				if(end != -1)
					htmlbody = new StringBuffer().append(htmlbody.substring(0, i)).append(htmlbody.substring(end + 1)).toString();
			}
		}
		// This flag comes from the message itself, not from whether htmlbody is null.
		put(strings[27], msg.hasHtml());
		put(strings[1], TextUtils.nullToEmpty(htmlbody));
		put(strings[16], TextUtils.nullToEmpty(msg.body));
		put(strings[7], pageContext.findAttribute(strings[18]));
		put(strings[5], pageContext.findAttribute(strings[6]));
		boolean hasAttachments = msg.hasAttachments();
		// Because && short-circuits, the array is indexed only when the flag is true and the array
		// holds exactly one entry.
		Attachment attachments[] = msg.getAttachments();
        // a single attachment with this name does not count as an attachment
        if(hasAttachments && attachments.length == 1 && attachments[0].name.equals(strings[9]))
            hasAttachments = false;
        put(strings[15], hasAttachments);
		// The id and topic parameters stay on all three URLs. Only the strings[13] parameter
		// changes between toUrl calls.
		reqparams
			.setParameter(strings[25], Long.toString(msg.getId()));
		reqparams
			.setParameter(strings[11], Long.toString(msg.idTopic));
		reqparams
			.setParameter(strings[13], strings[24]);
		put(strings[23], reqparams.toUrl());
		reqparams
			.setParameter(strings[13], strings[10]);
		put(strings[26], reqparams.toUrl());
		reqparams
			.setParameter(strings[13], strings[28]);
		put(strings[14], reqparams.toUrl());
		if(bypass)
			SharedCounters.level++;
	}

	public String getHtmlBodyInDiv()
	{
		// Reads the body stored by setSourceBean. The two regex replacements run in order, so the
		// second one sees the first one's output.
		String body = (String) get(strings[1]);
		body = TextUtils.replaceRegex(body, strings[3], strings[0], true);
		body = TextUtils.replaceRegex(body, strings[4], strings[2], true);
		return body;
	}
	
	private MessageDatum msg;
	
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
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
		decode(toChars("")),
	};
	
	private static char[] toChars(String s)
	{
		char cs[] = s.toCharArray();
		if(cs.length < 2)
			cs[0] ^= 0x30;
		return cs;
	}
	
	/**
	 * Uses the same position-mod-5 XOR as the other beans here, with this class's own keys.
	 */
	private static String decode(char[] chars)
	{
		for(int count = chars.length, i = 0; i < count; i++)
			switch(i % 5)
			{
			case 0: // '\0'
				chars[i] ^= 4;
				break;
	
			case 1: // '\001'
				chars[i] ^= 0xc; // '\f'
				break;
	
			case 2: // '\002'
				chars[i] ^= 0x79; // 'y'
				break;
	
			case 3: // '\003'
				chars[i] ^= 0x50; // 'P'
				break;

			case 4:
				chars[i] ^= 0x30; // '0'
				break;
			
			}
	
		return (new String(chars)).intern();
	}
	
}
