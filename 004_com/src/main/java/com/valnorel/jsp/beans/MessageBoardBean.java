/*
 * Builds a display name and URLs for one message board. setPageContext limits a builder to the
 * message board parameters and stores one URL for the action servlet that carries the current
 * time. It then switches the same builder to the message board servlet and stores a second URL.
 * setSourceBean records the board, stores its display name in the session locale, and builds six
 * URLs that share the board id and differ only in the strings[2] parameter.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.freedom.web2.BaseServlet;
import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.PropertyDecorator;

import javax.servlet.jsp.PageContext;

public class MessageBoardBean extends DynamicBean implements PropertyDecorator
{
	protected SessionUrlBuilder reqparams;

	public void setPageContext(PageContext context)
		throws Exception
	{
		super.setPageContext(context);
		reqparams = new SessionUrlBuilder(pageContext);
		reqparams
			.retainOnly(MessageBoardServlet.PARAM_NAMES);
		reqparams
			.setServletName(ActionServlet.servletName);
		reqparams
			.setParameter(strings[2], strings[15]);
		reqparams
			.setParameter(strings[18], strings[20]);
		// The time in milliseconds is written under strings[13]. setSourceBean later overwrites
		// that same parameter with the board id.
		reqparams
			.setParameter(strings[13], Long.toString(System.currentTimeMillis()));
		put(strings[19], reqparams.toUrl());
		// Switching the servlet keeps the parameters already set, so the second URL still carries
		// the strings[18] value and the time.
		reqparams
			.setServletName(MessageBoardServlet.servletName);
		reqparams
			.setParameter(strings[2], strings[17]);
		put(strings[16], reqparams.toUrl());
	}

	public Object getPropertyDecoratedObject()
	{
		return mbd;
	}

	public void setSourceBean(MessageBoardDatum messageboarddatum) throws Exception {
			mbd = messageboarddatum;
			// The locale is taken from the session before the display name is looked up.
			put(strings[10], mbd.getDisplayName(BaseServlet.getLocale(pageContext.getSession())));
			// Replaces the time value set in setPageContext. The six URLs also keep the
			// strings[18] value and go to the message board servlet chosen last in setPageContext.
			reqparams.setParameter(strings[13], Long.toString(mbd.getId()));
			reqparams.setParameter(strings[2], strings[4]);
			put(strings[7], reqparams.toUrl());
			reqparams.setParameter(strings[2], strings[8]);
			put(strings[9], reqparams.toUrl());
			reqparams.setParameter(strings[2], strings[12]);
			put(strings[0], reqparams.toUrl());
			reqparams.setParameter(strings[2], strings[6]);
			put(strings[11], reqparams.toUrl());
			reqparams.setParameter(strings[2], strings[5]);
			put(strings[3], reqparams.toUrl());
			reqparams.setParameter(strings[2], strings[1]);
			put(strings[14], reqparams.toUrl());
		}
	
	private MessageBoardDatum mbd;

	/**
	 * Filled once at class load. Entries are addressed by position, so their order matters.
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
	};
	
	private static char[] toChars(String s)
	{
		char cs[] = s.toCharArray();
		if(cs.length < 2)
			cs[0] ^= 0x47;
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
				chars[i] ^= 8;
				break;
	
			case 1: // '\001'
				chars[i] ^= 3;
				break;
	
			case 2: // '\002'
				chars[i] ^= 0x48; // 'H'
				break;
	
			case 3: // '\003'
				chars[i] ^= 0x67;
				break;

			case 4:
				chars[i] ^= 0x47; // 'G'
				break;
			
			}
	
		return (new String(chars)).intern();
	}
	
}
