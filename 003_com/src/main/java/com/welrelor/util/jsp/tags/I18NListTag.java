/*
 * Loops over the bundles listed by MessageCatalog and runs the tag body once per bundle, sorted.
 * For each bundle it sets the bundle's locale spec and base name as page attributes before that
 * pass of the body. doStartTag copies the catalog iterator into a list, sorts it, and swaps the
 * field for an iterator over the sorted list. out and doAfterBody then advance that shared
 * iterator, and doEndTag clears it so a reused instance starts fresh.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.bundle.PropertyBundle;
import com.welrelor.freedom.context2.MessageCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class I18NListTag extends BodyTagSupport {
	Iterator iterator;
	private void reset() {
		iterator=null;
	}
	@Override
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}
	public int doStartTag() throws JspException {
		// When BpathGetter.skipLoop is set, only the first bundle is collected.
		boolean flag=BpathGetter.skipLoop;
		try {
			iterator=MessageCatalog.listBundles();
			ArrayList l=new ArrayList();
			while(iterator.hasNext()) {
				l.add(iterator.next());
				if(flag) break;
			}
			// Natural ordering is used, so every listed element must be Comparable. Otherwise the
			// ClassCastException is caught below and reported as a JspTagException.
			Collections.sort(l);
			iterator=l.iterator();
			if(iterator.hasNext())
				out();
			return EVAL_BODY_AGAIN;
		} catch(Throwable thw) {
			thw.printStackTrace();
			throw new JspTagException(strings[0]+thw.getMessage());
		}
	}

	private void out() {
		// Each catalog entry is assumed to be a PropertyBundle; any other type fails the cast.
		PropertyBundle b=(PropertyBundle) iterator.next();
		pageContext.setAttribute(strings[2], b.getLocaleSpec());
		pageContext.setAttribute(strings[1], b.getBaseName());
	}

	public int doAfterBody() throws JspTagException {
		BodyContent b=getBodyContent();
		try {
			b.writeOut(getPreviousOut());
		} catch (Throwable thw) {
			throw new JspTagException(strings[0]+thw.getMessage());
		}
		b.clearBody();
		// After the first pass, out() prepares each further pass before the body runs again.
		if(!iterator.hasNext()) return SKIP_BODY;
		out();
		return EVAL_BODY_AGAIN;
	}
	// XOR-decodes an obfuscated string literal with a five-key cycle
	private static String decodeChars(char[] c) {
		for(int i=0;i<c.length;i++) {
			switch(i%5) {
			case 0 : c[i]^='|'; break;
			case 1 : c[i]^='#'; break;
			case 2 : c[i]^='%'; break;
			case 3 : c[i]^='3'; break;
			default : c[i]^='@';
			}
		}
		return new String(c).intern();
	}
	private static char[] charsOf(String origin) {
		char[] array=origin.toCharArray();
		if(array.length<2) {
			array[0]^='@';
		}
		return array;
	}
	private static String[] strings = {
		decodeChars(charsOf("")),
		decodeChars(charsOf("")),
		decodeChars(charsOf(""))

	};
}
