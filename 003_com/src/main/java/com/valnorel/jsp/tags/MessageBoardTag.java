/*
 * At the start of the tag, reads a MessageBoardDatum found by name in any scope and sets
 * page-scope attributes for the body: delete and post permissions, the display name in the session
 * user's language, the board id, six URLs and the unread topic count. The URLs all come from one
 * SessionUrlEncoder that keeps the MessageBoardServlet parameters, targets that servlet and
 * carries the board id. Between getUrl calls only the strings[2] parameter changes, so the six
 * URLs differ in that one value. Any failure is logged and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class MessageBoardTag extends TagSupport {
	
	/**
	 * Built once at class load; doStartTag reads entries by fixed index, so reordering or removing
	 * entries changes which attribute, parameter or value each index means.
	 */
	private static String[] strings = {
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
		decodeString(toXorChars("")),
	};
	
	
	@Override
	public int doStartTag() throws JspException {
		try {
			// If no attribute is found, board is null and the next call throws; the catch below
			// turns that into a JspTagException.
			MessageBoardDatum board = (MessageBoardDatum) pageContext.findAttribute(strings[15]);
			
			pageContext.setAttribute(strings[6], new Boolean(board.canDelete()));
			pageContext.setAttribute(strings[19], new Boolean(board.canPost()));
			pageContext.setAttribute(strings[7], board.getDisplayName(
				BaseServlet.getUserLanguage(pageContext.getSession())
			));
			pageContext.setAttribute(strings[5], new Long(board.getId()));
			
			SessionUrlEncoder query = new SessionUrlEncoder(this, pageContext);
			query.retainParams(MessageBoardServlet.paramNames);
			query.setServletName(MessageBoardServlet.servletName);
			
			// The board id stays set for all six URLs below, while each following setParam
			// overwrites the same strings[2] parameter with a different value.
			query.setParam(strings[1], Long.toString(board.getId()));
			query.setParam(strings[2], strings[0]);
			pageContext.setAttribute(strings[18], query.getUrl());
			
			query.setParam(strings[2], strings[13]);
			pageContext.setAttribute(strings[10], query.getUrl());
			
			query.setParam(strings[2], strings[20]);
			pageContext.setAttribute(strings[8], query.getUrl());
			
			query.setParam(strings[2], strings[12]);
			pageContext.setAttribute(strings[4], query.getUrl());
			
			query.setParam(strings[2], strings[14]);
			pageContext.setAttribute(strings[9], query.getUrl());
			
			query.setParam(strings[2], strings[17]);
			pageContext.setAttribute(strings[3], query.getUrl());
			
			int numNew = board.getNumUnreadTopics();
			pageContext.setAttribute(strings[11], new Integer(numNew));
			
			// EVAL_BODY_INCLUDE runs the body with the attributes set above in place.
			return EVAL_BODY_INCLUDE;
		
		} catch (Throwable err) {
			// Catching Throwable means errors as well as exceptions are logged, and the page sees
			// a JspTagException whose message is strings[16] followed by the cause's message.
			AbstractLogger.getInstance().logErrorAt(0, err);
			throw new JspTagException(strings[16] + err.getMessage());
		}
	}
	
	
	
	/**
	 * Returns the input's chars; a one-char input also has that char XORed with the value
	 * decodeString uses at index 4.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2) chars[0] ^= 69;
		return chars;
	}
	/**
	 * XORs each char in place with one of five values chosen by index modulo 5, then interns the
	 * result.
	 */
	private static String decodeString(char[] chars) {
		for (int i = 0, l = chars.length; i < l; i++) {
			switch (i % 5) {
				case 0: chars[i] ^= 103; break;
				case 1: chars[i] ^= 76; break;
				case 2: chars[i] ^= 125; break;
				case 3: chars[i] ^= 41; break;
				default: chars[i] ^= 69; break;
			}
		}
		return new String(chars).intern();
	}
}
