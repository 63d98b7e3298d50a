/*
 * Walks the user classes that settings list for the domain of the UserDatum found in page context.
 * For each class it sets two page attributes: the class name, and a label looked up in
 * MessageCatalog for the session user's language. The buffered body is evaluated once per class.
 * The classes iterator carries state across calls: doStartTag creates it and publishes the first
 * entry, each doAfterBody writes the body out and then advances it, and doEndTag drops it.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** Simple user class list
 */
public class UserClassListTag extends BodyTagSupport {
	
	/** Iterator for user classes
         */
	Iterator classes;

	/** Release resources
         */
	@Override
	public int doEndTag() throws JspException {
            // Dropping the iterator keeps a reused tag instance from holding the previous page's
            // list.
            classes = null;
            return super.doEndTag();
	}
	
	/**
	 * Consumes exactly one iterator element per call and sets both attributes from it, so callers
	 * must check hasNext first. The element is cast to UserClassDatum.
	 */
	private void outAttr(){
            String className = ((UserClassDatum)classes.next()).getName();
            pageContext.setAttribute(strings[1], className);
            // The label is looked up with the scope held in strings[2] and the class name as key,
            // in the language of the session user.
            String labelDisplay = MessageCatalog.getScopedString(
                    BaseServlet.getUserLanguage(pageContext.getSession()),
                    strings[2],
                    className);
            pageContext.setAttribute(strings[0], labelDisplay);
	}

	/** JSP tag implementation
         */
	public int doStartTag() throws JspException
        {
            try {
            // Initial scan.
                UserDatum ud = (UserDatum) (pageContext.
                        findAttribute(strings[4])); // from context
                // The UserDatum may come from any scope. If it is absent, the resulting
                // NullPointerException is logged and rethrown below as a JspTagException.
                classes = RuntimeState.getService().getSettings()
                        .listClasses(ud.getIdDomain()).iterator();
                // The first entry is published before the body runs. With an empty list, next()
                // throws NoSuchElementException, which is caught, logged and rethrown.
                outAttr();
                return EVAL_BODY_BUFFERED;
            } catch (Throwable e) {
                AbstractLogger.getInstance().logErrorAt(0, e);
                throw new JspTagException(strings[3] + e.getMessage());
            }
	}

	/** JSP tag body buffer processing implementation
         */
	public int doAfterBody() throws JspTagException
        {
            BodyContent bodyContent = getBodyContent();
            try {
                // Copies this pass's buffered output to the enclosing writer before the buffer is
                // reset.
                bodyContent.writeOut(getPreviousOut());
            } catch (Throwable e) {
                AbstractLogger.getInstance().logErrorAt(0, e);
                throw new JspTagException(strings[3] 
                        + e.getMessage());
            }
            // Clearing the buffer keeps the next pass from writing out earlier passes' text a
            // second time.
            bodyContent.clearBody();
            BpathGetter.clearCache(pageContext);
            // The loop ends here once every class has been published; otherwise outAttr advances
            // and the body is buffered again.
            if ( ! classes.hasNext()) return SKIP_BODY;
            outAttr();
            return EVAL_BODY_BUFFERED;
        }
        
        private static String[] strings = {
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
        };
        
    private static char[] toXorChars(String s) {
        char[] data = s.toCharArray();
        if (data.length < 2) data[0] ^= (char)0xf;
        return data;
    }
    
    private static String xorDecode(char[] data){      
        int len = data.length;
        for (int m = 0; len > m; m++){
            data[m] ^= (char)((m % 5 == 0) ? 0x30 : (m % 5 == 1) ? 0x62 : (m % 5 == 2) ? 0x3b : (m % 5 == 3) ? 0x01 : 0x0f);
        }
        return (new String(data)).intern();
    }
}
