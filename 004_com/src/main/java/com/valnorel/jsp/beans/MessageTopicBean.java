/*
 * Prepares one message topic for a listing: the author's display name, the subject and a non-empty
 * flag, the last poster, a response count, and three URLs for the topic. setSourceBean writes into
 * the builder that setPageContext creates, so setPageContext must run first. setSourceBean also
 * needs the current board stored as a page attribute, so it can add the board id to the URLs.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.MessageDatum;
import com.welrelor.freedom.common.MessageTopicDatum;
import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.PropertyDecorator;
import com.welrelor.util.TextUtils;

import javax.servlet.jsp.PageContext;

public class MessageTopicBean extends DynamicBean implements PropertyDecorator
{

	public MessageTopicBean()
	{
	}

	public Object getPropertyDecoratedObject()
	{
		return topic;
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

	public void setSourceBean(MessageTopicDatum msgtopicdatum)
		throws Exception
	{
		topic = msgtopicdatum;
		String by = TextUtils.nullToEmpty(topic.author);
		String byname = TextUtils.nullToEmpty(MessageDatum.getPosterUsername(by));
		// When the raw author text contains '[', everything from its last '[' onward is appended
		// after a space. For an author "x [y] [z]", " [z]" is added to the username.
		if(by.indexOf('[') != -1)
			byname = (new StringBuffer()).append(byname).append(' ').append(by.substring(by.lastIndexOf('['))).toString();
		put(strings[12], byname);
		String subject = TextUtils.nullToEmpty(topic.subject);
		put(strings[13], subject);
		// True only when the subject, with null turned into "", has at least one character.
		put(strings[14], (subject.length() > 0));
		put(strings[9], TextUtils.nullToEmpty(MessageDatum.getPosterUsername(TextUtils.nullToEmpty(topic.lastPostAuthor))));
		// One less than the message count: 5 messages give 4, and 0 gives -1.
		int responses = topic.numMessages - 1;
		put(strings[10], new Integer(responses));
		reqparams.setParameter(strings[5], Long.toString(topic.getId()));
		// The board attribute must be present; if it is missing, getId throws
		// NullPointerException.
		MessageBoardDatum mbd = (MessageBoardDatum) pageContext.findAttribute(strings[8]);
		reqparams.setParameter(strings[3], Long.toString(mbd.getId()));
		// The topic and board ids stay on all three URLs. Only the strings[7] parameter changes
		// between toUrl calls.
		reqparams.setParameter(strings[7], strings[11]);
		put(strings[2], reqparams.toUrl());
		reqparams.setParameter(strings[7], strings[0]);
		put(strings[1], reqparams.toUrl());
		reqparams.setParameter(strings[7], strings[6]);
		put(strings[4], reqparams.toUrl());
	}

	private MessageTopicDatum topic;
	protected SessionUrlBuilder reqparams;
	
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
	};
	
	private static char[] toChars(String s)
	{
		char cs[] = s.toCharArray();
		if(cs.length < 2)
			cs[0] ^= 0x2a;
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
				chars[i] ^= 0x1d; // '\035'
				break;
	
			case 1: // '\001'
				chars[i] ^= 0x7b;
				break;
	
			case 2: // '\002'
				chars[i] ^= 1;
				break;
	
			case 3: // '\003'
				chars[i] ^= 0x25; // '%'
				break;

			case 4:
				chars[i] ^= 0x2a; // '*'
				break;
			
			}
	
		return (new String(chars)).intern();
	}
	
}
