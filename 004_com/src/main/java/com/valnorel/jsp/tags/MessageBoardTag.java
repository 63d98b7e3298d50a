/*
 * Publishes a message board's state to the JSP page when the tag starts, then lets the tag body
 * render with those values in place. It reads a MessageBoardDatum from any scope and stores its
 * delete and post flags, its display name for the session's current user, its id and its unread
 * topic count as page attributes. It also builds six command links from one SessionUrlBuilder: the
 * id is set once, and only the command parameter changes between links. Any failure is logged and
 * rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.MessageBoardServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Allocates all data related to a messageboard
 */
public class MessageBoardTag extends TagSupport {
    public MessageBoardTag() {
    }

    public int doStartTag() throws JspException {
		try {
			// findAttribute searches page, request, session and application scope in turn; if no
			// datum is found, mbd is null and the first call on it fails, which the catch below
			// turns into a JspTagException.
			MessageBoardDatum mbd = (MessageBoardDatum) pageContext.findAttribute( strings[13] );
			pageContext.setAttribute( strings[9], new Boolean(mbd.canDelete()) );
			pageContext.setAttribute( strings[5], new Boolean(mbd.canPost()) );
			// The display name depends on who is viewing, so the current user is taken from this
			// request's session.
			pageContext.setAttribute( strings[14], mbd.getDisplayName(BaseServlet.currentUser(pageContext.getSession())) );
			pageContext.setAttribute( strings[7], new Long(mbd.getId()) );
			
			SessionUrlBuilder builder = new SessionUrlBuilder(this, pageContext);
			// Keeps only the MessageBoardServlet.INCLUDE_SESSION parameters from the session
			// state, so every link below starts from the same reduced set.
			builder.retainOnly(MessageBoardServlet.INCLUDE_SESSION);
			builder.setUrl( MessageBoardServlet.servletName);
			// Set once and shared by all six links, because the builder is reused and only the
			// command parameter is reassigned afterwards.
			builder.setParam(strings[16], Long.toString(mbd.getId()));
			// one link per command value
			builder.setParam(strings[15], strings[0]);
			// toUrl captures the URL as it stands after the preceding setParam, so each of the six
			// page attributes carries a different command value.
			pageContext.setAttribute( strings[4], builder.toUrl() );
			builder.setParam(strings[15], strings[10]);
			pageContext.setAttribute( strings[1], builder.toUrl() );
			builder.setParam(strings[15], strings[11]);
			pageContext.setAttribute( strings[8], builder.toUrl() );
			builder.setParam(strings[15], strings[19]);
			pageContext.setAttribute( strings[3], builder.toUrl() );
			builder.setParam(strings[15], strings[2]);
			pageContext.setAttribute( strings[12], builder.toUrl() );
			builder.setParam(strings[15], strings[18]);
			pageContext.setAttribute( strings[20], builder.toUrl() );
			
			int numNew = mbd.getNumUnreadTopics();
			pageContext.setAttribute( strings[6], new Integer( numNew ) );
		} catch( Throwable thr ) {
			// Logs the full throwable before rethrowing, because the JspTagException built below
			// keeps only the message text and not the cause or its stack trace.
			AbstractLogger.getInstance().logException( 0, thr );
			throw new JspTagException( strings[17] + thr.getMessage() );
		}
		// EVAL_BODY_INCLUDE makes the body render with all the attributes set above already
		// visible.
		return TagSupport.EVAL_BODY_INCLUDE;
	}

    // Decodes an entry of the obfuscated string table.
    private static char[] toXorChars(String str) {
        char[] a = str.toCharArray();
        if (a.length < 2) {
            a[0] ^= 71;
        }
        return a;
    }

    private static String decodeXor(char[] a) {
        int len = a.length;
        for (int i = 0; i < len; ++i) {
            switch (i % 5) {
            case 0:
                a[i] ^= 125;
                break;
            case 1:
                a[i] ^= 62;
                break;
            case 2:
                a[i] ^= 31;
                break;
            case 3:
                a[i] ^= 34;
                break;
            default:
                a[i] ^= 71;
            }
        }
        return new String(a).intern();
    }

    /**
     * doStartTag reads these 21 entries by fixed index, so reordering them changes which attribute
     * name, parameter or command value each line uses.
     */
    private static String[] strings = {
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
        decodeXor(toXorChars("")),
		decodeXor(toXorChars("")),
		decodeXor(toXorChars(""))
    };

}
