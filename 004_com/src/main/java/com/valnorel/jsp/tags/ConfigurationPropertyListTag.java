/*
 * Runs its body once for each property name under a configuration space, in sorted order. It puts
 * each full name into a page attribute before the body runs. doStartTag collects the names and
 * primes the first one. doAfterBody flushes and clears the buffered output, then moves to the next
 * name. doEndTag removes the attribute and clears the fields, so a reused handler starts fresh.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.util.Enumeration;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ConfigurationPropertyListTag extends BodyTagSupport {
        private String spaceName;
	private String[] names;
	/**
	 * This is the position of the next name that outItem will publish. It resets to 0 in reset().
	 */
	private int index;

	public static final String ATTRIBUTE_CONFIGPROPERTYLYST_PNAME =
            decodeChars(xorChars(""));

    /**
     * Containers may pool and reuse tag handlers, so doEndTag clears the iteration state and the
     * space name here.
     */
    private void reset(){
		spaceName = null;
		names = null;
		index = 0;
	}
	public void setName(String name) {
		spaceName = name;
	}

	public int doStartTag() throws JspException {
	    int flag = ThemeResTag.resourceFlag;
		try {
		    TypedProperties subset = RuntimeContext.getContext().getConfiguration().subset(spaceName);
			names = new String[subset.size()];
			int i = 0;
			Enumeration pnames = subset.sortedPropertyNames();
			while (pnames.hasMoreElements()) {
				// The full name is the space, a dot and the key. For example, space "mail" and key
				// "host" give "mail.host".
				names[i] = spaceName + '.' + (String) pnames.nextElement();
				++i;
				if(flag != 0)break;
			}
			// outItem returns EVAL_BODY_AGAIN, which has the same value (2) as EVAL_BODY_BUFFERED.
			// The body is therefore buffered, and doAfterBody needs that buffer from
			// getBodyContent.
			return outItem();
		} catch (Throwable e) {
			AbstractLogger.getInstance().logException(0, e);
			throw new JspTagException(
                errorPrefix +
                e.getMessage());
		}
	}

	/**
	 * With an empty subset, names has length 0. Then 0 >= 0 holds, so the result is SKIP_BODY and
	 * the body never runs.
	 */
	private int outItem(){
		if( null == names || index >= names.length ) return SKIP_BODY;
		pageContext.setAttribute(ATTRIBUTE_CONFIGPROPERTYLYST_PNAME,
			names[index]);
		++index;
		return EVAL_BODY_AGAIN;
	}

	
	public int doAfterBody() throws JspTagException {
		BodyContent b = getBodyContent();
		try {
            // The buffered body is written to the enclosing writer. Without this step, each pass's
            // output would be lost.
            b.writeOut(getPreviousOut());
        } catch (Throwable e) {
            throw new JspTagException(
            errorPrefix +
            e.getMessage());
        }
        // The buffer is cleared so that the next pass does not output this pass's text again.
        b.clearBody();
        BpathGetter.clearCache(pageContext);
		return outItem();
	}

    public int doEndTag() throws JspException {
        // The attribute is removed from page scope so the last name does not stay visible after
        // the tag ends.
        pageContext.removeAttribute(ATTRIBUTE_CONFIGPROPERTYLYST_PNAME, PageContext.PAGE_SCOPE);
		reset();
		return super.doEndTag();
    }
    private static String errorPrefix = decodeChars(xorChars(""));


        private static char[] xorChars( final String src )
        {
                char[] cs = src.toCharArray();
                if( cs.length < 2 ){
						  cs[0] ^= 90;
					  }
            return cs;
        }
        /**
         * XORs each character in place with the key 'T', '^', 'Y', 'w', 'Z', chosen by i % 5. A
         * one-character input is also XORed with 90 in xorChars. The result is interned.
         */
        private static String decodeChars( final char[] src )
        {
                char[] cs = src;
                char c;
                for( int i = 0, len = cs.length; i < len; ++i ){
		        	switch(i % 5) {
		        	case 0:
		        		c = 'T';
		        		break;
		        	case 1:
		        		c = '^';
		        		break;
		        	case 2:
		        		c = 'Y';
		        		break;
		        	case 3:
		        		c = 'w';
		        		break;
		        	default:
		        		c = 'Z';
		        	}
		        	cs[i] =  (char) (cs[i] ^ c);
	        	}
            return new String( cs ).intern();
        }


}
